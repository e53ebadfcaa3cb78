/*
 * Runs the main voice dialing screen and ties its lifecycle to the application, audio muting, a
 * screen wake lock and an optional Bluetooth headset link. onCreate registers the activity with
 * the application, wakes the screen, builds the view, starts the engine and voice service, and
 * launches a worker thread on the license task. Start and resume mute audio and post a delayed
 * handler message. Pause, stop, menu opening and destroy clear pending work through stopPending
 * and release Bluetooth. The options menu opens Setting or About through openPage, whose
 * launchingPage flag makes the next onResume restart the engine.
 */
package com.prilaren.cvsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvsd.setting.Setting;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.AudioMuter;
import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Main activity
 * 
 */
public class VSDActivity extends Activity
{
	/**
	 * Nulled in onDestroy; the recognizer methods below check for null, while the lifecycle
	 * callbacks call it directly.
	 */
	public AudioMuter voiceController = null;

	VSDApplication application = null;

	ActionDialog speedDialer = null;

	ProgressDialog progressDialog = null;

	TextView messageView = null;

	ProgressBar progressBar = null;

	ImageButton restartButton = null;

	ImageButton settingsButton = null;

	private LinearLayout mainView = null;

	AlertDialog alertDialog = null;

	/**
	 * True between onResume and onPause; the restart click after the options menu closes happens
	 * only while it is true.
	 */
	boolean resumed = false;

	HeadsetVoiceController bluetooth = null;

	boolean waitingBtCallback = false;

	/**
	 * Volatile, so the wait loop in releaseBluetooth() re-reads the field on every pass.
	 */
	volatile boolean headsetConnected = false;

	/**
	 * Set by openPage only when it starts a page. The next onResume rebuilds the engine and clears
	 * the flag, and closing the menu skips the restart click while it is set.
	 */
	boolean launchingPage = false;

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Incremented before each message 81 post in onResume and sent as that message's first
	 * argument.
	 */
	int pollSeq = 10;

	/**
	 * Reset on resume; if it is set when the activity pauses, onPause releases Bluetooth and
	 * unmutes audio.
	 */
	boolean dialing = false;

	boolean inOptionsMenu = false;

	com.android.vending.licensing.k licenseObserver = null;

	com.android.vending.licensing.g licenseChecker = null;

	/**
	 * Volatile, so writes from another thread are seen here; onCreateDialog only distinguishes -1
	 * from all other values.
	 */
	volatile int licenseStatus = 1;

	private Thread workerThread = null;

	ActivityHandler handler = new ActivityHandler(this);

	private View.OnClickListener clickListener = new ButtonClickListener(this);

	HeadsetCallback2 callback = new ActivityBtCallback(this);

	private Runnable workerTask = new LicenseCheckRunnable(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log2.debug("onCreate");
		super.onCreate(savedInstanceState);
		// Lets the window show over the lock screen, turn the display on and keep it on while this
		// activity is visible.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.setTitle(R.string.PrilarenVoiceSpeedDial);
		this.application = (VSDApplication) this.getApplication();

		// An earlier, unfinished instance is only logged; the application field is overwritten
		// either way.
		if (this.application.mainActivity != null
				&& this.application.mainActivity.isFinishing() == false)
		{
			if (this.application.mainActivity != this)
			{
				Log2.info("Has previous VSDActivity and not same.");
			}
			else
			{
				Log2.info("Has previous VSDActivity and same.");
			}
		}

		this.application.mainActivity = this;
		int flags =
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE
						| PowerManager.ACQUIRE_CAUSES_WAKEUP;
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(flags, this.getClass().getName());
		// Not reference counted, so onStart can acquire it repeatedly and a single release in
		// onStop or onDestroy frees it.
		this.wakeLock.setReferenceCounted(false);
		this.wakeLock.acquire();
		this.setContentView(R.layout.main);

		this.setIntent(this.getIntent());

		this.setVolumeControlStream(VSDApplication.volumeStream);
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

		this.mainView = (LinearLayout) this.findViewById(R.id.MAIN_VIEW);
		this.messageView = (TextView) this.findViewById(R.id.TEXT_MESSAGE);
		this.progressBar = (ProgressBar) this.findViewById(R.id.PROGRESS);
		this.restartButton = (ImageButton) this.findViewById(R.id.BTN_RESTART);
		this.settingsButton = (ImageButton) this.findViewById(R.id.BTN_SETTINGS);
		this.restartButton.setOnClickListener(this.clickListener);
		this.settingsButton.setOnClickListener(this.clickListener);

		// Only landscape is set here; portrait keeps the background defined by the layout until
		// onConfigurationChanged switches it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.mainView.setBackgroundResource(R.drawable.background_horizontal);
		}

		this.messageView.setText(R.string.Initializing);
		if (SystemUtils.getSdkVersion() >= 300)
		{
			Resources res = getResources();
			Drawable drawable = res.getDrawable(R.drawable.progress_horizontal_holo_dark);
			progressBar.setProgressDrawable(drawable);
		}
		
		// The engine is released first only when the service is not listening, so a listening
		// engine is kept before initEngine runs.
		if (!this.application.isServiceListening())
		{
			this.application.releaseEngine();
		}
		
		application.initEngine();
		VoiceTagActions.startVoiceService(this, null);
		this.application.resetService();

		// The license task runs on this separate thread, off the UI thread.
		this.workerThread = new Thread(this.workerTask);
		this.workerThread.start();
		this.voiceController = new AudioMuter(this.getApplicationContext());
		this.speedDialer = new ActionDialog(this, this.application, this.handler);

		final String expireDate = "";

		if (TextUtils.isEmpty(expireDate) == false)
		{
			long currentTime = System.currentTimeMillis();
			Calendar calendar = Calendar.getInstance();

			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				calendar.setTime(sdf.parse(expireDate + " 23:59:59"));
			}
			catch (Exception e)
			{
			}

			if (currentTime > calendar.getTimeInMillis())
			{
				Toast.makeText(this, "This trial version already expired (after " + ").",
						Toast.LENGTH_LONG).show();
				this.finish();
			}
			else
			{
				Toast.makeText(this, "This trial version will expired at " + ".",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		Log2.debug("onDestroy");
		// Pending work is stopped before Bluetooth and audio are released. Handler messages are
		// cancelled again after the license checker is torn down, just before super.onDestroy.
		this.stopPending();

		Log2.debug("releaseBluetooth()");
		this.releaseBluetooth();

		Log2.debug("m_oMsc.release()");
		this.voiceController.release();
		this.voiceController = null;

		Log2.debug("m_oMsc.release()");
		if (this.wakeLock.isHeld())
		{
			this.wakeLock.release();
		}

		if (this.licenseChecker != null)
		{
			Log2.debug("m_oLicenseChecker.onDestroy()");
			this.licenseChecker.a();
			this.licenseChecker = null;
		}

		this.handler.cancelPendingMessages();
		super.onDestroy();

		// Only the still-registered instance stops the service and clears the field. The service
		// is stopped only if it is busy and neither the settings tab nor the About page is active.
		if (this.application.mainActivity == this)
		{
			if (!this.application.isSettingTabEnabled() && !this.application.isAboutActive()
					&& this.application.isServiceBusy())
			{
				Log2.debug("stopVSDService()");
				this.application.stopServiceAction();
			}

			this.application.mainActivity = null;
		}

		Log2.debug("onDestroy() end");
	}

	@Override
	protected void onStart()
	{
		Log2.debug("onStart");

		this.voiceController.mute();

		// onStop releases the wake lock, so it is taken again each time the activity becomes
		// visible.
		if (!this.wakeLock.isHeld())
		{
			this.wakeLock.acquire();
		}

		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Log2.debug("onResume");
		this.resumed = true;

		// Returning from a page opened by openPage repeats the release-if-not-listening and init
		// sequence from onCreate.
		if (this.launchingPage)
		{
			if (!this.application.isServiceListening())
			{
				this.application.releaseEngine();
			}

			this.application.initEngine();
		}

		this.launchingPage = false;

		this.dialing = false;

		this.voiceController.mute();

		// Skips the post when a message 81 is already queued, so repeated resumes do not stack
		// copies; the message arrives after 100 ms.
		if (!this.handler.hasMessages(81))
		{
			this.pollSeq++;
			this.handler.sendMessageDelayed(
					this.handler.obtainMessage(81, this.pollSeq, 0),
					100);
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log2.debug("onNewIntent");
		this.setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		Log2.debug("onPause");
		this.resumed = false;
		this.stopPending();

		if (this.dialing)
		{
			this.releaseBluetooth();
			this.voiceController.unmuteAndAbandonFocus();
		}

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log2.debug("onStop");
		this.stopPending();
		this.releaseBluetooth();

		// While the About page or the settings tab is active, audio is left muted on stop. During
		// a call, restoreSettings is used instead of unmuting.
		boolean keepActive = this.application.isAboutActive() || this.application.isSettingTabEnabled();

		if (SystemUtils.isInCall(this))
		{
			this.voiceController.restoreSettings();
		}
		else
		{
			if (!keepActive)
			{
				this.voiceController.unmuteAndAbandonFocus();
			}
		}

		if (this.wakeLock.isHeld())
		{
			this.wakeLock.release();
		}

		super.onStop();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log2.debug("onPrepareOptionsMenu");
		// Cleared and rebuilt on every preparation; item ids 3 and 1 are the page codes openPage
		// accepts.
		menu.clear();
		MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, this.getText(R.string.Setting));
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item = menu.add(Menu.NONE, 1, Menu.NONE, this.getText(R.string.About));
		item.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		this.openPage(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		Log2.debug("onMenuOpened");

		// Matches only the two-item menu built in onPrepareOptionsMenu, with Setting (id 3) first;
		// any other menu goes straight to the superclass.
		if (menu != null && menu.size() == 2 && menu.getItem(0) != null
				&& menu.getItem(0).getItemId() == 3)
		{
			this.inOptionsMenu = true;
			this.stopPending();
			this.releaseBluetooth();
			this.progressBar.setProgress(0);
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		Log2.debug("onOptionsMenuClosed");

		if (menu != null && menu.size() == 2 && menu.getItem(0) != null
				&& menu.getItem(0).getItemId() == 3)
		{
			this.inOptionsMenu = false;

			// Restarts only when no page is being launched and the activity is still resumed;
			// onPanelClosed repeats the same check.
			if (!this.launchingPage && this.resumed)
			{
				this.restartButton.performClick();
			}
		}

		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		Log2.debug("onPanelClosed");

		if (menu != null && menu.size() == 2 && menu.getItem(0) != null
				&& menu.getItem(0).getItemId() == 3)
		{
			this.inOptionsMenu = false;

			if (!this.launchingPage && this.resumed)
			{
				this.restartButton.performClick();
			}
		}

		super.onPanelClosed(featureId, menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.MAIN_VIEW);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layout.setBackgroundResource(R.drawable.background_horizontal);
		}
		else
		{
			layout.setBackgroundResource(R.drawable.background_vertical);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 20:
			// The positive button label ends in 3, and the three delayed message 86 posts carry 2,
			// 1 and 0 at one, two and three seconds.
			this.alertDialog =
					new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.NoVoiceTag)
							.setOnCancelListener(new FinishCancelListener(this))
							.setNegativeButton(this.getText(R.string.Cancel),
									new RetryClickListener(this))
							.setPositiveButton(this.getText(R.string.Setting) + " 3",
									new StopClickListener(this))
							.create();

			this.handler.sendMessageDelayed(this.handler.obtainMessage(86,
					2, 0), 1000);
			this.handler.sendMessageDelayed(this.handler.obtainMessage(86,
					1, 0), 2000);
			this.handler.sendMessageDelayed(this.handler.obtainMessage(86,
					0, 0), 3000);
			dialog = this.alertDialog;
			break;

		case 21:
			this.handler.removeMessages(85);
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setOnCancelListener(new FinishOnCancelListener(this))
							.setNegativeButton(this.getText(R.string.Close),
									new FinishClickListener(this));

			// With the initial licenseStatus of 1 and no network, the dialog asks for a connection
			// and offers only Close. A status of -1, or any status while online, shows the license
			// error with a Purchase button.
			if (this.licenseStatus != -1 && SystemUtils.isNetworkConnected(this) == false)
			{
				builder.setMessage(R.string.NeedNetworkToCheck);
			}
			else
			{
				builder.setMessage(R.string.LicenseError);
				builder.setPositiveButton(this.getText(R.string.Purchase), new PurchaseClickListener(this));
			}

			dialog = builder.create();
			break;

		default:
			break;
		}

		// Any id other than 20 or 21 returns null.
		return dialog;
	}

	public final boolean isActivityResumed()
	{
		return this.resumed;
	}

	/**
	 * startRecognizer mutes audio, stopRecognizer unmutes and gives up audio focus, and
	 * pauseRecognizer restores saved settings. Each one does nothing after onDestroy has nulled
	 * voiceController.
	 */
	public final void startRecognizer()
	{
		if (this.voiceController != null)
		{
			this.voiceController.mute();
		}
	}

	public final void stopRecognizer()
	{
		if (this.voiceController != null)
		{
			this.voiceController.unmuteAndAbandonFocus();
		}
	}

	public final void pauseRecognizer()
	{
		if (this.voiceController != null)
		{
			this.voiceController.restoreSettings();
		}
	}

	/**
	 * Drops the no-voice-tag dialog, so its countdown (message 86) no longer touches it.
	 */
	static void clearAlertDialog(VSDActivity activity)
	{
		activity.alertDialog = null;
	}

	final void openPage(int activityCode)
	{
		Intent intent = null;

		// Reset first, so launchingPage ends up true only when an intent is actually started; a
		// refused setting page leaves it false.
		this.launchingPage = false;
		switch (activityCode)
		{
		case 3:
			// Avoid opening the setting page while another setting activity is shown
			if (this.application.currentActivity == null)
			{
				intent = new Intent(this, Setting.class);
			}

			break;

		case 1:
			intent = new Intent(this, About.class);
			break;

		default:
			Log2.error("Invalid page code: %d", activityCode);
			break;
		}

		if (intent != null)
		{
			this.launchingPage = true;
			this.startActivity(intent);
		}
	}

	final void showProgressDialog(boolean delayed, int delayMillis)
	{
		// Does nothing while a dialog is already shown; a delayed request posts message 87 instead
		// of showing the dialog now.
		if (this.progressDialog == null)
		{
			if (delayed)
			{
				this.handler.sendMessageDelayed(this.handler.obtainMessage(87), delayMillis);
			}
			else
			{
				// Indeterminate and cancelable; cancelling is handled by CloseOnCancelListener.
				this.progressDialog = ProgressDialog.show(this, null, this.getText(R.string.Initializing),
						true, true, new CloseOnCancelListener(this));
			}
		}
	}

	final void dismissProgressDialog()
	{
		// Drops any message 87 still queued by a delayed showProgressDialog call.
		this.handler.removeMessages(87);

		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	final void stopPending()
	{
		this.dismissProgressDialog();
		// Dereferences speedDialer, which is created near the end of onCreate.
		this.speedDialer.stopAction();
		this.speedDialer.releaseWakeLock();

		this.handler.cancelPendingMessages();
	}

	final void releaseBluetooth()
	{
		if (this.bluetooth != null)
		{
			this.waitingBtCallback = false;

			// bluetooth is nulled right after release, so a second call returns at once.
			HeadsetVoiceController.release(this.bluetooth);
			this.bluetooth = null;
			int max = 30;
			int i = 0;

			// Wait up to max * 20 ms for the headset connection to close
			for (i = 0; i < max && this.headsetConnected; i++)
			{
				SystemUtils.sleepMillis(20);
			}

			// If headsetConnected is already false, the loop never sleeps and 20 ms is logged; at
			// the limit, i is 30 and 620 ms is logged.
			Log2.debug("Wait BT close use %d ms.", 20 * (i + 1));
		}
	}
}

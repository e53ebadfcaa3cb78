/*
 * Builds and drives a modal AlertDialog for playing, recording or confirming deletion of a voice
 * tag. Callers set the type, tag type and slot with setDialogParams or setTagParams before
 * createDialog, because both createDialog and startAction branch on those fields. Showing the
 * dialog starts the matching action through onShow. Playback goes straight to the BeepPlayer,
 * while recording runs actionRunnable on its own thread. Cancel and dismiss both stop the action,
 * wait for the worker threads, stop the tracker and the track, release the screen wake lock and
 * post message 1613 to uiHandler. Fields without private stay package-visible, and the
 * same-package helpers are all built with this dialog.
 */
package com.prilaren.cvsd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.utility.DrawableLoader;
import com.prilaren.utility.HeadsetCallback;
import com.prilaren.utility.Log2;
import com.prilaren.utility.ProgressTracker;
import com.prilaren.utility.ResourceIds;
import com.prilaren.utility.SystemUtils;

/**
 * Registers itself as the dialog's show, cancel and dismiss listener in createDialog. As a
 * HeadsetCallback it only counts events in updateCount.
 */
public final class ActionDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
		DialogInterface.OnShowListener, HeadsetCallback {
	VSDApplication app = null;
	Context context = null;
	AlertDialog dialog = null;

	private LinearLayout contentLayout = null;
	TextView messageView = null;
	ProgressBar progressBar = null;
	private ImageButton cancelButton = null;

	PowerManager.WakeLock wakeLock = null;
	Handler uiHandler = null;

	BeepPlayer actionWorker = null;
	ProgressTracker statusTracker = null;

	int updateCount = 0;
	int dialogType = 0;
	int objectType = 0;
	int slot = 0;
	private boolean bluetoothAudio = false;
	/**
	 * stopAction writes this flag, and startAction clears it before a record thread starts. It is
	 * volatile so a running worker thread sees the change without taking this object's lock.
	 */
	volatile boolean stopped = false;
	int progressValue = 0;

	private Thread actionThread = null;
	Thread updateThread = null;

	/**
	 * The framework icon is only a field default; the constructor replaces it with the app's
	 * stop-record drawable before any dialog is built.
	 */
	private int cancelIconResId = android.R.drawable.ic_menu_close_clear_cancel;

	private String tagName;
	int pendingCount;

	/**
	 * A null context is logged but kept, and in that case no wake lock is created.
	 */
	public ActionDialog(Context context, VSDApplication app, Handler uiHandler) {
		if (context == null) {
			Log2.warn("context is null!");
		}

		this.context = context;
		this.app = app;
		this.uiHandler = uiHandler;
		this.cancelIconResId = R.drawable.btn_stop_record;

		// actionHandler is a field initializer, so it is already set when the constructor body
		// runs even though it is declared further down. The worker reports back through it.
		actionWorker = new BeepPlayer(this.context, this.app, actionHandler);

		statusTracker = new ProgressTracker();

		if (context != null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
			// Without reference counting, the single release in releaseWakeLock undoes any number
			// of acquire calls from repeated startAction runs.
			wakeLock.setReferenceCounted(false);
		}
	}

	/**
	 * Only stores the values; nothing is rebuilt until the next createDialog or startAction reads
	 * them.
	 */
	public final void setDialogParams(int type, int objectType, int slot, boolean bluetoothAudio) {
		this.dialogType = type;
		this.objectType = objectType;
		this.slot = slot;
		this.bluetoothAudio = bluetoothAudio;
	}

	/**
	 * playStr becomes the message text of the play dialog.
	 */
	public final void setTagParams(int tagType, int index, boolean bluetoothAudio, String playStr) {
		setDialogParams(PLAY_TAG_DIALOG, tagType, index, bluetoothAudio);
		this.tagName = playStr;
	}

	/**
	 * Returns null for any dialogType other than the three dialog constants. The content view is
	 * built on the first call and reused afterwards; each call only resets visibility, text and
	 * progress for its type.
	 */
	public final AlertDialog createDialog() {
		Log2.info("createDialog(), " + dialogType);
		AlertDialog oDialog = null;
		switch (dialogType) {
		case PLAY_TAG_DIALOG:
		case RECORD_TAG_DIALOG:
		case DELETE_TAG_DIALOG:
			if (contentLayout == null) {
				contentLayout = new LinearLayout(context);
				LinearLayout.LayoutParams mPlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				contentLayout.setLayoutParams(mPlayParams);
				contentLayout.setOrientation(LinearLayout.VERTICAL);

				// Create message text view
				messageView = new TextView(context);
				LinearLayout.LayoutParams mLSLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mLSLParams.setMargins(6, 6, 6, 6);
				messageView.setLayoutParams(mLSLParams);
				messageView.setBackgroundDrawable(DrawableLoader.getDrawable(ResourceIds.EResID_LstHilightRec));
				messageView.setTextColor(Color.BLACK);
				messageView.setLines(5);
				messageView.setPadding(12, 3, 12, 3);
				messageView.setTextSize(21);
				messageView.setText("");
				messageView.setMinWidth(2000);
				contentLayout.addView(messageView);

				// Create progress bar
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				LinearLayout.LayoutParams mUpdateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mUpdateParams.setMargins(6, 3, 6, 3);
				progressBar.setLayoutParams(mUpdateParams);
				// The record case sets the same maximum again, so changing the value here alone
				// would not reach record dialogs.
				progressBar.setMax(32000);
				progressBar.setProgress(0);
				contentLayout.addView(progressBar);

				// Create image button
				cancelButton = new ImageButton(context);
				LinearLayout.LayoutParams mListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// When getSdkVersion returns below 300 the gap goes above the button; otherwise it
				// goes below.
				if (SystemUtils.getSdkVersion() < 300) {
					mListParams.setMargins(0, 6, 0, 0);
				} else {
					mListParams.setMargins(0, 0, 0, 6);
				}
				mListParams.gravity = Gravity.CENTER_HORIZONTAL;
				cancelButton.setLayoutParams(mListParams);

				{
					cancelButton.setImageDrawable(context.getResources().getDrawable(cancelIconResId));
				}

				cancelButton.setOnClickListener(buttonClickListener);
				contentLayout.addView(cancelButton);
			}
			if (contentLayout != null) {
				// A View can have only one parent. The reused layout may still belong to the
				// previous dialog, and adding it to a new one while still attached would fail.
				if (contentLayout.getParent() != null) {
					ViewGroup parent = (ViewGroup) contentLayout.getParent();
					parent.removeView(contentLayout);
				}
			}

			AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
			// Delete hides the progress bar and the cancel button and uses the builder's own
			// Cancel and OK buttons, with OK handled by DeleteConfirmListener. Play and record
			// show the cancel image button and start progress at 0.
			switch (dialogType) {
			case PLAY_TAG_DIALOG:
				cancelButton.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(tagName);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				mBuilder.setTitle(R.string.PlayVoiceTag);
				break;

			case RECORD_TAG_DIALOG:
				cancelButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.RecordFirstUtterance);
				progressBar.setProgress(0);
				progressBar.setMax(32000);
				mBuilder.setTitle(R.string.RecordVoiceTag);
				break;

			case DELETE_TAG_DIALOG:
				progressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.ConfirmDeleteVoiceTag);
				mBuilder.setTitle(R.string.DeleteVoiceTag);
				mBuilder.setNegativeButton(R.string.Cancel, null);
				mBuilder.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this));
				break;
			}

			mBuilder.setView(contentLayout);
			oDialog = mBuilder.create();
			// While this dialog has focus, the hardware volume keys adjust the stream chosen in
			// VSDApplication.onCreate.
			oDialog.setVolumeControlStream(VSDApplication.volumeStream);
			// Android calls the dismiss listener after a cancel as well, so teardown can run
			// twice. Because stopAction clears the thread references and releaseWakeLock checks
			// isHeld, the second pass neither joins nor releases again.
			oDialog.setOnShowListener(this);
			oDialog.setOnCancelListener(this);
			oDialog.setOnDismissListener(this);
			break;
		}
		return oDialog;
	}

	/**
	 * startAction also accepts types 4 and 5, which createDialog does not build.
	 */
	public final static int PLAY_TAG_DIALOG = 1;
	public final static int RECORD_TAG_DIALOG = 2;
	public final static int DELETE_TAG_DIALOG = 3;

	/**
	 * onShow passes this as the what argument of startAction.
	 */
	private final static int ACTION_SW_INFO = 1;
	public Handler actionHandler = new MessageHandler(this);

	// start action at onShow()
	public final synchronized void startAction(int what) {
		// Only one action thread may exist. stopAction clears the reference so a new action can
		// start.
		if (actionThread != null) {
			Log2.error("Previous action thread exist.");
			return;
		}

		switch (dialogType) {
		// Play tag dialog, type 5 plays beeps instead
		case PLAY_TAG_DIALOG:
		case 5: {
			// The lock is taken before the track opens and stays held on the failure path too,
			// until releaseWakeLock runs on cancel or dismiss.
			wakeLock.acquire();
			if (!actionWorker.isTrackOpen()) {
				if (!actionWorker.openTrack(bluetoothAudio)) {
					// When the open fails, message 507 goes to actionHandler with arg1 -75 and
					// arg2 set to what, and nothing is played.
					actionHandler.sendMessage(actionHandler.obtainMessage(507, -75, what));
					break;
				}
			}
			if (dialogType == PLAY_TAG_DIALOG) {
				// objectType and slot select the recorded voice file to play back.
				actionWorker.playVoiceFile(objectType, slot, what);
			} else {
				// play 60ms beep two times
				actionWorker.playBeep(2, 60, false, what);
			}
			break;
		}

		// Record tag dialog, type 4 also runs the action thread
		case RECORD_TAG_DIALOG:
		case 4: {
			wakeLock.acquire();
			if (!actionWorker.isTrackOpen()) {
				// Unlike playback, a failed open here does not stop the record thread from
				// starting.
				actionWorker.openTrack(bluetoothAudio);
			}
			// These are reset before start(), and Thread.start makes the writes visible to the new
			// thread.
			pendingCount = 0;
			stopped = false;

			// The thread is named after what, for example "1" when started from onShow.
			actionThread = new Thread(actionRunnable, String.valueOf(what));
			actionThread.start();
			break;
		}
		}
	}

	private Runnable actionRunnable = new RecordRunnable(this);

	/**
	 * Stops the tracker and the track first, then releases the lock only if it is held. A second
	 * call, or a call before any acquire, therefore releases nothing.
	 */
	public final synchronized void releaseWakeLock() {
		if (statusTracker != null) {
			statusTracker.stop();
		}
		if (actionWorker != null) {
			actionWorker.stopTrack();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
			Log2.info("WakeLock released");
		}
	}

	/**
	 * Sets stopped first so worker loops can see it, stops playback, then waits up to 3 s for the
	 * update thread and 3.6 s for the action thread. References are cleared even when a thread is
	 * still alive, which lets startAction begin a new action. An interrupted join skips the
	 * remaining steps through the empty catch.
	 */
	public final synchronized void stopAction() {
		stopped = true;
		Log2.info("stopAction()");

		try {
			if (actionWorker != null) {
				actionWorker.stopPlayback();
			}

			if (updateThread != null) {
				updateThread.join(3000);
				if (updateThread.isAlive()) {
					Log2.error("Fail to wait UpdateBarThread!");
				}
				updateThread = null;
			}

			if (actionThread != null) {
				actionThread.join(3600);
				if (actionThread.isAlive()) {
					Log2.error("Fail to wait m_oActionThread!");
				}
				actionThread = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		Log2.info("onShow");
		startAction(ACTION_SW_INFO);
	}

	/**
	 * Both teardown paths run in the same order: stop and join first, then release the lock and
	 * the track, then notify uiHandler.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		Log2.info("onCancel");
		stopAction();
		releaseWakeLock();
		uiHandler.sendMessage(uiHandler.obtainMessage(1613));
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		Log2.info("onDismiss");
		stopAction();
		releaseWakeLock();
		uiHandler.sendMessage(uiHandler.obtainMessage(1613));
	}

	public final int getDialogType() {
		return dialogType;
	}

	public final int getObjectType() {
		return objectType;
	}

	public final int getSlot() {
		return slot;
	}

	public final boolean isBluetoothAudio() {
		return bluetoothAudio;
	}

	public final Context getContext() {
		return context;
	}

	/**
	 * True only when the worker's track is open and its SCO link reports active. It is false when
	 * there is no worker or the track is closed.
	 */
	public final boolean isWorkerBusy() {
		return (actionWorker != null && actionWorker.isTrackOpen()) ? actionWorker.isScoActive() : false;
	}

	/**
	 * Each headset event raises updateCount by one; nothing in this class resets it.
	 */
	@Override
	public final void onEvent() {
		updateCount++;
	}

	/**
	 * Both helpers receive this dialog; the click listener is attached to the cancel image button
	 * in createDialog.
	 */
	private View.OnClickListener buttonClickListener = new CancelClickListener(this);

	Runnable updateRunnable = new ProgressRunnable(this);
}

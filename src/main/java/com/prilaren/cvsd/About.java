package com.prilaren.cvsd;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

/**
 * About page
 * 
 */
public class About extends Activity
{
	/**
	 * Set in onCreate; onStart, onResume, onStop and onDestroy all dereference it.
	 */
	private VSDApplication application = null;

	/**
	 * True between onResume and onPause; read through isActivityResumed.
	 */
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log2.debug("onCreate");
		super.onCreate(savedInstanceState);
		this.application = (VSDApplication) this.getApplication();
		this.application.aboutActivity = this;
		this.setVolumeControlStream(VSDApplication.volumeStream);

		String strPkgName = this.getPackageName();
		String versionName = null;
		int versionCode = 0;

		try
		{
			PackageInfo info = this.getPackageManager().getPackageInfo(strPkgName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Version and build lines are left out
			versionCode = 0;
		}

		String msg =
				this.getText(R.string.PrilarenVoiceSpeedDial) + "\n"
						+ ((versionName == null) ? "" : ("Version " + versionName + "\n"))
						+ ((versionCode == 0) ? "" : ("Build " + versionCode + "\n"))
						+ "\nCopyright(c) 2011\nExample Software Inc.\nwww.vendor.example\n";

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		LinearLayout viewMain = new LinearLayout(this);
		viewMain.setOrientation(LinearLayout.VERTICAL);
		viewMain.setBackgroundColor(Color.BLACK);

		ImageView image = new ImageView(this);

		// High-density screens and denser ones get the larger icon; all others get the regular
		// one.
		if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH)
		{
			image.setImageResource(R.drawable.icon_large);
		}
		else
		{
			image.setImageResource(R.drawable.icon);
		}

		image.setScaleType(ImageView.ScaleType.CENTER);
		// Icon and text both have weight 1, so they split the leftover height of the vertical
		// layout evenly.
		viewMain.addView(image, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView text = new TextView(this);
		text.setBackgroundColor(Color.BLACK);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		text.setAutoLinkMask(Linkify.WEB_URLS);
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		text.setGravity(Gravity.CENTER);
		text.setText(msg);
		text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

		viewMain.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		this.setContentView(viewMain);
	}

	@Override
	protected void onStart()
	{
		Log2.debug("onStart");
		// Called in onStart and again in onResume, so the main activity is paused whether this
		// screen starts fresh or comes back from the background.
		this.application.pauseMainActivity();
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Log2.debug("onResume");
		this.resumed = true;
		this.application.pauseMainActivity();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log2.debug("onPause");
		this.resumed = false;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log2.debug("onStop");
		// During a call the main activity is stopped rather than resumed; otherwise it is resumed
		// only when the application reports no busy activity.
		if (SystemUtils.isInCall(this))
		{
			this.application.stopMainActivity();
		}
		else
		{
			if (!this.application.isActivityBusy())
			{
				this.application.resumeMainActivity();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log2.debug("onDestroy");
		super.onDestroy();
		// Cleared only if the field still points here, so a newer About instance that registered
		// after this one stays registered.
		if (this.application.aboutActivity == this)
		{
			this.application.aboutActivity = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		Log2.debug("finalize");
		super.finalize();
	}

	public final boolean isActivityResumed()
	{
		return this.resumed;
	}
}

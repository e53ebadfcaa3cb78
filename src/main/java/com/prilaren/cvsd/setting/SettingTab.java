/*
 * A TabActivity with four tabs, each hosting a separate list or preference activity. onCreate
 * registers it as the application's current activity and finishes early when the application has
 * no service. onStart and onResume pause the application's main activity; onStop resumes it when
 * no call is active and the application isn't busy, and stops it during a call. The resumed flag,
 * set in onResume and cleared in onPause, backs isInForeground.
 */
package com.prilaren.cvsd.setting;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

public class SettingTab extends TabActivity {
	
	private VSDApplication app = null;
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		super.onCreate(savedInstanceState);
		app = (VSDApplication) getApplication();
		// Set before the service check, so an instance that finishes at once is still registered,
		// and onDestroy clears it.
		app.currentActivity = this;
		setVolumeControlStream(VSDApplication.volumeStream);
		if (!app.hasService()) {
			Toast.makeText(this, getText(R.string.NotReady), Toast.LENGTH_LONG).show();
			// The return skips the tab setup once finish() has been called.
			finish();
			return;
		}
		TabHost tabHost = getTabHost();
		
		Resources res = getResources();
		
		int tab1, tab2, tab3, tab4;
		
		// Versions below 200 use the _1x icon set.
		if (SystemUtils.getSdkVersion() < 200) {
			tab1 = R.drawable.ic_tab_contact_1x;
			tab2 = R.drawable.ic_tab_application_1x;
			tab3 = R.drawable.ic_tab_voice_tag_1x;
			tab4 = R.drawable.ic_tab_setting_1x;
		} else {
			tab1 = R.drawable.ic_tab_contact;
			tab2 = R.drawable.ic_tab_application;
			tab3 = R.drawable.ic_tab_voice_tag;
			tab4 = R.drawable.ic_tab_setting;
		}
		
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(
				getText(R.string.Contacts), res.getDrawable(tab1)).setContent(
				new Intent(this, ContactsExpandableList.class)));// tab1

		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(
						getText(R.string.Application), res.getDrawable(tab2))
				.setContent(new Intent(this, ApplicationList.class)));// tab2

		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(
						getText(R.string.VoiceTag), res.getDrawable(tab3))
				.setContent(new Intent(this, VoiceTagList.class)));// tab3
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(
						getText(R.string.Others), res.getDrawable(tab4))
				.setContent(new Intent(this, OthersActivity.class)));// tab4

		if (SystemUtils.getSdkVersion() >= 200) {
			
			TabWidget tw = tabHost.getTabWidget();
			for (int i = 0; i < tw.getChildCount(); i++) {
				// Turn grey selected tab titles white
				TextView tv = (TextView)tw.getChildAt(i).findViewById(android.R.id.title);
				ColorStateList colors = tv.getTextColors();
				if (colors.isStateful()) {
					// A title counts as grey when its selected-state color is 0xFF808080; the
					// 0xFFFFFFFF default, used when no state matches, keeps it as it is.
					if (colors.getColorForState(new int[] { android.R.attr.state_selected }, 0xFFFFFFFF) == 0xFF808080) {
						// A single color replaces the whole state list, so the title stays white
						// whether or not its tab is selected.
						tv.setTextColor(Color.WHITE);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log2.debug("onDestroy");
    	super.onDestroy();
		// Cleared only if no other activity has since put itself in this field.
		if (app.currentActivity == this) {
			app.currentActivity = null;
		}
	}

    @Override
    protected void onStart() {
        Log2.debug("onStart");
        app.pauseMainActivity();
        super.onStart();
    }

	@Override
	protected void onResume() {
		Log2.debug("onResume");
		resumed = true;
		app.pauseMainActivity();
		super.onResume();
	}
	
	@Override
    protected void onPause() {
        Log2.debug("onPause");
        resumed = false;
        super.onPause();
    }
	
	@Override
	protected void onStop() {
        Log2.debug("onStop");
		// In a call the main activity is stopped outright; outside one it is resumed unless the
		// application reports itself busy.
		if (!SystemUtils.isInCall(this)) {
			if (!app.isActivityBusy()) {
				app.resumeMainActivity();
			}
		} else {
			app.stopMainActivity();
		}
		super.onStop();
	}

    public final boolean isInForeground() {
        return resumed;
    }
}

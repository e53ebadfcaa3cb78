/*
 * An activity that shows action-bar tabs, each attaching a fragment through a SettingTabListener.
 * It registers itself as the application's current activity and keeps the same pause, resume and
 * stop calls to the main activity as SettingTab. The selected tab index is saved under "tab" and
 * restored on re-creation. onCreateDialog passes dialog requests to the createDialog of
 * currentFragment, chosen by its type.
 */
package com.prilaren.cvsd.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

public class SettingTab3 extends Activity {

    private VSDApplication app = null;
    private boolean resumed = false;
    /**
     * Read only in onCreateDialog, which needs it to point at the fragment that should build the
     * dialog.
     */
    Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(VSDApplication.volumeStream);

        app = (VSDApplication)getApplication();
        // Registered before the service check, so even an instance that finishes at once is
        // cleared in onDestroy.
        app.currentActivity = this;
        if (!app.hasService()) {
            Toast.makeText(this, getText(R.string.NotReady), Toast.LENGTH_LONG).show();
            finish();
            // Without the return, the tabs would still be added to an activity that is finishing.
            return;
        }
        
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.Contacts)
                .setTabListener(new SettingTabListener(this, "Contacts", ContactsListFragment.class)));
        actionBar.addTab(actionBar.newTab().setText(R.string.Application)
                .setTabListener(new SettingTabListener(this, "Application", APListFragment.class)));
        actionBar.addTab(actionBar.newTab().setText(R.string.VoiceTag)
                .setTabListener(new SettingTabListener(this, "VoiceTag", VoiceTagSettingFragment.class)));
        actionBar.addTab(actionBar.newTab().setText(R.string.Others)
                .setTabListener(new SettingTabListener(this, "Others", VoiceSettingsFragment.class)));
        
        // Restored only after all four tabs are added, since the saved index refers to their
        // order; a missing key gives the first tab.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("tab", 0);
            actionBar.setSelectedNavigationItem(index);
        }
    }


    @Override
    protected void onDestroy() {
        Log2.debug("onDestroy");
        super.onDestroy();
        if (app.currentActivity == this) {
            app.currentActivity = null;
        }
    }

    @Override
    protected void onStart() {
        Log2.debug("onStart");
        // Paused in both onStart and onResume.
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
        
        // The main activity stops during a call and resumes afterwards only if the application
        // isn't busy.
        if (!SystemUtils.isInCall(this)) {
            if (!app.isActivityBusy()) {
                app.resumeMainActivity();
            }
        } else {
            app.stopMainActivity();
        }
        
        super.onStop();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected tab's position, which onCreate reads back with
        // setSelectedNavigationItem.
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Returns null when no fragment is current or when it is none of the four types.
        if (currentFragment != null) {
            if (currentFragment instanceof ContactsListFragment) {
                return ((ContactsListFragment) currentFragment).createDialog(id);
            } else if (currentFragment instanceof APListFragment) {
                return ((APListFragment) currentFragment).createDialog(id);
            } else if (currentFragment instanceof VoiceTagSettingFragment) {
                return ((VoiceTagSettingFragment) currentFragment).createDialog(id);
            } else if (currentFragment instanceof VoiceSettingsFragment) {
                return ((VoiceSettingsFragment) currentFragment).createDialog(id);
            }
        }
        
        return null;
    }

    /**
     * True only between onResume and onPause.
     */
    public final boolean isInForeground() {
        return resumed;
    }
}

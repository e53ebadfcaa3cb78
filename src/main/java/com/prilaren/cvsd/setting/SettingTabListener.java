package com.prilaren.cvsd.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * One listener per action bar tab. It creates its fragment on first selection and reuses it
 * afterwards, attaching it on select and detaching it on unselect.
 */
public final class SettingTabListener implements ActionBar.TabListener {
    private final Activity activity;
    private final String tag;
    private final Class fragmentClass;
    private Fragment fragment;
    private final Bundle arguments;

    public SettingTabListener(Activity activity, String tag, Class clz) {
        this(activity, tag, clz, null);
    }

    private SettingTabListener(Activity activity, String tag, Class<?> clz, Bundle args) {
        this.activity = activity;
        this.tag = tag;
        this.fragmentClass = clz;
        this.arguments = args;

        // Check to see if we already have a fragment for this tab.
        // If so, deactivate it, because our initial state is that a tab isn't shown.
        this.fragment = this.activity.getFragmentManager().findFragmentByTag(this.tag);
        if (this.fragment != null && !this.fragment.isDetached()) {
            FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();
            ft.detach(this.fragment);
            ft.commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (this.fragment == null) {
            // If not, instantiate and add it to the activity
            this.fragment = Fragment.instantiate(this.activity, this.fragmentClass.getName(), this.arguments);
            // The fragment is added under the tag so the constructor's findFragmentByTag can find
            // it again.
            ft.add(android.R.id.content, this.fragment, this.tag);
        } else if (this.fragment != null) {
            // If it exists, simply attach it in order to show it
            ft.attach(this.fragment);
        }

        // The activity must be a SettingTab3, or the cast throws ClassCastException.
        SettingTab3 cvsdTab = (SettingTab3) this.activity;
        cvsdTab.currentFragment = this.fragment;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (this.fragment != null) {
            ft.detach(this.fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}

/*
 * Watches the contacts provider, logs each change and flags ContactsExpandableList for a reload.
 * The handler given to super decides which thread onChange runs on.
 */
package com.prilaren.cvsd.setting;

import android.database.ContentObserver;
import android.os.Handler;

import com.prilaren.utility.Log2;

/**
 * Told of every change under the contacts URI; ContactsExpandableList queries the contacts again
 * on its next resume.
 */
final class ContactChangeObserver extends ContentObserver {
	final ContactsExpandableList list;

	ContactChangeObserver(ContactsExpandableList list, Handler handler) {
		super(handler);
		this.list = list;
	}

	@Override
	public final void onChange(boolean selfChange) {
		Log2.info("contacts changed");
		ContactsExpandableList.requestReload(list);
	}
}

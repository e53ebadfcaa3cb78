/*
 * Only logs the position of the opened group. The list given to the constructor is never stored.
 */
package com.prilaren.cvsd.setting;

import android.widget.ExpandableListView;

import com.prilaren.utility.Log2;

/**
 * Told when a contact is opened; the list itself shows its numbers.
 */
final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
	GroupExpandListener(ContactsExpandableList base) {
	}

	@Override
	public final void onGroupExpand(int groupPosition) {
		Log2.info("onGroupExpand " + groupPosition);
	}
}

/*
 * Only logs the position of the closed group. It keeps no reference to the list passed to its
 * constructor.
 */
package com.prilaren.cvsd.setting;

import android.widget.ExpandableListView;

import com.prilaren.utility.Log2;

/**
 * Told when a contact is closed; the list itself hides its numbers.
 */
final class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
	GroupCollapseListener(ContactsExpandableList base) {
	}

	@Override
	public final void onGroupCollapse(int groupPosition) {
		Log2.info("onGroupCollapse " + groupPosition);
	}
}

/*
 * Its only side effect is list.hideSoftInput, which runs before the list opens or closes the
 * tapped contact.
 */
package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Hides the keyboard of the search box when a contact is tapped, so it does not cover the numbers
 * that open.
 */
final class GroupClickListener implements ExpandableListView.OnGroupClickListener {
	final ContactsExpandableList list;

	GroupClickListener(ContactsExpandableList base) {
		list = base;
	}

	/** Returns false, so the list itself opens or closes the contact. */
	@Override
	public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		list.hideSoftInput();
		return false;
	}
}

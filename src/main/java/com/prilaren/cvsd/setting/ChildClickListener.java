/*
 * Listens for child clicks in ContactsExpandableList and turns each number-row tap into message
 * 1500 on that list's handler.
 */
package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Sends the clicked number row to the activity handler to show the action dialog.
 */
final class ChildClickListener implements ExpandableListView.OnChildClickListener {
	final ContactsExpandableList list;

	ChildClickListener(ContactsExpandableList base) {
		list = base;
	}

	/**
	 * The row view goes as msg.obj and the 1500 case casts it to ListItemLayout.
	 */
	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		list.handler.sendMessage(list.handler.obtainMessage(1500, v));
		// Returning true marks the click as consumed, so the list does no default child handling.
		return true;
	}
}

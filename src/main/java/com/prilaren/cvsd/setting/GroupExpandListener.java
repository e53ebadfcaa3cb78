package com.prilaren.cvsd.setting;

import android.widget.ExpandableListView;

/**
 * Keeps one contact open at a time: opening a contact closes the one opened before.
 */
final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
	final ContactsExpandableList list;

	GroupExpandListener(ContactsExpandableList base) {
		list = base;
	}

	@Override
	public final void onGroupExpand(int groupPosition) {
		int last = list.expandedGroup;
		list.expandedGroup = groupPosition;
		// A value left from an adapter replaced since then names no open group, and collapseGroup
		// ignores it.
		if (last >= 0 && last != groupPosition) {
			list.expandableList.collapseGroup(last);
		}
	}
}

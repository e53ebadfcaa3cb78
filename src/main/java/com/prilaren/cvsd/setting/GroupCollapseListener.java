package com.prilaren.cvsd.setting;

import android.widget.ExpandableListView;

/**
 * Forgets the open contact GroupExpandListener keeps when that contact is closed.
 */
final class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
	final ContactsExpandableList list;

	GroupCollapseListener(ContactsExpandableList base) {
		list = base;
	}

	@Override
	public final void onGroupCollapse(int groupPosition) {
		if (list.expandedGroup == groupPosition) {
			list.expandedGroup = -1;
		}
	}
}

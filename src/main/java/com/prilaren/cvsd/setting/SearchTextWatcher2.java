/*
 * Selects the first group in an expandable list or a fragment's list whose display name matches
 * the typed text, found by ContactsExpandableList.searchByName on the backing cursor. Each
 * constructor sets one target and leaves the other null.
 */
package com.prilaren.cvsd.setting;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher2 implements TextWatcher {
	final ContactsExpandableList list;
	final ContactsListFragment fragment;
	
	SearchTextWatcher2(ContactsExpandableList base) {
		list = base;
		fragment = null;
	}
	
	SearchTextWatcher2(ContactsListFragment base) {
		list = null;
		fragment = base;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// A change whose three counts are all zero is skipped.
		if (start == 0 && before == 0 && count == 0) {
			return;
		}
		
		String query = s.toString();
		query = query.trim();
		
		int idx = (list != null) ? ContactsExpandableList.searchByName(list.contactCursor, list.displayNameColumn, query)
				: ContactsExpandableList.searchByName(fragment.contactCursor, fragment.displayNameColumn, query);
		// A negative result encodes the insertion point
		if (idx < 0) {
			// For example -3 becomes 2, the row where the query would be inserted.
			idx = -idx - 1;
		}
		
		((list != null) ? list.expandableList : fragment.listView).setSelectedGroup(idx);
	}
}

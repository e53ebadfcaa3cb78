/*
 * Scrolls a list to the entry at or after the typed name, for either an APListFragment or an
 * ApplicationList. Each constructor sets one of owner and list and leaves the other null, and
 * every lookup checks owner to pick a side.
 */
package com.prilaren.cvsd.setting;

import android.text.Editable;
import android.text.TextWatcher;

import com.prilaren.cvsd.voicetag.CacheEntry;

import java.util.Collections;

final class SearchTextWatcher implements TextWatcher {
	final APListFragment owner;
	final ApplicationList list;
		
	SearchTextWatcher(APListFragment owner) {
		this.owner = owner;
		this.list = null;
	}
	
	SearchTextWatcher(ApplicationList list) {
		this.owner = null;
		this.list = list;
	}
	
	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

	}
	
	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// A change with start, before and count all zero is skipped.
		if((start == 0) && (before == 0) && (count == 0)){
			return;
		}
		
		CacheEntry itemInfo = new CacheEntry();		
		itemInfo.voiceName = s.toString().trim();
		
		// binarySearch needs items sorted by this comparator. A miss returns -(insertion point) -
		// 1, so -3 becomes 2, the row where the name would go.
		int index = (owner != null) ? Collections.binarySearch(owner.items, itemInfo, owner.comparator)
				: Collections.binarySearch(list.items, itemInfo, list.comparator);
		if(index < 0){
			index = -index - 1;
		}		
		
		((owner != null) ? owner.listView : list.listView).setSelection(index);							
	}
	
	@Override
	public final void afterTextChanged(final Editable s) {

	}	
}

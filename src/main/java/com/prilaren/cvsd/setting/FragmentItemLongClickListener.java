/*
 * On a long press of a ListItemLayout row, sends MSG_SHOW_DIALOG with that view to the fragment's
 * handler so its menu opens.
 */
package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.AdapterView;

final class FragmentItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final BaseFragment owner;
	
	FragmentItemLongClickListener(BaseFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (view instanceof ListItemLayout) {
        	owner.handler.sendMessage(owner.handler.obtainMessage(BaseFragment.MSG_SHOW_DIALOG, view));
        	return true;
        }		
		// Other views return false, so the long press is not consumed.
		return false;
	}
	
}

/*
 * On a long press of a ListItemLayout row, sends message 1500 with that view to the activity's
 * handler, which opens the item menu.
 */
package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final BaseActivity owner;
	
	ItemLongClickListener(BaseActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (view instanceof ListItemLayout) {
        	owner.handler.sendMessage(owner.handler.obtainMessage(1500, view));
        	return true;
        }		
		// Other views return false, so the long press is not consumed.
		return false;
	}
	
}

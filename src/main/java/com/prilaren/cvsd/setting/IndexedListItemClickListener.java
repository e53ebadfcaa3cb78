package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.AdapterView;

/**
 * Sends the clicked row to the fragment handler to show the action dialog.
 */
final class IndexedListItemClickListener implements AdapterView.OnItemClickListener {
	final IndexedListFragment fragment;
	
	IndexedListItemClickListener(IndexedListFragment base) {
		fragment = base;
	}
	
	/**
	 * The row view goes as msg.obj and the 1500 case casts it to ListItemLayout; position and id
	 * are unused.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.handler.sendMessage(
			fragment.handler.obtainMessage(1500, view)
		);
	}
}

package com.prilaren.cvsd.setting;

import android.view.View;
import android.widget.AdapterView;

/**
 * Sends the clicked row to the activity handler to show the action dialog.
 */
final class BaseListItemClickListener implements AdapterView.OnItemClickListener {
	final BaseListActivity activity;
	
	BaseListItemClickListener(BaseListActivity base) {
		activity = base;
	}
	
	/**
	 * The row view goes as msg.obj and the 1500 case casts it to ListItemLayout; position and id
	 * are unused.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.handler.sendMessage(
			activity.handler.obtainMessage(1500, view)
		);
	}
}

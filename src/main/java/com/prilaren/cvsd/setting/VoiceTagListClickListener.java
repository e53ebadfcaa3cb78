/*
 * On confirm, reloads the engine, clears the tag list's items, saves that empty list to store kind
 * 2, then refreshes the screen.
 */
package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

import com.prilaren.cvsd.voicetag.ObjectStore;

final class VoiceTagListClickListener implements DialogInterface.OnClickListener {
	final VoiceTagList list;
	
	VoiceTagListClickListener(VoiceTagList tagList) {
		list = tagList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		list.app.reloadEngine();

		ObjectStore store = new ObjectStore(list);
		list.items.clear();
		store.saveObjects(list.items, 2, true);
		list.refreshList();
	}	
}

/*
 * Confirming the delete-all dialog reloads the engine, then empties the shared item list, saves
 * that empty list to store 2 and refreshes the list.
 */
package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

import com.prilaren.cvsd.voicetag.ObjectStore;

final class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
	private final VoiceTagSettingFragment owner;
	DeleteAllConfirmListener(VoiceTagSettingFragment fragment) {
		owner = fragment;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.app.reloadEngine();
		ObjectStore store = new ObjectStore(owner.getActivity());
		owner.items.clear();
		store.saveObjects(owner.items, 2, true);
		owner.refreshList();
	}
}

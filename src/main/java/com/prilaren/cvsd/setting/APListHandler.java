/*
 * Handles the app list's messages on the main thread. Code 80, sent by ConfigFileObserver, reloads
 * the list through refreshList. Code 1630 patches the one entry touched by a finished voice tag
 * dialog instead of reloading everything. Any other code goes to OperationHandler.
 */
package com.prilaren.cvsd.setting;

import android.os.Message;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

public final class APListHandler extends OperationHandler {
	final APListFragment owner;	
	
	public APListHandler(APListFragment owner) {
		super(owner);
		this.owner = owner;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 80:
			owner.refreshList();
			break;
			
		case 1630:
			// arg1 0 also closes the voice tag dialog (1600).
			if (msg.arg1 == 0){
				owner.getActivity().dismissDialog(1600);
			}

			final int sync = msg.arg2;
			// Only arg2 1 changes the list; the entry with the dialog's slot is updated in place.
			if (sync == 1) {
				final int dialogType = owner.voiceTagManager.getDialogType();
				final int slot = owner.voiceTagManager.getSlot();

				// After a delete the matching item is shown again. After a recording it is hidden
				// only if isTagTrained returns 0 for {1, slot}.
				switch(dialogType){
				case ActionDialog.DELETE_TAG_DIALOG:
				case ActionDialog.RECORD_TAG_DIALOG:
					for (final CacheEntry item : owner.items) {
						if(item.slot == slot){
							if(dialogType == ActionDialog.DELETE_TAG_DIALOG){
								item.hidden = false;
								// Saving the store's current time as lastUpdate keeps the next
								// refreshList from reloading the whole list for this change.
								owner.lastUpdate = ObjectStore.getLastModified(owner.voiceTagManager.getContext(), 2);
							}
							else{
								final int[] tags = {1, slot};
								if(owner.app.isTagTrained(tags) == 0){
									item.hidden = true;
									VSDApplication.updateVoiceTagLinks(owner.voiceTagManager.getContext(), 1, slot);
									owner.lastUpdate = ObjectStore.getLastModified(owner.voiceTagManager.getContext(), 3);
								}
							}

							owner.adapter.notifyDataSetChanged();
							owner.cancelTask();
							// Stops at the first entry with this slot.
							break;
						}
					}
					break;
				default:
					break;
				}
			}
			break;
			
		default:
			super.handleMessage(msg);
		}
	}
}

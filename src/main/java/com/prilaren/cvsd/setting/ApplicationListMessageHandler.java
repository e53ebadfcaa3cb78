/*
 * Handles UI-thread messages for the application list screen. Code 80 dismisses the progress
 * indicator. Code 1630 may close dialog 1600 and, when a delete or record action has finished,
 * updates the matching list entry and refreshes the list. Any other code goes to the base handler.
 */
package com.prilaren.cvsd.setting;

import android.os.Message;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

public final class ApplicationListMessageHandler extends ActivityHandler {
	final ApplicationList list;
	
    public ApplicationListMessageHandler(ApplicationList act) {
		super(act);
		list = act;
	}
    
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 80:
				list.dismissProgress();
				break;
			case 1630:
				// An arg1 of 0 closes dialog 1600; any other value leaves it open.
				if(msg.arg1 == 0)
					list.dismissDialog(1600);
					
				// Only an arg2 of 1 applies the finished action to the list.
				if(msg.arg2 == 1) {
						
					int cmd = list.voiceTagManager.getDialogType();
					int slot = list.voiceTagManager.getSlot();

					if(cmd == ActionDialog.DELETE_TAG_DIALOG || cmd == ActionDialog.RECORD_TAG_DIALOG) {
						// Stops at the first entry whose slot matches. If no entry matches,
						// nothing changes and the cursor task is not cancelled.
						for (CacheEntry entry : list.items) {
							if (entry.slot == slot) {
								if (cmd == ActionDialog.DELETE_TAG_DIALOG) {
									// A deleted tag makes its entry visible again, and lastVersion
									// takes the store's modification stamp for kind 2.
									entry.hidden = false;
									list.lastVersion = ObjectStore.getLastModified(list.voiceTagManager.getContext(), 2);
								}
								else {
									int [] tags = {1, slot};
									// After recording, isTagTrained is asked about tag {1, slot}.
									// Only a result of 0 hides the entry, updates links and takes
									// the stamp for kind 3.
									if(list.app.isTagTrained(tags) == 0) {
										// Hide this tag
										entry.hidden = true;
										VSDApplication.updateVoiceTagLinks(list.voiceTagManager.getContext(), 1, slot);
										list.lastVersion = ObjectStore.getLastModified(list.voiceTagManager.getContext(), 3); 
									}
								}
								list.listAdapter.notifyDataSetChanged();
								list.cancelCursorTask();
								break;
							}
						}
					}
				}
				break;
		    default:
		    	super.handleMessage(msg);
		}
	}
}

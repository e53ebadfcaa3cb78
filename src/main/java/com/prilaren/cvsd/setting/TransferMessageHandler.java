/*
 * Applies worker messages to VoiceSettingsFragment on the handler's thread. A count message sets
 * the progress maximum, and each update adds one step. Completion saves the list after an import,
 * enables the export and delete-all preferences only when the list is non-empty, dismisses the
 * dialog, and shows a toast on failure. Add and remove messages change the list by matching type
 * and slot.
 */
package com.prilaren.cvsd.setting;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

final class TransferMessageHandler extends Handler {
	final  VoiceSettingsFragment fragment;
	/**
	 * The five codes take the consecutive values 10 to 14.
	 */
	public static final int MSG_CMD_NUM_VOICETAG	= 10;
	public static final int MSG_CMD_UPDATE_PROGRESS = MSG_CMD_NUM_VOICETAG + 1;
	public static final int MSG_CMD_INSTALL_COMPLETE = MSG_CMD_UPDATE_PROGRESS + 1;
	public static final int MSG_CMD_ADD_VOICETAG_TOLIST = MSG_CMD_INSTALL_COMPLETE + 1;
	public static final int MSG_CMD_REMOVE_VOICETAG_FROMLIST = MSG_CMD_ADD_VOICETAG_TOLIST + 1;

    TransferMessageHandler(VoiceSettingsFragment f) {
		fragment = f;
	}
    
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		    case MSG_CMD_NUM_VOICETAG:
		    	// Progress messages are ignored when no dialog is showing.
		    	if (fragment.progressDialog != null) {
			        fragment.progressDialog.setMax (msg.arg1);
		    	}
				break;
		    case MSG_CMD_UPDATE_PROGRESS:
		    	if (fragment.progressDialog != null) {
		    		fragment.progressDialog.incrementProgressBy(1);
		    	}
				break;
		    case MSG_CMD_INSTALL_COMPLETE:
		    	// Only after an import is voiceList saved to store kind 2 and the preferences
		    	// updated.
		    	if (fragment.exporting == false) {
			    	ObjectStore store = new ObjectStore(fragment.getActivity());
			    	store.saveObjects(fragment.voiceList, 2, true);
			    	fragment.exportPreference.setEnabled(fragment.voiceList.size() > 0);
			    	fragment.deleteAllPreference.setEnabled (fragment.voiceList.size() > 0 ? true:false);
		    	}
		    	if (fragment.progressDialog != null) {
		    		fragment.progressDialog.dismiss();
		    		// Clearing the field makes any late progress messages no-ops.
		    		fragment.progressDialog = null;
		    	}
				// An arg1 of 0 means failure, and the toast text depends on the direction.
				if (msg.arg1 == 0) {
					// Show notification of task failure
					int textId;
					if(fragment.exporting == true) {
						textId = R.string.ExportStorageError;
					} 
					else {
						textId = R.string.ImportFileError;
					}
					Toast.makeText(fragment.getActivity(), fragment.getText(textId), Toast.LENGTH_LONG).show();
				}
				break;
		    case MSG_CMD_ADD_VOICETAG_TOLIST:
		    case MSG_CMD_REMOVE_VOICETAG_FROMLIST:
		    	CacheEntry entry = (CacheEntry)msg.obj;
		    	// Check whether this tag exists in the tag list, if not add it
		    	int i;
		    	// A linear search for the same type and slot; if there is no match, i ends equal
		    	// to the list size.
		    	for (i = 0; i < fragment.voiceList.size(); i += 1 ) {
		    		CacheEntry item = fragment.voiceList.get(i);
		    		if (item.type == entry.type && item.slot == entry.slot)
		    			break;
		    	}
		    	// An add happens only when the entry is absent and a removal only when it is
		    	// present, so a duplicate add or a missing removal changes nothing.
		    	if (i >= fragment.voiceList.size()) {
		    		if ( MSG_CMD_ADD_VOICETAG_TOLIST == msg.what)
		    			fragment.voiceList.add(entry);
		    	}
		    	else {
		    		if ( MSG_CMD_REMOVE_VOICETAG_FROMLIST == msg.what)
		    			fragment.voiceList.remove(i);
		    	}
		    	break;
		    default:
		    	super.handleMessage(msg);
		}
	}
}

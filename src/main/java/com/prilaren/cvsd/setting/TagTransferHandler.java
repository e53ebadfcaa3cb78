/*
 * Applies messages from the transfer worker and the action dialog to the VoiceTagList activity. It
 * handles progress setup and ticks, completion with saving and error toasts, adding or removing
 * cached entries, and polling until the service listens. Both cases that edit the list match
 * entries by type and slot, and each edit is followed by an adapter notification and an empty-view
 * update.
 */
package com.prilaren.cvsd.setting;

import android.os.Message;
import android.widget.Toast;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

import java.util.Iterator;

/**
 * Handles transfer progress (10, 11, 12), list add/remove (13, 14), action results (1630) and load
 * polling (81); other messages go to ActivityHandler.
 */
public final class TagTransferHandler extends ActivityHandler
{
	final VoiceTagList tagList; 
	
	public TagTransferHandler(VoiceTagList list)
	{
		super(list);
		tagList = list;
	}
	
    public final void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        default:
            super.handleMessage(msg);
            return;

        case 1630:
        	// An arg1 of 0 closes action dialog 1600; an arg2 of 1 marks a completed action whose
        	// result must show in the list.
        	if (msg.arg1 == 0)
        		tagList.dismissDialog(1600);
        	
        	if (msg.arg2 == 1)
        	{
	        	int type = tagList.voiceTagManager.getDialogType();
	        	int slot = tagList.voiceTagManager.getSlot();
	        	int objtype = tagList.voiceTagManager.getObjectType();
	        	if (type == ActionDialog.DELETE_TAG_DIALOG)
	        	{
	        		// The loop breaks right after the removal, so the iterator never advances over
	        		// the changed list, and only the first entry with the same type and slot is
	        		// removed.
	        		Iterator iterator = tagList.items.iterator();
	
	        		while (iterator.hasNext()) 
	        		{
	        			CacheEntry entry = (CacheEntry) iterator.next();
	        			if (entry.type == objtype && entry.slot == slot) 
	        			{
	        				// lastVersion takes the store's last-modified value for kind 2, the
	        				// same kind that case 12 saves imported entries to.
	        				tagList.lastVersion = ObjectStore.getLastModified(tagList.voiceTagManager.getContext(), 2);
	        				tagList.items.remove(entry);
	        				tagList.listAdapter.notifyDataSetChanged();
	        				tagList.updateEmptyView();
	        				break;
	        			}
	        		}
				}

        	}
			
			return;
			
		case 10:
			if (tagList.progressDialog != null)
				tagList.progressDialog.setMax(msg.arg1);
			return;

		case 11:
			if (tagList.progressDialog != null)
				tagList.progressDialog.incrementProgressBy(1);
			return;

		case 12:
			// After an import, the whole list is saved as kind 2 and reloaded; an export leaves
			// the store untouched.
			if (tagList.mode == 2) 
			{
				(new ObjectStore(tagList)).saveObjects(tagList.items, 2, true);
				tagList.refreshList();
			}
			if (tagList.progressDialog != null) 
			{
				tagList.progressDialog.dismiss();
				// Clearing the field makes later 10 or 11 messages skip the dismissed dialog.
				tagList.progressDialog = null;
			}
			
			// The worker sends 1 for success and 0 for failure in arg1.
			if (msg.arg1 == 0) 
			{
				int textId;
				if (tagList.mode == 1)
					textId = R.string.ExportStorageError;
				else
					textId = R.string.ImportFileError;
				Toast.makeText(tagList, tagList.getText(textId), Toast.LENGTH_LONG).show();
			}
			return;

		// 13 adds and 14 removes, and both first look for an entry with the same type and slot.
		// For example, adding type 2 slot 5 with no such entry appends it, while adding it again
		// does nothing. Removing an entry that is absent also does nothing.
		case 13:
			
		case 14:
			CacheEntry entry = (CacheEntry)msg.obj;
			int i;
			for (i = 0; i < tagList.items.size(); i++) 
			{
				CacheEntry item = tagList.items.get(i);

				if (item.type == entry.type && item.slot == entry.slot)
					break;
			}
			
			if (i >= tagList.items.size())
			{
				if (msg.what == 13) 
				{
					tagList.items.add(entry);
					tagList.listAdapter.notifyDataSetChanged();
					tagList.updateEmptyView();
				}
				return;				
			}
			
			if (msg.what == 14) 
			{
				tagList.items.remove(i);
				tagList.listAdapter.notifyDataSetChanged();
				tagList.updateEmptyView();				
			}
			return;
        case 81:
			// Polls every 200 ms. Once the service listens, loading dialog 20 is closed and the
			// list is loaded; until then the dialog is shown once and this message is posted
			// again.
			tagList.app.resetService();			
			if ((tagList.app.isServiceListening()))
			{
				if (tagList.loadingDialog != null)
				{
					tagList.dismissDialog(20);
					tagList.loadingDialog = null;
				}
					
				tagList.emptyView.setText(R.string.NoData);
				tagList.refreshList();
			}
			else
			{
				if (tagList.loadingDialog == null)
				{
					try
					{
						// Removing the managed dialog first makes showDialog build a new one
						// instead of reusing old state.
						tagList.removeDialog(20);
					}
					catch (Exception e)
					{
						// the dialog may not have been created yet
					}
					tagList.showDialog(20);
				}
					
				// wait 200ms
				tagList.handler.sendMessageDelayed(
						tagList.handler.obtainMessage(81), 200L);
			}
       	  return;
        }
    }
    
}

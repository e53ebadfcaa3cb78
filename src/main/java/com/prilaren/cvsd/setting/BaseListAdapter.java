/*
 * Adapts the items list of a BaseListActivity to rows built from the vsd_list_item layout. The
 * list is read from the activity on every call, so the activity owns it and the adapter keeps no
 * copy. getView binds each entry to the activity's handler and then picks the row texts by the
 * kind of context. Application lists show the voice name alone; voice tag lists show a name with a
 * "number, type" line, where a custom type's label is looked up in the phone records.
 */
package com.prilaren.cvsd.setting;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log2;

/**
 * The adapter for the rows of a BaseListActivity.
 *
 */
public final class BaseListAdapter extends BaseAdapter {
	/**
	 * Owner of the items list and of the handler that every row is bound to.
	 */
	final BaseListActivity activity;
	
    private LayoutInflater inflater;
    private Context context;
    private String applicationLabel;

    /**
     * Keeps the context, its layout inflater and the label shown for application entries.
     */
    public BaseListAdapter(BaseListActivity baseActivity, Context c) {
    	activity = baseActivity;
        context = c;
        
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here so each application row in a voice tag list reuses the same string.
        applicationLabel = context.getText(R.string.Application).toString();
    }

    /**
     * Returns the number of items, which may be zero.
     */
    @Override
    public final int getCount() {
    	return activity.items.size();
    }

    /**
     * Returns the item at the position, or null when it is out of range.
     */
    @Override
    public final Object getItem(int position) {
    	if (position >= activity.items.size()) {
    		return null;
    	}
    	return activity.items.get(position);
    }

    /**
     * just return the position. easy enough... 
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Binds an entry to a reused or newly inflated row.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	Cursor cursor = null;
    	ListItemLayout layout;
    	// With no row to recycle a new one is inflated; a recycled row is bound again, which is
    	// why its texts and mode are all set again below.
    	if (convertView == null) {
    		layout = (ListItemLayout) inflater.inflate(R.layout.vsd_list_item, null);
    	}
    	else {
    		layout = (ListItemLayout) convertView;
    	}
    	
    	CacheEntry entry = activity.items.get(position);
        layout.bind(activity.handler, entry.type, entry.slot, -1, entry.priority);
        
        // For any other kind of context only the bind above is done.
        if (context instanceof ApplicationList) {
        	layout.setTexts(entry.voiceName, null);
        	layout.setRecordMode(entry.hidden);
        }
        else if (context instanceof VoiceTagList) {
        	// Type 1 entries show their voice name with the application label, so they read as
        	// applications inside the voice tag list.
        	if (entry.type == 1) {
        		layout.setTexts(entry.voiceName, applicationLabel);
        	}
        	else if (entry.simFlag){
        		layout.setTexts(entry.tagName, entry.number + ", SIM");
        	}
        	else {
        		String cName = null;
        		
        		// Custom phone types keep their label in the phone record
        		if (entry.priority == ContactMgr.getPhoneTypeCustom()) {
	        		try {
	        			// Looks up the label column of the phone row whose id equals the entry's
	        			// slot, so for a custom type the slot holds a phone row id.
	        			cursor = context.getContentResolver().query(
	    				ContactMgr.getPhonesContentUri(),
	    				new String[] { ContactMgr.getPhonesFieldLabel() },
	    				ContactMgr.getPhonesFieldID() + "=?",
	    				new String [] { String.valueOf(entry.slot) }, 
	    				null
	    			);
	        			
	        			if (cursor != null) {
	        				if (cursor.getCount() > 0) {
	        					cursor.moveToFirst();
	        					cName = cursor.getString(cursor.getColumnIndex(ContactMgr.getPhonesFieldLabel()));
	        				}
	        			}
	        		}
	        		catch (Exception ce) {
	        			// A failed query is only logged; cName stays null and the standard type
	        			// name is used instead.
	        			Log2.debug("Query RawContacts information fail : " + ce.toString());
	        		}
	        		finally {
	        			// The cursor is closed on every path, including after a failed read.
	        			if (cursor != null) {
	        				cursor.close();
	        			}
	        		}
        		}
        		
        		// Example: number 12345 with a custom label Work gives "12345, Work"; with no
        		// label found, getPhoneTypeString for the priority follows the comma.
        		if (cName == null) {
        			layout.setTexts(entry.tagName, entry.number + ", " + ContactMgr.getPhoneTypeString(context, entry.priority));
        		}
        		else {
					layout.setTexts(entry.tagName, entry.number + ", " + cName);
        		}
        	}
        	
        	// Voice tag rows are always in record mode, unlike application rows, whose mode
        	// follows the hidden flag.
        	layout.setRecordMode(true);
        }
    	
        return layout;
    }
}

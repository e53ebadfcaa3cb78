/*
 * Adapts the items list of an IndexedListFragment to rows of the vsd_list_item layout, reading
 * that list from the fragment on each call. Each row is bound to the fragment's handler, so row
 * events reach the same handler as list clicks. The row texts depend on the fragment's type.
 * Application fragments show the voice name, and voice tag fragments show a name plus a "number,
 * type" line. For a custom type, the text after the comma is read from the phone record's label.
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
 * The adapter for the rows of an IndexedListFragment.
 *
 */
public final class IndexedListAdapter extends BaseAdapter {
	/**
	 * Holds the items list and handler; the subclass type of this fragment also picks the row
	 * texts.
	 */
	final IndexedListFragment fragment;
	
    private LayoutInflater inflater;
    private Context context;
    private String applicationLabel;

    /**
     * Keeps the context, its layout inflater and the label shown for application entries.
     */
    public IndexedListAdapter(IndexedListFragment fragmentList, Context c) {
    	fragment = fragmentList;
        context = c;
        
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loaded once and shared by every application row in the voice tag list.
        applicationLabel = context.getText(R.string.Application).toString();
    }

    /**
     * Returns the number of items, which may be zero.
     */
    @Override
    public final int getCount() {
    	return fragment.items.size();
    }

    /**
     * Returns the item at the position, or null when it is out of range.
     */
    @Override
    public final Object getItem(int position) {
    	if (position >= fragment.items.size()) {
    		return null;
    	}
    	return fragment.items.get(position);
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
    	// A null convertView means a fresh row is inflated; otherwise the recycled row is
    	// overwritten, so every text and mode below is set again.
    	if (convertView == null) {
    		layout = (ListItemLayout) inflater.inflate(R.layout.vsd_list_item, null);
    	}
    	else {
    		layout = (ListItemLayout) convertView;
    	}
    	
    	CacheEntry entry = fragment.items.get(position);
        layout.bind(fragment.handler, entry.type, entry.slot, -1, entry.priority);
        
        // Fragments of any other type get only the bind above.
        if (fragment instanceof APListFragment) {
        	layout.setTexts(entry.voiceName, null);
        	layout.setRecordMode(entry.hidden);
        }
        else if (fragment instanceof VoiceTagSettingFragment) {
        	// Type 1 entries are applications, labelled as such beside their voice name.
        	if (entry.type == 1) {
        		layout.setTexts(entry.voiceName, applicationLabel);
        	}
        	else if (entry.simFlag){
        		layout.setTexts(entry.tagName, entry.number + ", SIM");
        	}
        	else {
        		String label = null;
        		
        		// Custom phone types keep their label in the phone record
        		if (entry.priority == ContactMgr.getPhoneTypeCustom()) {
	        		try {
	        			// Queries the label of the phone row whose id is the entry's slot.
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
	        					label = cursor.getString(cursor.getColumnIndex(ContactMgr.getPhonesFieldLabel()));
	        				}
	        			}
	        		}
	        		catch (Exception e) {
	        			// Query errors are logged and leave label null, so the standard type name
	        			// is shown.
	        			Log2.debug("Query RawContacts information fail : " + e.toString());
	        		}
	        		finally {
	        			// Closed whether the read succeeded, found nothing or threw.
	        			if (cursor != null) {
	        				cursor.close();
	        			}
	        		}
        		}
        		
        		// Example: number 12345 with a found label Office gives "12345, Office"; otherwise
        		// the type string for the priority is used after the comma.
        		if (label == null) {
        			layout.setTexts(entry.tagName, entry.number + ", " + ContactMgr.getPhoneTypeString(context, entry.priority));
        		}
        		else {
					layout.setTexts(entry.tagName, entry.number + ", " + label);
        		}
        	}
        	
        	// Every voice tag row is put in record mode; application rows take their mode from the
        	// hidden flag.
        	layout.setRecordMode(true);
        }
    	
        return layout;
    }
}

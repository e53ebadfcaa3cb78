/*
 * Shows voice tag or application entries in a list, with an empty-list hint and a letter overlay
 * while scrolling. onCreateView builds the view once and wires the adapter, the click listeners
 * and this fragment as scroll listener. onResume refreshes the items and then switches between the
 * hint and the list by item count. onScroll shows the first letter of the top visible entry and
 * re-posts uiHelper, so the overlay stays up until scrolling pauses.
 */
package com.prilaren.cvsd.setting;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.utility.Log2;

import java.util.ArrayList;

/**
 * List fragment for voice tag entries. It shows the indexing overlay view
 * while the list is scrolled.
 *
 */
public class IndexedListFragment extends BaseFragment {
    /**
     * ListContainer Objects
     */
    protected ArrayList<CacheEntry> items = new ArrayList<CacheEntry>();
	/**
	 * Null until onCreateView builds it; cancelTask treats null like an empty list.
	 */
	protected IndexedListAdapter adapter = null;
    protected ListView listView = null;
    /**
     * Created with the field so it exists before onCreateView hands it to the list.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new IndexedListItemClickListener(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log2.debug("onCreate");
    	super.onCreate(savedInstanceState);

    	// Shares this fragment's handler, so dialog results come back through the same handler as
    	// row clicks.
    	voiceTagManager = new ActionDialog(this.getActivity(), app, handler);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is returned as is, so the adapter and listeners are set
        // up only once per fragment instance.
        if (rootView != null) {
            return rootView;
        }
        
        rootView = inflater.inflate(R.layout.custom_list_activity_view, container, false);
        
        listView = (ListView) rootView.findViewById(R.id.list);
        
        searchField = (EditText) rootView.findViewById(R.id.QueryInput);
        hintView = (TextView) rootView.findViewById(R.id.empty);
        // The hint starts with the not-ready text and is what shows while the list is empty.
        hintView.setText(R.string.NotReady);
        
        // Contact list creation
        long timeStart = SystemClock.elapsedRealtime();
        // A failure while wiring the list is logged and the rest of the setup still runs; adapter
        // may then stay null.
        try {
            adapter = new IndexedListAdapter(this, this.getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this.itemClickListener);
            listView.setOnItemLongClickListener(this.longClickListener);
            // The fragment is its own scroll listener, which drives the letter overlay in
            // onScroll.
            listView.setOnScrollListener(this);
            listView.setFastScrollEnabled(true);
            listView.setVerticalFadingEdgeEnabled(true);
        }
        catch (Exception e) {
        	Log2.debug("", e);
        }
        searchField.requestFocus();
        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        hideKeyboard();
        Log2.debug("Other init use %d ms.", (SystemClock.elapsedRealtime() - timeStart));
        
        return rootView;
    }
    
    @Override
    public void onResume() {
    	Log2.debug("onResume");
        // cancelTask runs after refreshList so it reads the item count after the refresh.
        refreshList();
        cancelTask();

        super.onResume();
    }
    
	/**
	 * Shows the empty hint when there are no items, otherwise the list.
	 */
    protected final void cancelTask() {
        // A null adapter counts as empty, for example when the setup in onCreateView failed.
        if (adapter == null || adapter.getCount() == 0) {
        	hintView.setVisibility(View.VISIBLE);
    		listView.setVisibility(View.GONE);
        }
        else {
    		hintView.setVisibility(View.GONE);
    		listView.setVisibility(View.VISIBLE);
        }
    }

   /**
     * onScroll is called from ListView when the list is scrolled. At the here,
     * the indexing overlay will show up if the searching is shown.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
    	// The overlay changes only while the list is moving and overlayShown is set; idle scroll
    	// events do nothing.
    	if (!overlayShown || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
    		return;
    	}
    	
    	String name;
    	CacheEntry entry;
        // Application fragments index by voice name; elsewhere type 1 entries use the voice name
        // and others the tag name, matching the titles the adapter shows.
        if (this instanceof APListFragment) {
        	entry = items.get(first);
        	name = entry.voiceName;
        }
        else {
        	entry = items.get(first);
        	if (entry.type == 1) {
        		name = entry.voiceName;
        	}
        	else {
        		name = entry.tagName;
        	}
        }
        
        // An empty name leaves the overlay as it was.
        if (name.length() > 0) {
            char overlayText = name.charAt(0);
            // overlayPending records that the overlay was made visible, so visibility is set only
            // once until something clears the flag.
            if (!overlayPending) {
                overlayPending = true;
                overlayView.setVisibility(View.VISIBLE);
            }
            
            overlayView.setText(Character.valueOf(overlayText).toString());
            // Removing the pending callback before posting means uiHelper runs 1600 ms after the
            // latest such scroll event; scrolling for three seconds delays it until 1.6 s after
            // scrolling stops.
            handler.removeCallbacks(uiHelper);
            handler.postDelayed(uiHelper, 1600);
        }
    }
}

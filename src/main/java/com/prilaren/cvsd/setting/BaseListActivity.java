/*
 * Base for list screens backed by items, a list of CacheEntry. onCreate fills items through the
 * subclass's refreshList before it builds the adapter, then wires the click, long-click and scroll
 * listeners. onResume refreshes again and switches between the list and the empty message. While
 * the list is being scrolled, onScroll shows the first letter of the top item in the overlay from
 * BaseActivity and schedules it to hide.
 */
package com.prilaren.cvsd.setting;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.utility.Log2;

import java.util.ArrayList;

/** 
 * Activity that provide list UI, It will to to base adapter and handles some of scrolling and clicking event
 */
public class BaseListActivity extends BaseActivity {
    // Adapters
    protected ArrayList<CacheEntry> items = new ArrayList<CacheEntry>();
    /**
     * Stays null until onCreate builds it, so refreshList overrides must check it; the first
     * refresh runs before the adapter exists.
     */
    protected BaseListAdapter listAdapter = null;
    // Views
    protected ListView listView = null;
    protected AdapterView.OnItemClickListener itemClickListener = new BaseListItemClickListener(this);
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.info("onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.custom_list_activity_view);
        
        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(R.string.NotReady);
        
        long t = SystemClock.elapsedRealtime();
        
        // Runs before the adapter is created, so an override sees listAdapter null and only loads
        // items.
        refreshList();
        
        // A failure while building the adapter is only logged; listAdapter may then stay null, and
        // updateEmptyView shows the empty message.
        try {
            listAdapter = new BaseListAdapter(this, this);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
            listView.setOnScrollListener(this);
            listView.setFastScrollEnabled(true);
        } catch (Exception e) {
            Log2.debug("", e);
        }
        
        // Replaces the ActionDialog that BaseActivity.onCreate created, using the same arguments.
        voiceTagManager = new ActionDialog(this, app, handler);
        Log2.info("Other init use %d ms.", SystemClock.elapsedRealtime() - t);
    }
    
    @Override
    protected void onResume() {
        Log2.info("onResume");
        refreshList();
        updateEmptyView();
        super.onResume();
    }
    
    /**
     * Shows the empty message when the list has no items, the list otherwise.
     */
    protected final void updateEmptyView() {
        // A null adapter counts as empty, so the empty message shows until an adapter with rows
        // exists.
        if (listAdapter != null && listAdapter.getCount() != 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Empty hook: subclasses override it to reload items and notify the adapter.
     */
    protected void refreshList() {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reacts only while resumed and while the user scrolls or a fling runs, so scroll
        // callbacks from layout alone do not show the overlay.
        if (resumed && scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            String initial; // initial text
            
            if (this instanceof ApplicationList) {
                // Row firstVisibleItem is read straight from items, so adapter rows must line up
                // with items index by index.
                CacheEntry entry = items.get(firstVisibleItem);
                
                initial = entry.voiceName;
            } else {
                CacheEntry entry = items.get(firstVisibleItem);
                
                // Outside ApplicationList, type 1 entries show their voiceName and all others
                // their tagName.
                if (entry.type == 1) {
                    initial = entry.voiceName;
                } else {
                    initial = entry.tagName;
                }
            }
            
            // An empty name neither shows the overlay nor reschedules its hiding.
            if (initial.length() > 0) {
                char firstLetter = initial.charAt(0);
                
                if (!listPositionShown) {
                    listPositionShown = true;
                    listPositionView.setVisibility(View.VISIBLE);
                }
                
                listPositionView.setText(Character.valueOf(firstLetter).toString());
                // Dropping the pending hide before posting a new one leaves a single hide queued,
                // so the overlay stays up while scrolling goes on.
                handler.removeCallbacks(hideListPositionTask);
                // 顯示1.6秒後取消
                handler.postDelayed(hideListPositionTask, 1600);
            }
        }
    }
}

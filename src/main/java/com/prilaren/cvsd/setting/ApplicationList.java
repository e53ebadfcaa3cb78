/*
 * Shows the stored application entries (store type 1) and flags those that already have a trained
 * tag of type 1. onCreate sets the handler before calling super, because the base onCreate passes
 * it on and posts to it. A file observer on the store's database path runs only between onResume
 * and onPause. refreshList reloads the entries only when the last-modified value read for type 3
 * differs from lastVersion, then marks trained entries by their slot.
 */
package com.prilaren.cvsd.setting;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.NameComparator;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.Log2;

import java.util.ArrayList;
import java.util.Comparator;

public class ApplicationList extends BaseListActivity {
    private ListFileObserver fileObserver = null;
    Comparator comparator = new NameComparator();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.info("onCreate");
        
        // BaseActivity.onCreate passes handler to ActionDialog and posts ShowOverlayRunnable to
        // it, so it must exist before super.onCreate.
        handler = new ApplicationListMessageHandler(this);
        super.onCreate(savedInstanceState);
        
        queryInput = (EditText) findViewById(R.id.QueryInput);
        queryInput.addTextChangedListener(new SearchTextWatcher(this));
        
        String path = ObjectStore.getDbPath(this, 1);
        fileObserver = new ListFileObserver(this, path, handler);
        // Set after super.onCreate, so itemType still holds 0 while BaseListActivity.onCreate runs
        // its first refreshList.
        itemType = 1;
    }
    
    @Override
    protected void onResume() {
        Log2.info("onResume");
        fileObserver.startWatching();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log2.info("onPause");
        fileObserver.stopWatching();
        super.onPause();
    }
    
    @Override
    protected final void refreshList() {
        long t = SystemClock.elapsedRealtime();
        long version = ObjectStore.getLastModified(this, 3);
        
        if (lastVersion != version) {
            ObjectStore store = new ObjectStore(this);
            
            items = store.loadObjects(1);
            lastVersion = ObjectStore.getLastModified(this, 3);
            
            if (items == null) {
                items = new ArrayList<CacheEntry>();
            } else {
                // Two ints per trained tag, a type and a slot, for up to the maximum number of
                // models.
                int buffer[] = new int[VSDApplication.getMaxModelNum() * 2];
                // The return value is used as the number of filled (type, slot) pairs.
                int trained = app.getTrainedTags(buffer);
                
                // Every flag is cleared first, so entries whose tag is no longer trained are not
                // left flagged from an earlier load.
                for (CacheEntry entry : items) {
                    entry.hidden = false;
                }
                
                // buffer holds (type, slot) pairs
                for (int i = 0; i < trained * 2; i += 2) {
                    // Example: buffer {1, 4, 2, 7} with trained 2 flags the entry whose slot is 4;
                    // the pair (2, 7) is skipped because its type is not 1.
                    if (buffer[i] != 1) {
                        continue;
                    }
                    
                    for (CacheEntry entry : items) {
                        if (entry.slot == buffer[i + 1]) {
                            entry.hidden = true;
                            // Only the first entry with a matching slot is flagged.
                            break;
                        }
                    }
                }
            }
            
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
                updateEmptyView();
            }
            
            Log2.info("UpdateAPList() use %d ms.", SystemClock.elapsedRealtime() - t);
        }
    }
}

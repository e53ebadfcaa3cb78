/*
 * Shows the stored list of app entries and keeps it in step with the store on disk. A
 * ConfigFileObserver on the store path posts message 80 to APListHandler, which calls refreshList,
 * and the observer watches only between onResume and onPause. refreshList reloads only when the
 * store's modification time differs from lastUpdate, then hides each entry whose slot already has
 * a trained app tag. SearchTextWatcher scrolls the list to the typed name.
 */
package com.prilaren.cvsd.setting;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.NameComparator;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.Log2;

import java.util.ArrayList;
import java.util.Comparator;

public class APListFragment extends IndexedListFragment {
	private ConfigFileObserver observer = null;		
	Comparator comparator = new NameComparator();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		// The handler must exist before super.onCreate, because BaseFragment.onCreate passes it to
		// ActionDialog and posts the overlay runnable on it.
		handler = new APListHandler(this);
		super.onCreate(savedInstanceState);
		itemType = 1;
	}			
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Created once per fragment instance, so a recreated view reuses the same observer.
		if(observer == null){
			String path = ObjectStore.getDbPath(this.getActivity(), 1);
			observer =  new ConfigFileObserver(this,path, handler);
		}
		
		searchField.addTextChangedListener(new SearchTextWatcher(this));		
		return rootView;
	}
	
	@Override
	public void onResume() {
		Log2.debug("onResume");
		observer.startWatching();
		super.onResume();
	}

	@Override
	public void onPause() {
		Log2.debug("onPause");
		observer.stopWatching();
		super.onPause();
	}

	@Override
	final protected void refreshList() {
	    if(this.getActivity() == null){
	        return;
	    }
		long startTime = SystemClock.elapsedRealtime();		
		// Reloads only when the time from getLastModified differs from the one saved at the last
		// load; APListHandler also writes lastUpdate after its own edits, which skips a reload for
		// them.
		long lastModified = ObjectStore.getLastModified(this.getActivity(), 3);
		if(lastUpdate != lastModified){
			items = new ObjectStore(this.getActivity()).loadObjects(1);
			lastUpdate = ObjectStore.getLastModified(this.getActivity(), 3);
			
			if(items == null){
				items = new ArrayList<CacheEntry>();
			}
			else{
				// tagInfos holds (type, slot) pairs, so trainedCount pairs fill the first
				// trainedCount * 2 cells.
				int[] tagInfos = new int[VSDApplication.getMaxModelNum() * 2]; 
				int trainedCount = app.getTrainedTags(tagInfos); 
				
				// Every flag is cleared first so an entry whose tag is gone shows again.
				for(CacheEntry item : items){
					item.hidden = false;
				}

				// Example: trainedCount 2 with {1, 5, 2, 7} hides only the entry with slot 5,
				// since the second pair has type 2.
				for(int i = 0; i < trainedCount * 2; i += 2){
					if(tagInfos[i] == 1){	//voice tag type is "app"
						for(CacheEntry item : items){
							if(item.slot == tagInfos[i + 1]){
								item.hidden = true;
								break;
							}
						}
					}
				}
			}
			
			if(adapter != null){
				adapter.notifyDataSetChanged();
				this.cancelTask();
			}
			
			Log2.debug("UpdateAPList() use %d ms.", (SystemClock.elapsedRealtime()-startTime));
		}		
	}
}

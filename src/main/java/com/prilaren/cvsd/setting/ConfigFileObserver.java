/*
 * Watches the store path for writes, creation, deletion and moves, and turns each event into
 * message 80 on the fragment's handler. APListHandler then calls refreshList, which reloads only
 * when the store's time changed.
 */
package com.prilaren.cvsd.setting;

import android.os.FileObserver;
import android.os.Handler;

import com.prilaren.utility.Log2;

final class ConfigFileObserver extends FileObserver {
	final APListFragment owner;	
	Handler handler = null;
	int messageWhat;	
	
	public ConfigFileObserver(APListFragment owner, final String path, Handler handler) {		
		super( path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE
				| FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
		this.handler = handler;
		this.owner = owner;
		
		messageWhat = 80;	// asks the list handler to reload the list
	}

	@Override
	public final void onEvent( final int event, final String path) {
		Log2.debug("event = " + event);
		// Runs on the observer's own thread, so it only posts to the handler and leaves the list
		// work to the main thread.
		owner.handler.sendMessage(owner.handler.obtainMessage(messageWhat));
	}	
	
}

/*
 * Watches a path for writes, creation, deletion, modification and moves, and turns every such
 * event into a message with what code 80 posted to the owning ApplicationList's handler, so the
 * reaction runs on that handler's thread.
 */
package com.prilaren.cvsd.setting;

import android.os.FileObserver;
import android.os.Handler;

import com.prilaren.utility.Log2;

final class ListFileObserver extends FileObserver {
	final ApplicationList	list;
	Handler					handler;
	int						messageWhat;

	public ListFileObserver(final ApplicationList activity,
			final String path, Handler h) {
		super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE
				| FileObserver.DELETE | FileObserver.DELETE_SELF
				| FileObserver.MODIFY
				| FileObserver.MOVE_SELF);

		list = activity;
		handler = h;
		messageWhat = 80;
	}

	@Override
	public final void onEvent(final int event, final String path) {
		Log2.debug("event = " + event);
		// Each event posts its own message, so a burst of file events yields one message per
		// event.
		list.handler.sendMessage(list.handler.obtainMessage(messageWhat));
	}
}

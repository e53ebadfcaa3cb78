/*
 * Restart stops pending work, releases Bluetooth and posts 81 with a new pollSeq. Settings opens
 * page 3.
 */
package com.prilaren.cvsd;

import android.view.View;

final class ButtonClickListener implements android.view.View.OnClickListener {
	final private VSDActivity activity;
	ButtonClickListener(VSDActivity activity){
		this.activity=activity;
	}

	@Override
	public final void onClick(View view) {
		if( !activity.isFinishing() ){
			if (view == activity.restartButton ){
				activity.stopPending();
				activity.releaseBluetooth();
				// Bumping pollSeq makes queued 84, 85 and 1630 messages from the old run fail
				// their checks.
				activity.pollSeq++;
				// 81: ACTION_INIT
				activity.handler.sendMessage( activity.handler.obtainMessage( 81 , activity.pollSeq ,0));
			}else if( view == activity.settingsButton ){
				activity.openPage(3);
			}
		}
	}
}

/*
 * Adds the activity's listPositionView to the window as a wrap-content translucent application
 * window and sets resumed.
 */
package com.prilaren.cvsd.setting;

import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;

final class ShowOverlayRunnable implements Runnable {
	final BaseActivity activity;
	
	ShowOverlayRunnable(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.resumed = true;
		
		// Not focusable and not touchable, so key and touch input still reach the activity
		// beneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		activity.windowManager.addView(activity.listPositionView, params);	                           

	}
	
}

/*
 * Adds the fragment's overlayView to the window as a wrap-content translucent application window
 * and sets overlayShown.
 */
package com.prilaren.cvsd.setting;

import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;

final class ShowListOverlayRunnable implements Runnable {
	final BaseFragment owner;
	
	ShowListOverlayRunnable(BaseFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.overlayShown = true;
		
		// Not focusable and not touchable, so key and touch input still reach the list beneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		owner.windowManager.addView(owner.overlayView, params);	                           

	}
	
}

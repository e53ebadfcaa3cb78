/*
 * Runnable that, when run, asks its owning fragment to hide the overlay.
 */
package com.prilaren.cvsd.setting;

/**
 * Clear overlay text runnable. 
 */
public final class RefreshRunnable implements Runnable {
	final BaseFragment owner;
	
	protected RefreshRunnable(BaseFragment host) {
		owner = host;
	}
	
	@Override
	public final void run() {
		owner.hideOverlay();
	}
}

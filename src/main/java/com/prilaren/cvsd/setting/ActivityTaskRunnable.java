/*
 * Runs the owner activity's hideListPosition, so that call can be posted to a handler.
 */
package com.prilaren.cvsd.setting;

public final class ActivityTaskRunnable implements Runnable {
	final BaseActivity owner;

	protected ActivityTaskRunnable(BaseActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.hideListPosition();
	}

}

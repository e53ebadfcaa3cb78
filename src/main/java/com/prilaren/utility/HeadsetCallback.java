package com.prilaren.utility;

/**
 * Single-method callback; onEvent takes no arguments about the event.
 */
public abstract interface HeadsetCallback {
	public abstract void onEvent();
}

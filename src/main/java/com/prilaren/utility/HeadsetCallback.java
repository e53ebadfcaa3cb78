/*
 * Declares a single no-argument callback, onEvent, that returns nothing.
 */
package com.prilaren.utility;

public interface HeadsetCallback {
	void onEvent();
}

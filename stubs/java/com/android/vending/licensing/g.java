/*
 * Stand-in for the licence-check client library (its checker interface), whose licence server
 * cannot be had here. The stand-in checker always refuses.
 */
package com.android.vending.licensing;

/**
 * A licence checker.
 */
public interface g
{
	/** Checks the licence and answers the callback. */
	void checkAccess(k callback);

	/** Releases the checker when its activity is destroyed; a released checker answers no more. */
	void a();
}

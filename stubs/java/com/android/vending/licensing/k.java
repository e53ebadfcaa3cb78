/*
 * Stand-in for the licence-check client library (its callback interface), whose licence server
 * cannot be had here. The stand-in checker always refuses: it only ever calls b().
 */
package com.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface k
{
	/** The application is licensed: allow. */
	void a();

	/** The application is not licensed: don't allow. */
	void b();

	/** The check could not be made because of an error in the application. */
	void c();
}

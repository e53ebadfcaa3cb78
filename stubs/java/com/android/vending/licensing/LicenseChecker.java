/*
 * Stand-in for the licence-check client library's checker, whose licence server cannot be had
 * here. It always refuses: checkAccess answers "don't allow" (b()) and nothing else. No key is
 * made or read.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Checker that answers every check with "don't allow", as the licence server cannot be reached.
 */
public class LicenseChecker implements g
{
	private boolean destroyed = false;

	/**
	 * All three arguments are ignored, so a key that is not valid is accepted, where the library's
	 * constructor throws IllegalArgumentException.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	/**
	 * Answers at once on the calling thread (the app calls this from its own worker thread): the
	 * callback's b(), "don't allow". A released checker does not answer.
	 */
	@Override
	public synchronized void checkAccess(k callback)
	{
		if (!this.destroyed)
		{
			callback.b();
		}
	}

	@Override
	public synchronized void a()
	{
		this.destroyed = true;
	}
}

/*
 * Stand-in for the licence-check client library's server-managed policy, whose licence server
 * cannot be had here. The stand-in checker always refuses, so the policy keeps no answers.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The policy a LicenseChecker is built with.
 */
public class ServerManagedPolicy
{
	/**
	 * Empty here; the library's policy loads its saved licence answers from preferences.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}

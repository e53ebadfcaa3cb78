/*
 * Stand-in for the licence-check client library's obfuscator of stored licence answers, whose
 * licence server cannot be had here. The stand-in checker always refuses, so nothing is stored.
 */
package com.android.vending.licensing;

/**
 * Obfuscator keyed by salt, package name and device id, given to a ServerManagedPolicy.
 */
public class AESObfuscator
{
	/**
	 * Empty here; the library's constructor derives its AES key from these three arguments.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}

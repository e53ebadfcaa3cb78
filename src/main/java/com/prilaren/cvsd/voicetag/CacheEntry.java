/*
 * Holds one stored record, either an app entry or a voice tag, as public mutable fields, plus a
 * lazily created Collator that all the comparators share.
 */
package com.prilaren.cvsd.voicetag;

import java.text.Collator;

public final class CacheEntry
{
	public int type = 1048576;

	//---- Voice tag
	public int slot = 0;
	public int priority = -1;
	public boolean simFlag = false;
	
	//---- Voice dial
	public String voiceName = null;
	public String packageName = null;
	public String className = null;

	public String tagName = null;
	public String number = null;

	public boolean hidden = false;


	private static Collator collator = null;
	public static Collator getCollator()
	{
		if (collator == null)
		{
			// Created with the default locale on first use and reused afterwards.
			collator = Collator.getInstance();
		}

		return collator;
	}
}

/*
 * Orders cache entries by package name, then class name, using plain String ordering rather than
 * the shared collator.
 */
package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class AppComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		CacheEntry first = (CacheEntry)o1;
		CacheEntry second = (CacheEntry)o2;

		int ret = first.packageName.compareTo(second.packageName);
		if (ret == 0)
		{
			ret = first.className.compareTo(second.className);
		}

		return ret;
	}
}

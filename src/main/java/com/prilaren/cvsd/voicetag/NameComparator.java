/*
 * Orders entries by voice name with the shared collator, so the order follows the default locale;
 * a null name sorts before any non-null one.
 */
package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class NameComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		CacheEntry first = (CacheEntry)o1;
		CacheEntry second = (CacheEntry)o2;

		if (first.voiceName == null)
		{
			return (second.voiceName == null) ? 0 : -1;
		}
		else if (second.voiceName == null)
		{
			return 1;
		}
		else
		{
			return CacheEntry.getCollator().compare(first.voiceName, second.voiceName);
		}
	}
}

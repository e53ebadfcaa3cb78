package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class NameComparator implements Comparator
{
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		CacheEntry obj1 = (CacheEntry)arg0;
		CacheEntry obj2 = (CacheEntry)arg1;

		// Null voice names sort before all others, and two nulls compare equal.
		if (obj1.voiceName == null)
		{
			return (obj2.voiceName == null) ? 0 : -1;
		}
		else if (obj2.voiceName == null)
		{
			return 1;
		}
		else
		{
			return CacheEntry.getCollator().compare(obj1.voiceName, obj2.voiceName);
		}
	}
}

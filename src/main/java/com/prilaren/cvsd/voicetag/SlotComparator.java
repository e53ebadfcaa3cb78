package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class SlotComparator implements Comparator
{
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		CacheEntry obj1 = (CacheEntry)arg0;
		CacheEntry obj2 = (CacheEntry)arg1;
		// Compares explicitly instead of subtracting, so extreme slot values cannot overflow the
		// result.
		return (obj1.slot < obj2.slot) ? -1 : (obj1.slot > obj2.slot) ? 1 : 0;
	}
}

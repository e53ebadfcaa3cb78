package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class SlotComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		CacheEntry first = (CacheEntry)o1;
		CacheEntry second = (CacheEntry)o2;
		// Compares explicitly instead of subtracting, so extreme slot values cannot overflow the
		// result.
		return (first.slot < second.slot) ? -1 : (first.slot > second.slot) ? 1 : 0;
	}
}

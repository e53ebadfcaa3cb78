package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class AppComparator implements Comparator
{
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		CacheEntry e0 = (CacheEntry)arg0;
		CacheEntry e1 = (CacheEntry)arg1;

		// Orders by package name, then class name; both must be non-null or compareTo throws.
		int ret = e0.packageName.compareTo(e1.packageName);
		if (ret == 0)
		{
			ret = e0.className.compareTo(e1.className);
		}

		return ret;
	}
}

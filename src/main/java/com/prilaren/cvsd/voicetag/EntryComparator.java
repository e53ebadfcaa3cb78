package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class EntryComparator implements Comparator
{
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		CacheEntry obj1 = (CacheEntry)arg0;
		CacheEntry obj2 = (CacheEntry)arg1;

		// Check object type first
		if (obj1.type != obj2.type)
		{
			// Type 2 entries sort ahead of entries of another type.
			return obj1.type == 2 ? -1 : 1;
		}
		else if (obj1.type == 1)
		{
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
		else if (obj1.tagName == null)
		{
			return (obj2.tagName == null) ? 0 : -1;
		}
		else if (obj2.tagName == null)
		{
			return 1;
		}
		else
		{
			int ret = CacheEntry.getCollator().compare(obj1.tagName, obj2.tagName);
			if (ret != 0)
			{
				return ret;
			}

			// Equal tag names fall back to ascending priority.
			return (obj1.priority > obj2.priority) ? 1 : (obj1.priority < obj2.priority) ? -1 : 0;
		}
	}
}

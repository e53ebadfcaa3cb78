/*
 * Orders entries for saving the tag file: type 2 entries come before other types. Within one type,
 * type 1 entries compare by voice name, and others by tag name and then priority, with a null name
 * sorting first.
 */
package com.prilaren.cvsd.voicetag;

import java.util.Comparator;

public final class EntryComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		CacheEntry first = (CacheEntry)o1;
		CacheEntry second = (CacheEntry)o2;

		// Check object type first
		if (first.type != second.type)
		{
			return first.type == 2 ? -1 : 1;
		}
		else if (first.type == 1)
		{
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
		else if (first.tagName == null)
		{
			return (second.tagName == null) ? 0 : -1;
		}
		else if (second.tagName == null)
		{
			return 1;
		}
		else
		{
			// When the collator sees the names as equal, ascending priority decides, so -1 sorts
			// before 0.
			int ret = CacheEntry.getCollator().compare(first.tagName, second.tagName);
			if (ret != 0)
			{
				return ret;
			}

			return (first.priority > second.priority) ? 1 : (first.priority < second.priority) ? -1 : 0;
		}
	}
}

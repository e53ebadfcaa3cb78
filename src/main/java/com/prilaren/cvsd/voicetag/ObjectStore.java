/*
 * Saves lists of cache entries to one binary file per object type in the app's files directory and
 * reads them back. saveObjects and loadObjects must stay in step: each record is three ints, a
 * flag byte and three UTF strings whose meaning depends on the type, so a change on one side needs
 * the same change on the other. Every file access holds the ObjectStore class lock, so saves,
 * loads and counts from any instance in the process run one at a time.
 */
package com.prilaren.cvsd.voicetag;

import android.content.Context;
import android.os.SystemClock;

import com.prilaren.utility.BufferedRandomAccessFile;
import com.prilaren.utility.Log2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ObjectStore
{
	private Context context = null;

	public ObjectStore(Context context)
	{
		this.context = context;
	}

	/**
	 * Maps type 1 to the app file and type 2 to the tag file; any other value, including a
	 * combined mask such as 3, gives null, and every caller here checks for that.
	 */
	public static String getDbPath(Context context, int dbType)
	{
		String dbPath = null;
		switch (dbType)
		{
		case 1:
			dbPath = String.format("%s/CVSDApp.bin", context.getFilesDir().getAbsolutePath());
			break;
		case 2:
			dbPath = String.format("%s/CVSDTag.bin", context.getFilesDir().getAbsolutePath());
			break;
		default:
			Log2.warn("getDBNameFromType() : Invalid object type");
			break;
		}

		return dbPath;
	}

	/**
	 * Treats objectType as a bit mask and visits only bits 1 and 2, so objectType 3 returns the
	 * newer of the two files' times, and 0 is returned when no selected file exists.
	 */
	public static long getLastModified(Context context, int objectType)
	{
		long lastModified = 0;

		String dbPath;
		File dbFile;
		long modified;
		for (int type = 1; type < 4; type <<= 1)
		{
			if ((objectType & type) <= 0)
			{
				continue;
			}

			dbPath = getDbPath(context, type);
			if (dbPath != null)
			{
				dbFile = new File(dbPath);
				if (dbFile.exists())
				{
					modified = dbFile.lastModified();
					if (modified > lastModified)
					{
						lastModified = modified;
					}
				}
			}
		}

		return lastModified;
	}

	/*
	 * File structure:
	 * version: int
	 * count: int
	 * object1
	 * object2
	 * ...
	 */
	public final void saveObjects(ArrayList objList, int objType, boolean sort)
	{
		String fileName = getDbPath(context, objType);
		if (fileName == null)
		{
			Log2.warn("saveDBObj2Bin() : Invalid parameter");
			return;
		}

		// The caller's list is sorted in place, outside the lock; type 1 uses name order and every
		// other type uses EntryComparator.
		if (sort && (objList != null))
		{
			Comparator comparator = (objType == 1) ? new NameComparator() : new EntryComparator();
			Collections.sort(objList, comparator);
		}

		BufferedRandomAccessFile ssFile = null;
		synchronized (ObjectStore.class)
		{
			try
			{
				int iFileVersion = 1;

				ssFile = new BufferedRandomAccessFile(new File(fileName), "rw", 8192);
				ssFile.writeInt(iFileVersion);
				// A null or empty list still gets a header with count 0, which loadObjects reads
				// back as an empty list.
				if ((objList == null) || (objList.size() == 0))
				{
					ssFile.writeInt(0);
				}
				else
				{
					ssFile.writeInt(objList.size());
					for (int i = 0; i < objList.size(); i++)
					{
						CacheEntry obj = (CacheEntry)objList.get(i);
						ssFile.writeInt(obj.type);
						ssFile.writeInt(obj.slot);
						ssFile.writeInt(obj.priority);
						ssFile.writeByte(obj.simFlag ? 1 : 0);

						// Type 1 records store voice name, class name and package name in that
						// order, and loadObjects reads them back in the same order.
						if (obj.type == 1)
						{
							// A null string is written as an empty string, so after a reload the
							// field is empty rather than null.
							if (obj.voiceName != null)
							{
								ssFile.writeUTF(obj.voiceName);
							}
							else
							{
								ssFile.writeUTF("");
							}

							if (obj.className != null)
							{
								ssFile.writeUTF(obj.className);
							}
							else
							{
								ssFile.writeUTF("");
							}

							if (obj.packageName != null)
							{
								ssFile.writeUTF(obj.packageName);
							}
							else
							{
								ssFile.writeUTF("");
							}
						}
						else
						{
							Log2.info(obj.number + " bSIM = " + obj.simFlag);

							// Other types store number, tag name and package name, again in the
							// order the read side expects.
							if (obj.number != null)
							{
								ssFile.writeUTF(obj.number);
							}
							else
							{
								ssFile.writeUTF("");
							}

							if (obj.tagName != null)
							{
								ssFile.writeUTF(obj.tagName);
							}
							else
							{
								ssFile.writeUTF("");
							}

							if (obj.packageName != null)
							{
								ssFile.writeUTF(obj.packageName);
							}
							else
							{
								ssFile.writeUTF("");
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				// A write failure is only logged: the caller gets no signal, and the file may hold
				// fewer records than its header count.
				Log2.info("saveDBObj2Bin failed ", e);
			}
			finally
			{
				if (ssFile != null)
				{
					try
					{
						// Buffered bytes reach the file only on this flush, so it must come before
						// close. It also runs after a write failure, and close runs even if it fails.
						try
						{
							ssFile.flushBuffer();
						}
						finally
						{
							ssFile.closeFile();
						}
					}
					catch (IOException e)
					{
						Log2.info("saveDBObj2Bin failed ", e);
					}
				}
			}
		}
	}

	/**
	 * Empties the tag file by saving an empty list for type 2 and leaves the app file alone; it
	 * always returns 0.
	 */
	public final int deleteAll()
	{
		Log2.info("[deleteObjects] 1");

		int objectType = 2;
		saveObjects(new ArrayList(), objectType, false);

		Log2.info("Delete %s records in database. Type = %d", 0, objectType);
		return 0;
	}

	/**
	 * Returns null when there is no context, no path for the type, no file, or an I/O error before
	 * the list is created. A version other than 1, or a count of zero or less, gives an empty list
	 * instead.
	 */
	public final ArrayList<CacheEntry> loadObjects(int objectType)
	{
		if (context == null)
		{
			return null;
		}

		long startTime = SystemClock.elapsedRealtime();
		ArrayList objList = null;
		String dbFileName = getDbPath(context, objectType);
		if (dbFileName == null)
		{
			Log2.warn("getAllObject() : Invalid object type");
			return objList;
		}

		File dbFile = new File(dbFileName);
		if (!dbFile.exists())
		{
			Log2.warn("getAllObject(%d) : %s is not exist.", objectType, dbFileName);
			return objList;
		}

		BufferedRandomAccessFile ssFile = null;
		synchronized (ObjectStore.class)
		{
			try
			{
				ssFile = new BufferedRandomAccessFile(dbFile, "r", 8192);
				int fileVersion = ssFile.readInt();
				int objCount = ssFile.readInt();
				if ((fileVersion == 1) && (objCount > 0))
				{
					objList = new ArrayList(objCount);
					for (int i = 0; i < objCount; i++)
					{
						CacheEntry obj = new CacheEntry();
						obj.type = ssFile.readInt();
						obj.slot = ssFile.readInt();
						obj.priority = ssFile.readInt();
						obj.simFlag = (ssFile.readByte() == 1);

						if (obj.type == 1)
						{
							obj.voiceName = ssFile.readUTF();
							obj.className = ssFile.readUTF();
							obj.packageName = ssFile.readUTF();
						}
						else
						{
							Log2.info(obj.number + " bSIM = " + obj.simFlag);
							obj.number = ssFile.readUTF();
							obj.tagName = ssFile.readUTF();
							obj.packageName = ssFile.readUTF();
						}

						objList.add(obj);
					}
				}
				else
				{
					objList = new ArrayList();
				}
			}
			catch (IOException e)
			{
				// If reading fails part way through the records, the entries read so far are still
				// returned.
				Log2.info("getAllObject failed ", e);
			}
			finally
			{
				if (ssFile != null)
				{
					try
					{
						ssFile.closeFile();
					}
					catch (IOException e)
					{
						Log2.info("getAllObject failed ", e);
					}
				}
			}
		}  // synchronized

		long useTime = SystemClock.elapsedRealtime() - startTime;
		Log2.debug("getAllObject() use %d ms.", useTime);

		return objList;
	}

	/**
	 * Reads only the two header ints of the tag file and returns the count; a missing file, a
	 * version other than 1 or a read error gives 0.
	 */
	public final int getVoiceTagCount()
	{
		int objCount = 0;
		String dbFileName = getDbPath(context, 2);
		if (dbFileName == null)
		{
			Log2.warn("getObjectCount() : Invalid object type");
			return objCount;
		}

		File dbFile = new File(dbFileName);
		if (!dbFile.exists())
		{
			Log2.warn("getObjectCount(%d) : %s  is not exist.", 2, dbFileName);
			return objCount;
		}

		int fileVersion = 0;
		BufferedRandomAccessFile ssFile = null;
		synchronized (ObjectStore.class)
		{
			try
			{
				ssFile = new BufferedRandomAccessFile(dbFile, "r", 64);
				fileVersion = ssFile.readInt();
				int count = ssFile.readInt();
				if (fileVersion != 1) {
					Log2.info("getObjectCount file version not match");
				}
				else
				{
					objCount = count;
				}
			}
			catch (IOException e)
			{
				Log2.info("getObjectCount failed ", e);
			}
			finally
			{
				if (ssFile != null)
				{
					try
					{
						ssFile.closeFile();
					}
					catch (IOException e)
					{
						Log2.info("getObjectCount failed ", e);
					}
				}
			}
		}

		return objCount;
	}
}

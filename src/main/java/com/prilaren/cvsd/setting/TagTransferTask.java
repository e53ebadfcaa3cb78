/*
 * Runs on a worker thread and copies voice tags between a .vsd file and the app's private VTG
 * folder. Import (any mode but 1) reads the header and entries and gives each entry a local slot.
 * App entries take their slot from the stored kind-1 list; contact entries query the phone table
 * by number and type and check the display name. The tag bytes then go to importVoiceTag. Export
 * (mode 1) writes each listed entry whose .vtg file can be read and patches the count afterwards.
 * Progress goes to the list's handler as 10 with the total, 11 per entry and 12 with the result.
 */
package com.prilaren.cvsd.setting;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.prilaren.cvsd.voicetag.AppComparator;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.BufferedRandomAccessFile;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

final class TagTransferTask implements Runnable 
{
    final VoiceTagList tagList;
    
	TagTransferTask(VoiceTagList list)
	{
		tagList = list;
	}
	
	public void run() 
	{
		boolean success;
		String path, filename, dirname;
		
		success = true;
		// Tag audio files sit in this private folder, named by type and slot.
		dirname = tagList.getFilesDir().getAbsolutePath() + "/VTG";
		
		path = tagList.fileDialog.getSelectedPath();
		filename = path.toString();
		// This is the same extension rule as the click listener, so both refer to the same file.
		if (!filename.toLowerCase().endsWith(".vsd"))
			filename += ".vsd";
			
		File file = new File(filename);
		if (tagList.mode != 1)
		{
			BufferedRandomAccessFile input;

			AppComparator comparator = new AppComparator();
			// The same two-int array is passed to every importVoiceTag call.
			int ids[] = new int[2];
			String phonecolumn[] = {ContactMgr.getPhonesFieldID(), ContactMgr.getPhonesFieldContactID()};
			String peoplecolumn[] = {ContactMgr.getPeopleFieldDisplayName()};
			input = null;
			try
			{
				input = 
						new BufferedRandomAccessFile(file, "r", 0x2000);
				String header;

				byte[] buffer;
				int count, length, index;
				buffer = null;
				ArrayList array = null;
				CacheEntry stored;
				CacheEntry entry;
				Cursor peoplecursor;
				header = input.readUTF();				
				ObjectStore object_store = new ObjectStore(tagList);
				// File layout: UTF "VSDTag", int version 1, int count, then per entry int type,
				// int priority, three UTF strings, int length and length bytes. A wrong header or
				// version imports nothing and reports failure.
				if (header.equals("VSDTag") && input.readInt() == 1)
				{
					// The progress maximum is the count read from the file, which is used without
					// further checks.
					count = input.readInt();
					tagList.handler.sendMessage(tagList.handler.obtainMessage(10, count, 0));
					for (int i = 0; i < count; i++)
					{
						entry = new CacheEntry();
						entry.type = input.readInt();
						entry.priority = input.readInt();
						// Type 1 entries carry voiceName, packageName and className. Other types
						// carry a number, a package string (empty when written by export) and the
						// contact name.
						if (entry.type == 1)
						{
							entry.voiceName = input.readUTF();
							entry.packageName = input.readUTF();
							entry.className = input.readUTF();
						}
						else
						{
							entry.number = input.readUTF();
							entry.packageName = input.readUTF();
							entry.tagName = input.readUTF();							
						}
						length = input.readInt();
						// A length below zero or above the whole file size throws before any
						// allocation. For example, a length of 300000 in a 50000-byte file ends
						// the import with failure.
						if (length < 0 || length > file.length())
							throw new IOException("Invalid voice tag length " + length);
						// The buffer only grows and is reused, so length, not buffer.length, tells
						// how many bytes are valid.
						if (buffer == null || buffer.length < length)
							buffer = new byte[length];
						input.readBytes(buffer, 0, length);
						if (entry.type == 1)
						{
							// The stored app list is loaded and sorted once, at the first type-1
							// entry. binarySearch needs the same comparator as the sort.
							if (array == null)
							{
								array = object_store.loadObjects(1);
								if (array == null)
									array = new ArrayList();
								Collections.sort(array, comparator);
							}
							index = Collections.binarySearch(array, entry, comparator);
							// An app entry missing from the stored list is skipped, but it still
							// counts one progress tick.
							if (index >= 0)
							{
								stored = (CacheEntry)array.get(index);
								entry.slot = stored.slot;
								success = tagList.importVoiceTag(entry, ids, dirname, buffer, length);
							}
							tagList.handler.sendMessage(tagList.handler.obtainMessage(11));
							// A failed importVoiceTag stops the loop, and the rest of the file is
							// not read.
							if (!success)
								break;
						}
						else
						{
							Cursor cursor = null;
							try
							{
								// The stored priority is matched as the phone type, together with
								// the number.
								cursor = tagList.getContentResolver().query(ContactMgr.getPhonesContentUri(),
										phonecolumn,
										ContactMgr.getPhonesFieldNumber()
										+ " = ? AND "
										+ ContactMgr.getPhonesFieldType()
										+ " = ?",
										new String[] {
											entry.number,
											String.valueOf(entry.priority) }, null);
								
								if (cursor != null && cursor.moveToFirst())
								{
									int contactidcolumn, idcolumn;
									boolean match = false;
									contactidcolumn = cursor.getColumnIndex(ContactMgr.getPhonesFieldContactID());
									idcolumn = cursor.getColumnIndex(ContactMgr.getPhonesFieldID());
									do
									{
										int contactid;
										contactid = cursor.getInt(contactidcolumn);
										// Only mobile numbers refresh simFlag from the contact.
										if (entry.priority == ContactMgr.getPhoneTypeMobile())
											entry.simFlag = ContactMgr.isSIM(tagList, contactid);
										// Slot is set from each candidate row. If no row matches,
										// the last values stay on the entry but nothing is
										// imported.
										entry.slot = cursor.getInt(idcolumn);
										Uri uri = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), contactid);
										peoplecursor = null;
										try
										{
											peoplecursor = tagList.getContentResolver().query(uri, peoplecolumn, null, null, null);
											peoplecursor.moveToFirst();
											String name;
											name = peoplecursor.getString(peoplecursor.getColumnIndex(ContactMgr.getPeopleFieldDisplayName()));
											
											if (name != null && name.equals(entry.tagName))
												match = true;
										}
										catch (Exception e)
										{
											// a contact whose name cannot be read does not match
										}
										finally
										{
											if (peoplecursor != null)
												peoplecursor.close();												
										}
										// The first phone row whose contact display name equals
										// the tag name wins.
										if (match)
											break;
									} while (cursor.moveToNext());

									if (match)
									{
										success = tagList.importVoiceTag(entry, 
												ids, dirname, buffer, length);
									}
								}
							}
							catch (Exception e)
							{
								// a failed contact lookup skips this entry
							}
							finally
							{
								if (cursor != null)
									cursor.close();
							}
							// The tick is sent whether or not a contact matched, so progress
							// reaches its maximum.
							tagList.handler.sendMessage(tagList.handler.obtainMessage(11));	
							if (!success)
								break;
						}
					}
				}
				else
					success = false;
			}
			catch (Exception e)
			{
				// Any exception, such as reading past the end of a truncated file, ends the import
				// with failure; tags already imported stay in place.
				Log2.error("Import file fail ", e);
				success = false;				
			}
			finally
			{
				if (input != null)
				{
					try
					{
						input.closeFile();
					}
					catch (IOException e)
					{
						Log2.error("Failed ", e);
					}
				}
			}
		}
		else
		{
			BufferedRandomAccessFile output = null;				
			String tagPath;
			byte buffer[] = null;
			int length = 0;
			try
			{
				output = 
						new BufferedRandomAccessFile(file, "rw", 0x2000);
				int size = tagList.items.size();
				tagList.handler.sendMessage
				(tagList.handler.obtainMessage(10, size, 0));
				
				output.writeUTF("VSDTag");
				output.writeInt(1);
				// The count's position is saved so the real count can overwrite it after the loop.
				long countPos = output.getFilePointer();
				output.writeInt(size);
				int written = 0;
				for (int count = 0; count < size; count++) 
				{
					CacheEntry entry = tagList.items.get(count);
					// For example, type 2 slot 26 gives "000000020000001A.vtg" in the VTG folder.
					tagPath = String.format("%s/%08X%08X.vtg",
							dirname, entry.type, entry.slot);
					File tagFile;
					tagFile = new File(tagPath);
					if (tagFile.exists() && tagFile.canRead())
					{
						FileInputStream stream = null;
						length = (int)tagFile.length();
						try
						{
							if (buffer == null || buffer.length < length)
								buffer = new byte[length];
							stream = new FileInputStream(tagFile);
							stream.read(buffer, 0, length);
						}
						catch (Exception e)
						{
							Log2.error(e.toString());
							// A read error sets length to 0, which drops this entry from the file.
							length = 0;
						}
						finally
						{
							if (stream != null)
								stream.close();
						}
					}
					else
					{
						Log2.error(tagPath + " has problem!");
						length = 0;
					}
					
					// Entries with no bytes (missing, unreadable or empty files) are skipped, so
					// the written count can be less than size.
					if (length != 0)
					{
						written++;
						output.writeInt(entry.type);
						output.writeInt(entry.priority);
						if (entry.type == 1)
						{
							// Null strings are written as empty ones, so the importer always finds
							// three strings per entry.
							if (entry.voiceName != null)
								output.writeUTF(entry.voiceName);
							else
								output.writeUTF("");
							
							if (entry.packageName != null)
								output.writeUTF(entry.packageName);
							else
								output.writeUTF("");
							
							if (entry.className != null)
								output.writeUTF(entry.className);
							else
								output.writeUTF("");
						}
						else
						{
							if (entry.number != null)
								output.writeUTF(entry.number);
							else
								output.writeUTF("");
							// Contact entries get an empty package string, which import reads into
							// packageName.
							output.writeUTF("");
							if (entry.tagName != null)
								output.writeUTF(entry.tagName);
							else
								output.writeUTF("");
						}
						output.writeInt(length);
						output.write(buffer, 0, length);
					}
					tagList.handler.sendMessage(tagList.handler.obtainMessage(11));
				}
				// The header counts only the entries written.
				output.seek(countPos);
				output.writeInt(written);
			}
			catch (Exception e)
			{
				// Failure is reported to the handler through message 12 with arg1 set to 0.
				Log2.error("Export file fail ", e);
				success = false;				
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.closeFile();
					}
					catch (IOException e)
					{
						Log2.error("Failed ", e);
					}
				}
			}

		}
		// Sent once, after the file is closed, so the handler can dismiss the progress dialog and,
		// for import, save the list.
		tagList.handler.sendMessage(tagList.handler.obtainMessage(12, success ? 1 : 0, 0));
	}

}

/*
 * Runs on a worker thread to export the fragment's voice tag entries into a single .vsd file, or
 * to import them back, depending on the fragment's action. The file holds the header string
 * "VSDTag", version 1, a record count, then per record type, priority, three strings, a data
 * length and the data bytes. Export reads each entry's data from its own .vtg file under the app's
 * VTG directory. Import matches each record to an installed application or a contact phone row
 * before saving it through the fragment. Progress and completion go to the fragment's handler as
 * messages 10, 11 and 12.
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
import java.util.List;

final class VsdTransferTask implements Runnable {
	final VoiceTagSettingFragment	fragment;
	
	VsdTransferTask(final VoiceTagSettingFragment owner) {
		fragment = owner;
	}

	@Override
	public final void run() {
		boolean result = true;
		int count = 0;
		int length = 0;
		FileInputStream fin = null;
		// Directory holding one .vtg data file per entry, named from its type and slot.
		String strPath = fragment.getActivity().getFilesDir().getAbsolutePath()
				+ "/VTG";
		byte[] data = null;
		BufferedRandomAccessFile file = null;
		String desFileName = fragment.fileDialog.getSelectedPath();
		
		
		// The extension test ignores case: "backup" becomes "backup.vsd" while "Tags.VSD" is kept
		// as is.
		if (!desFileName.toString().toLowerCase().endsWith(".vsd"))
		{
			desFileName = desFileName + ".vsd"; 
		}	
		File filePath = new File(desFileName);	
		// Single-pass block; both branches fall through to the completion message at the end.
		do {			
			if (fragment.action == 1) {
				try {							
					file = new BufferedRandomAccessFile(filePath, "rw",8192);
					count = fragment.items.size();
					// Message 10 carries the entry count in arg1 so the progress dialog can set
					// its maximum.
					fragment.handler.sendMessage(fragment.handler.obtainMessage(
							10, count, 0));
					file.writeUTF("VSDTag");
					file.writeInt(1);
					// The count field's position is kept so it can be rewritten once the number of
					// records actually written is known.
					long countPos = file.getFilePointer();
					file.writeInt(count);				
					int written = 0;

					for (int i = 0; i < count; i++) {
						CacheEntry e = fragment.items.get(i);
						// Each id is written as eight uppercase hex digits: type 1, slot 26 gives
						// "000000010000001A.vtg".
						String strEntry = String.format("%s/%08X%08X.vtg",
								strPath, e.type, e.slot);
						File entryFile = new File(strEntry);
						if (!entryFile.exists() || !entryFile.canRead()) {
							Log2.error(strEntry + " has problem!");
							length = 0;
						} else {
							fin = null;
							length = (int) entryFile.length();
							try {
								// One buffer serves all entries and is replaced only when an entry
								// is larger than it.
								if (data == null || data.length < length) {
									data = new byte[length];

								}
								fin = new FileInputStream(entryFile);
								fin.read(data, 0, length);
							} catch (Exception ex) {
								Log2.error(ex.toString());
								length = 0;
							} finally {
								if (fin != null)
									fin.close();
							}
						}
						// A missing, unreadable or failed entry writes no record but still sends
						// its progress step below.
						if (length != 0) {
							written++;
							/*
							 * Record: type(int) priority(int), three
							 * strings, data length(int) data(byte[])
							 */
							file.writeInt(e.type);
							file.writeInt(e.priority);
							// Both record layouts always write exactly three strings, with null
							// fields written as empty strings; application records carry voice
							// name, package and class, other records carry number, an empty string
							// and tag name.
							if (e.type == 1) {
								if (e.voiceName != null)
									file.writeUTF(e.voiceName);
								else
									file.writeUTF("");
								if (e.packageName != null)
									file.writeUTF(e.packageName);
								else
									file.writeUTF("");
								if (e.className != null)
									file.writeUTF(e.className);
								else
									file.writeUTF("");
							} else {
								if (e.number != null)
									file.writeUTF(e.number);
								else
									file.writeUTF("");
								file.writeUTF("");
								if (e.tagName != null)
									file.writeUTF(e.tagName);
								else
									file.writeUTF("");
							}

							file.writeInt(length);
							file.write(data, 0, length);
						}
						// Message 11 advances the progress bar by one for every entry, written or
						// not.
						fragment.handler
								.sendMessage(fragment.handler
										.obtainMessage(11));
					}
					// The header counts only the records written.
					file.seek(countPos);
					file.writeInt(written);

				} catch (Exception e) {
					Log2.debug("Export file fail ", e);
					result = false;
				} finally {
					if (null != file) {
						try {
							file.closeFile();
						} catch (IOException e) {
							Log2.debug("Failed ", e);
						}
					}
				}
			}
			else {
				AppComparator comparator = new AppComparator();
				List<CacheEntry> entries = null;
				Cursor c = null;
				int[] ids = new int[2];
				// Column sets for the phone lookup (row id and contact id) and the contact name
				// lookup.
				String[] phonesFields = { ContactMgr.getPhonesFieldID(),
						ContactMgr.getPhonesFieldContactID() };
				String[] personFields = { ContactMgr.getPeopleFieldDisplayName() };
				String contactName;
				int contactID;
				int index_id;
				int index_contact_id;
				try {
					file = new BufferedRandomAccessFile(filePath, "r",8192);
					String header = file.readUTF();
					ObjectStore store = new ObjectStore(fragment.getActivity());

					// A wrong header or a version other than 1 imports nothing and ends with result
					// false.
					if (header.equals("VSDTag")
							&& (file.readInt() == 1)) {
						// The count comes from the file, and message 10 uses it as the progress
						// maximum.
						count = file.readInt();
						fragment.handler.sendMessage(fragment.handler
								.obtainMessage(10, count, 0));
						for (int i = 0; i < count; i++) {
							/*
							 * Record: type(int) priority(int), three
							 * strings, data length(int) data(byte[])
							 */
							CacheEntry e = new CacheEntry();
							e.type = file.readInt();
							e.priority = file.readInt();
							if (e.type == 1) {
								e.voiceName = file.readUTF();
								e.packageName = file.readUTF();
								e.className = file.readUTF();
							} else {
								e.number = file.readUTF();
								e.packageName = file.readUTF();
								e.tagName = file.readUTF();
							}
							length = file.readInt();
							// A length below zero or larger than the whole file marks a corrupt
							// record; the exception ends the import with result false before any
							// oversized buffer is allocated.
							if (length < 0 || length > filePath.length()) {
								throw new IOException("Invalid record length "
										+ length);
							}
							if (data == null || data.length < length) {
								data = new byte[length];
							}
							// The data is read even when the record is later skipped, so the file
							// position stays at the start of the next record.
							file.readBytes(data, 0, length);
							boolean done = true;
							if (e.type == 1) {
								// The stored application list is loaded and sorted once, on the
								// first application record, so binarySearch with the same
								// comparator can find later records.
								if (entries == null) {
									entries = store
											.loadObjects(1);
									if (entries == null)
										entries = new ArrayList<CacheEntry>();
									else
										Collections.sort(entries, comparator);
								}
								int index = Collections.binarySearch(entries, e,
										comparator);
								if (index >= 0) {
									// A matched record takes the slot of the stored application
									// entry before it is saved.
									e.slot = entries.get(index).slot;
									done = fragment.saveVoiceTag(e, ids, strPath,
											data, length);
								}
								// An unknown application is skipped, with its progress step below.
							} else {
								// Phone rows are looked up by the stored number, with the phone
								// type taken from the record's priority field.
								c = null;
								try {
									c =  fragment.getActivity()
											.getContentResolver()
											.query(ContactMgr.getPhonesContentUri(), phonesFields,
															ContactMgr.getPhonesFieldNumber()
																	+ " = ? AND "
																	+ ContactMgr.getPhonesFieldType()
																	+ " = ?",
															new String[] {
																	e.number,
																	String.valueOf(e.priority) },
															null);
									if (c != null
											&& true == c.moveToFirst()) {
										index_contact_id = c
												.getColumnIndex(ContactMgr.getPhonesFieldContactID());
										index_id = c
												.getColumnIndex((ContactMgr.getPhonesFieldID()));
										do {
											contactID = c
													.getInt(index_contact_id);

											// The SIM flag is looked up only for mobile numbers.
											if (e.priority == ContactMgr
													.getPhoneTypeMobile())
												e.simFlag = ContactMgr
														.isSIM(fragment.getActivity(), contactID);
											// The phone row id becomes the entry's slot.
											e.slot = c.getInt((index_id));
											Uri uri = ContentUris
													.withAppendedId(
															ContactMgr.getPeopleContentUri(),
															contactID);
											Cursor nameCursor = null;
											contactName = null;
											try {
												nameCursor = fragment.getActivity()
														.getContentResolver()
														.query(uri, personFields,null,null, null);
												nameCursor.moveToFirst();
												contactName = nameCursor
														.getString((nameCursor
																.getColumnIndex(ContactMgr
																		.getPeopleFieldDisplayName())));
											} catch (Exception ex) {
												// name lookup failed: contactName stays null
											} finally {
												if (nameCursor != null)
													nameCursor.close();
											}

											// A record is saved only for the first phone row whose
											// contact display name equals the stored tag name;
											// otherwise it is skipped.
											if (contactName != null
													&& true == contactName
															.equals(e.tagName)) {
												done = fragment.saveVoiceTag(
														e, ids, strPath, data,
														length);
												break;
											}										
										} while (c.moveToNext() == true);
									}

								} catch (Exception ex) {
									// contact lookup failed: the entry is skipped
								} finally {
									if (c != null)
										c.close();
								}
							}
							// One progress step per record, whether it was saved or skipped.
							fragment.handler
									.sendMessage(fragment.handler
											.obtainMessage(11));
							// A failed save stops the import and reports failure.
							if (!done) {
								result = false;
								break;
							}
						}
					} else {
						result = false;
					}
				} catch (Exception e) {
					Log2.debug("Import file fail ", e);
					result = false;
				} finally {
					if (null != file) {
						try {
							file.closeFile();
						} catch (IOException e) {
							Log2.debug("Failed ", e);
						}
					}
				}
			}
		} while (false);
		// Message 12 is always sent, after success, a bad header or an exception, with arg1 1 for
		// success and 0 for failure.
		fragment.handler.sendMessage(fragment.handler.obtainMessage(
				12, result ? 1 : 0, 0));
	}
}

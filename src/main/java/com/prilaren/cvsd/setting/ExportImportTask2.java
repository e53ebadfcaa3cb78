/*
 * Exports the fragment's voiceList to a .vsd file or imports one back, depending on
 * fragment.exporting. An export writes a header and, for each tag whose .vtg file can be read, a
 * record holding the type, priority, three strings, a length and the file's bytes. An import reads
 * the same layout and recovers each record's slot from the installed-app list or the contacts
 * provider, then passes the bytes to fragment.writeVoiceFile. Progress reaches the UI through
 * fragment.handler: a count message, one update per record, and a final completion message
 * carrying success as 1 or 0.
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

final class ExportImportTask2 implements Runnable {
	final  VoiceSettingsFragment fragment;
	ExportImportTask2(VoiceSettingsFragment f) {
		fragment = f;
	}
	@Override
	public void run() {		
		boolean status = true;
		// Tag files live in the VTG folder under the app's private files directory.
		String path_vtg = fragment.getActivity().getFilesDir().getAbsolutePath()+"/VTG";
		BufferedRandomAccessFile brf = null;
		String FileName = fragment.fileDialog.getSelectedPath();
		// The extension test ignores case, so "Tags.VSD" is kept as given, while "tags" becomes
		// "tags.vsd"; the suffix is added to the original spelling, not the lowercased copy.
		String Lower = FileName.toString();
		Lower = Lower.toLowerCase();
		String filePath = FileName;
		
		if((Lower.endsWith(".vsd")) == false)
			filePath = FileName + ".vsd";

		File file = new File(filePath);
		
		if (fragment.exporting == true) {
			try {
				int j, Id, Size;
				CacheEntry tmpEntry;
				String tmpFile;	
				File tagFile;
				FileInputStream fis;
				byte[] buffer = null;		
				int len = 0;
				
				brf = new BufferedRandomAccessFile(file, "rw", 8192);
				
				Size = fragment.voiceList.size();
				// The progress maximum is the full list size, even though unreadable entries are
				// later skipped.
				fragment.handler.sendMessage(fragment.handler.obtainMessage(TransferMessageHandler.MSG_CMD_NUM_VOICETAG,  Size, 0));
				
				/*----------------------------------------------------------------------------------------------
				 *  Format:
				 *			|VSDTag|Ver|Num of Records|Type, priority, 3 strings, len, data|....|Type, priority, 3 strings, len, data|
				 *----------------------------------------------------------------------------------------------
				 */
				
				// Write tag and version
				brf.writeUTF("VSDTag");
				brf.writeInt(1);
				// This position is saved so the Size placeholder can be overwritten once the
				// number of records actually written is known.
				long countPos = brf.getFilePointer();
				brf.writeInt(Size);				
				int written = 0;
				for (j = 0; j < Size; j += 1) {
					tmpEntry = fragment.voiceList.get(j);
            		Id = tmpEntry.slot;
            		// The name is the type and the slot, each as eight uppercase hex digits; for
            		// example, type 1 and slot 26 give VTG/000000010000001A.vtg.
            		tmpFile = String.format("%s/%08X%08X.vtg", path_vtg, tmpEntry.type, Id);
            		tagFile = new File(tmpFile);
	        		// A missing or unreadable tag file is logged and gets len 0, so no record is
	        		// written for it, but its progress step still counts.
	        		if(!tagFile.exists() || !tagFile.canRead()) {
	        			Log2.error(tmpFile + " has problem!");
	        			len = 0;
	        		}
	        		else {
	        			long tagfileSize = 0;
	        			try
	        			{
	        				tagfileSize = tagFile.length();
	        				len = (int)tagfileSize;
	        				fis = null;
	        				try {
		        				// One buffer is shared by all records and grows only when a bigger
		        				// file appears, so it can be longer than len; only the first len
		        				// bytes are written.
		        				if(buffer == null || buffer.length < len)
		        					buffer = new byte[len];
		        				
	        					fis = new FileInputStream(tagFile);
	        	            	fis.read(buffer, 0, len);
	        				}
	        				catch(Exception ex) {
	        					Log2.error(ex.toString());
	        					// A failed read also sets len to 0, which skips the record instead
	        					// of ending the export.
	        					len = 0;
	        				}
	        				finally {
	        					if(fis != null)
	        						fis.close();
	        					fis = null;
	        				}
	        			}
	        			catch(Exception ex_inner) {
	        				throw ex_inner;
	        			}
	        		}
	        		
	        		// A record is written only for a non-empty tag file, and only written records
	        		// are counted.
	        		if (len != 0) {
	        			written++;
	        			brf.writeInt(tmpEntry.type);
	        			brf.writeInt(tmpEntry.priority);
	        			// Type 1 stores voiceName, packageName and className; any other type
	        			// stores number, an empty string and tagName. A null is written as "", so
	        			// a reader always finds three strings.
	        			if(tmpEntry.type == 1) {
	        				if (tmpEntry.voiceName != null)
	        					brf.writeUTF(tmpEntry.voiceName);
	        				else
	        					brf.writeUTF("");
		        			if (tmpEntry.packageName != null)
		        				brf.writeUTF(tmpEntry.packageName);
	        				else
	        					brf.writeUTF("");
		        			if (tmpEntry.className != null)
		        				brf.writeUTF(tmpEntry.className);
	        				else
	        					brf.writeUTF("");
	        			}
	        			else {
		        			if (tmpEntry.number != null)
		        				brf.writeUTF(tmpEntry.number);
		        			else
		        				brf.writeUTF("");
		        			brf.writeUTF("");
		        			if (tmpEntry.tagName != null)
		        				brf.writeUTF(tmpEntry.tagName);
		        			else
		        				brf.writeUTF("");		        				
	        			}
	        			// The length goes before the raw bytes so an import knows how many bytes
	        			// to read.
	        			brf.writeInt(len);				
	            		brf.write(buffer, 0, len);
	        		} 		
            		// One progress step per list entry, written or skipped, so the bar reaches the
            		// maximum set above.
            		fragment.handler.sendMessage(fragment.handler.obtainMessage(TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS));
				}
				// The header counts only the records written.
				brf.seek(countPos);
				brf.writeInt(written);
		    }
			catch (Exception ex) {
				Log2.error("Export file fail ", ex);
				// Any exception while writing marks the export as failed; the file is still closed
				// below.
				status = false;
			}
			finally {
				if(brf != null) {
					try {
						brf.closeFile();
					}
					catch (IOException e) {
						Log2.error("Failed ", e);
					}
				}
			}
		}
		else {
			// The same comparator must be used to sort the list and to search it, or the binary
			// search results are meaningless.
			AppComparator comparer = new AppComparator();
			// The same two-element array is passed to every writeVoiceFile call during this
			// import.
			int ids[] = {0, 0};
	    	String[] projection = {
	    			ContactMgr.getPhonesFieldID(), ContactMgr.getPhonesFieldContactID()
			}; 
	    	String[] people_projection = {
	    		ContactMgr.getPeopleFieldDisplayName()
			};
		
			try {
				int j;
				int Id, Size, Contact_ID, Len = 0;
				ObjectStore store;
				Cursor cursor = null;
				CacheEntry tmpEntry;		
		    	byte[] buffer = null;
				brf = new BufferedRandomAccessFile(file, "r", 8192);
				
				/*-------------------------------------------------------------------------------------------------
				 *  Format:
				 *			|VSDTag|Ver|Num of Records|Type, priority, 3 strings, len, data|....|Type, priority, 3 strings, len, data|
				 *			--------------------------------------------------------------------------------------------
				 *				
				 *		Notes: slot(ID) is not stored in the file
				 *-----------------------------------------------------------------------------------------------------
				 */
	        	//load original object store
	        	String tag = brf.readUTF();
	        	// The store is created here, but its type-1 list is loaded only when the first
	        	// type-1 record appears.
	        	store = new ObjectStore(fragment.getActivity());
				// An unknown tag or version imports nothing and fails the import.
				status = false;
				// The tag must be "VSDTag" and the version 1; anything else leaves status false
				// and imports nothing.
				if(tag.equals("VSDTag")) {	
					int ver = brf.readInt();	
					//Version matched, import them
					if(ver == 1) {
						status = true;
						//Get number of records
						Size = brf.readInt();	
						fragment.handler.sendMessage(fragment.handler.obtainMessage(TransferMessageHandler.MSG_CMD_NUM_VOICETAG,  Size, 0));
						//Import voice tag
						List<CacheEntry> NameList = null;		
						// Slots are not stored in the file, so each record's slot is looked up on
						// this device before its bytes are written.
						for (j = 0; j < Size; j += 1) {
							tmpEntry = new CacheEntry();
							tmpEntry.type = brf.readInt();
							tmpEntry.priority = brf.readInt();
							if(tmpEntry.type == 1) {
								tmpEntry.voiceName = brf.readUTF();
								tmpEntry.packageName = brf.readUTF();
								tmpEntry.className = brf.readUTF();
							}
							else {
								tmpEntry.number = brf.readUTF();
								// For contact records, the middle string (written empty on export)
								// is read into packageName.
								tmpEntry.packageName = brf.readUTF();
								tmpEntry.tagName = brf.readUTF();
							}
							Len = brf.readInt();
							// A negative length, or one larger than the whole file, throws an
							// IOException and fails the import; for example, Len 6000 in a
							// 5000-byte file.
							if (Len < 0 || Len > file.length())
								throw new IOException("Invalid record length: " + Len);
							
							if(buffer == null || buffer.length < Len)
								buffer = new byte[Len];
							
							brf.readBytes(buffer, 0, Len);			
							if(tmpEntry.type == 1) {								
								// The stored type-1 list is loaded and sorted once, and reused for
								// the remaining records; no stored list gives an empty list.
								if (NameList == null) {
					 				NameList = store.loadObjects(1);
					 				if (NameList == null)
						 				NameList = new ArrayList<CacheEntry>();
									// Sort list for binary search
									Collections.sort(NameList, comparer);
					 		    }
								// A non-negative index means an installed entry compares equal,
								// and its slot is adopted. A negative index skips the record and
								// leaves status unchanged.
								int idx = Collections.binarySearch(NameList, tmpEntry, comparer);
								if(idx >= 0){
									Id = NameList.get(idx).slot;
									tmpEntry.slot = Id;
									status = fragment.writeVoiceFile(tmpEntry, ids, path_vtg, buffer, Len);
								}
							}
							else {
					        	Cursor people;
					        	String name = null;
					        	cursor = null;
					        	try {
									// Finds phone rows whose number and type equal the record's
									// number and priority, since priority holds the phone type for
									// contact records.
									cursor = fragment.getActivity().getContentResolver().query(ContactMgr.getPhonesContentUri(), projection,
											ContactMgr.getPhonesFieldNumber()+" = ? AND "+ContactMgr.getPhonesFieldType()+" = ?", new String[] {tmpEntry.number, String.valueOf(tmpEntry.priority)}, null);
									//each number inside
								    if((cursor != null) && (cursor.moveToFirst())) {
										Id = cursor.getColumnIndex(ContactMgr.getPhonesFieldID());
										Contact_ID = cursor.getColumnIndex(ContactMgr.getPhonesFieldContactID());
								    	// For each matching phone row: the SIM flag is set only
								    	// for the mobile type, the slot becomes the phone row's
								    	// id, and the owning contact's display name is fetched.
								    	do {
											int id_val = cursor.getInt(Contact_ID);
											if (tmpEntry.priority == ContactMgr.getPhoneTypeMobile())
												tmpEntry.simFlag = ContactMgr.isSIM(fragment.getActivity(), id_val);
							                tmpEntry.slot = cursor.getInt(Id);  
						                	Uri uri = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), id_val);
						                	people = null;
						                	try {
						                		// Any failure fetching the name leaves it null, so
						                		// that row cannot match.
						                		people = fragment.getActivity().getContentResolver().query(uri, people_projection, null, null, null);
						                		people.moveToFirst();
						                		name = people.getString(people.getColumnIndex(ContactMgr.getPeopleFieldDisplayName()));
						                	}
						                	catch (Exception ignored) {
						                		name = null;
						                	}
						                	finally {
						                		if(people != null)
						                			people.close();
						                	}
						                	// Only a row whose contact's display name equals the
						                	// stored tagName gets the tag written, and the first
						                	// such row ends the search; with no match the record
						                	// is skipped.
						                	if(name != null && name.equals(tmpEntry.tagName)) {
												status = fragment.writeVoiceFile(tmpEntry, ids, path_vtg, buffer, Len);
												break;
						                	}
								    	} while(cursor.moveToNext());
								    }
					        	}
					        	catch (Exception ignored) {
					        		// A failed contact lookup skips this entry
					        	}
					        	finally {
								    if(cursor != null)
								    	cursor.close();
					        	}
							}
							fragment.handler.sendMessage(fragment.handler.obtainMessage(TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS));
							// A false result from writeVoiceFile stops the import at that record.
							if (status == false) {
								break;
							}
						}
					}						
				}
			}
			catch (Exception ex) {
				// A truncated file ends in an exception here and fails the whole import.
				Log2.error("Import file fail ", ex);
				status = false;
			}
			finally {
				if(brf != null) {
					try {
						brf.closeFile();
					}
					catch (IOException e) {
						Log2.error("Failed ", e);
					}
				}
			}
		}
		// Sent once for either direction after the file is closed: arg1 is 1 on success and 0 on
		// failure.
		fragment.handler.sendMessage(fragment.handler.obtainMessage(TransferMessageHandler.MSG_CMD_INSTALL_COMPLETE,  status == true? 1:0, 0));
	}
}

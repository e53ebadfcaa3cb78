/*
 * Exports the activity's voice tags to a chosen ".vsd" file, or imports them from one, and reports
 * progress and the result through activity.messageHandler. Export reads each tag's data file from
 * the VTG folder under the app's files directory and writes a header plus one record per non-empty
 * data file, then rewrites the header count with the number actually written. Import checks the
 * label and version, then reads records in the same field order. It matches app entries against
 * the stored type-1 list and other entries against contact phone rows, and passes each match to
 * activity.saveVoiceTag. Both paths end with one completion message whose arg1 is 1 for success
 * and 0 for failure.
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

/**
 * Runs once per transfer; the direction is taken from activity.exporting, which is read when run
 * starts.
 */
final class ExportImportTask implements Runnable {
  final OthersActivity activity;

  ExportImportTask(OthersActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    BufferedRandomAccessFile bf = null;
    int count, i, len = 0;
    boolean success = false;
    String dir = activity.getFilesDir().getAbsolutePath() + "/VTG";
    CacheEntry ce;
    byte[] buffer = null;
    String fname = activity.fileDialog.getSelectedPath();
    // The extension check ignores case, so "Tags.VSD" stays as it is while "tags" becomes
    // "tags.vsd".
    if (!fname.toString().toLowerCase().endsWith(".vsd")) {
      fname += ".vsd";
    }
    File f = new File(fname);
    if (activity.exporting) {
      try {
        bf = new BufferedRandomAccessFile(f, "rw", 8192);
        count = activity.voiceTags.size();
        // Sends the full list size as the progress maximum; one progress update follows for every
        // entry, including skipped ones, so the bar always reaches this maximum.
        activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(TransferMessageHandler.MSG_CMD_NUM_VOICETAG, count, 0));
        // File layout: label, format version 1, count of written entries, then per entry type,
        // priority, three strings, data length and data bytes. Import reads fields in this same order.
        bf.writeUTF("VSDTag");
        bf.writeInt(1);
        // Remembers where the count field sits so it can be overwritten once the number of records
        // actually written is known.
        long countPos = bf.getFilePointer();
        bf.writeInt(count);
        int written = 0;

        for (i = 0; i < count; ++i) {
          ce = (CacheEntry) activity.voiceTags.get(i);
          // Type and slot are each printed as eight uppercase hex digits, so type 1 and slot 26
          // give "000000010000001A.vtg".
          String fn = String.format("%s/%08X%08X.vtg", dir, ce.type, ce.slot);
          File tf = new File(fn);
          if (tf.exists() && tf.canRead()) {
            FileInputStream fs = null;
            try {
              len = (int) tf.length();
              // The buffer is reused across entries and only grows, so only its first len bytes
              // belong to this entry.
              if (buffer == null || buffer.length < len) {
                buffer = new byte[len];
              }
              fs = new FileInputStream(tf);
              fs.read(buffer, 0, len);
            } catch (Exception ex) {
              Log2.error(ex.toString());
              // A read failure only sets len to 0, which skips this entry instead of ending the
              // whole export.
              len = 0;
            } finally {
              if (fs != null) {
                fs.close();
              }
            }
          } else {
            Log2.error(fn + " has problem!");
            len = 0;
          }
          // Entries whose data file is missing, unreadable, empty or failed to read write nothing
          // and are not counted.
          if (len != 0) {
            written++;
            bf.writeInt(ce.type);
            bf.writeInt(ce.priority);
            // Null fields are written as "" so every record has exactly three strings. Non-app
            // entries put an empty string in the second slot, which import reads into packageName.
            if (ce.type == 1) {
              if (ce.voiceName != null) {
                bf.writeUTF(ce.voiceName);
              } else {
                bf.writeUTF("");
              }
              if (ce.packageName != null) {
                bf.writeUTF(ce.packageName);
              } else {
                bf.writeUTF("");
              }
              if (ce.className != null) {
                bf.writeUTF(ce.className);
              } else {
                bf.writeUTF("");
              }
            } else {
              if (ce.number != null) {
                bf.writeUTF(ce.number);
              } else {
                bf.writeUTF("");
              }
              bf.writeUTF("");
              if (ce.tagName != null) {
                bf.writeUTF(ce.tagName);
              } else {
                bf.writeUTF("");
              }
            }
            bf.writeInt(len);
            bf.write(buffer, 0, len);
          }
          activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS));
        }
        // Without this rewrite, skipped entries would make the header claim more records than
        // follow it, and import would read past the last one.
        bf.seek(countPos);
        bf.writeInt(written);
        success = true;
      } catch (Exception ex) {
        Log2.error("Export file fail ", ex);
        // Any write failure reports failure; records already written stay in the file.
        success = false;
      } finally {
        if (bf != null) {
          try {
            bf.closeFile();
          } catch (IOException ioe) {
            Log2.error("Failed ", ioe);
          }
        }
      }
    } else {
      AppComparator appCmp = new AppComparator();
      int[] ids = new int[2];
      String[] phonesProjection = { ContactMgr.getPhonesFieldID(),
          ContactMgr.getPhonesFieldContactID() };
      String[] nameProjection = { ContactMgr.getPeopleFieldDisplayName() };
      ArrayList<CacheEntry> apps = null;
      try {
        bf = new BufferedRandomAccessFile(f, "r", 8192);
        String label = bf.readUTF();
        ObjectStore os = new ObjectStore(activity);
        if (label.equals("VSDTag")
            && bf.readInt() == 1) {
          count = bf.readInt();
          activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(TransferMessageHandler.MSG_CMD_NUM_VOICETAG, count, 0));
          // Starting at true makes a file with zero records a success; from here on, each save
          // result overwrites this flag.
          success = true;

          for (i = 0; i < count; ++i) {
            ce = new CacheEntry();
            ce.type = bf.readInt();
            ce.priority = bf.readInt();
            if (ce.type == 1) {
              ce.voiceName = bf.readUTF();
              ce.packageName = bf.readUTF();
              ce.className = bf.readUTF();
            } else {
              ce.number = bf.readUTF();
              ce.packageName = bf.readUTF();
              ce.tagName = bf.readUTF();
            }
            len = bf.readInt();
            // The length can never exceed the file size, so this bound stops a corrupt value from
            // allocating a huge buffer; the exception is caught below and fails the import.
            if (len < 0 || len > f.length()) {
              throw new IOException("Invalid record length " + len);
            }
            if (buffer == null || buffer.length < len) {
              buffer = new byte[len];
            }
            bf.readBytes(buffer, 0, len);
            if (ce.type == 1) {
              // The stored app entries are loaded only when the first app record appears, and they
              // are sorted once with the same comparator that binarySearch uses, which
              // binarySearch requires.
              if (apps == null) {
                apps = os.loadObjects(1);
                if (apps == null) {
                  apps = new ArrayList<CacheEntry>();
                }
                Collections.sort(apps, appCmp);
              }
              int index = Collections.binarySearch(apps, ce, appCmp);
              // An app with no stored match is skipped, and success keeps its previous value.
              if (index >= 0) {
                ce.slot = apps.get(index).slot;
                success = activity.saveVoiceTag(ce, ids, dir, buffer, len);
              }
            } else {
              Cursor c = null;
              try {
                // For contact entries, priority is compared with the phone type column, so a
                // record matches only rows with the same number and the same phone type.
                c = activity.getContentResolver().query(
                    ContactMgr.getPhonesContentUri(),
                    phonesProjection,
                    ContactMgr.getPhonesFieldNumber() + " = ? AND "
                        + ContactMgr.getPhonesFieldType() + " = ?",
                    new String[] { ce.number, String.valueOf(ce.priority) }, null);
                if (c != null && c.moveToFirst()) {
                  int contactIdPos = c.getColumnIndex(ContactMgr.getPhonesFieldContactID());
                  int phoneIdPos = c.getColumnIndex(ContactMgr.getPhonesFieldID());
                  do {
                    int contactId = c.getInt(contactIdPos);
                    if (ce.priority == ContactMgr.getPhoneTypeMobile()) {
                      ce.simFlag = ContactMgr.isSIM(activity, contactId);
                    }
                    ce.slot = c.getInt(phoneIdPos);
                    Uri peopleUri = ContentUris.withAppendedId(
                        ContactMgr.getPeopleContentUri(), contactId);
                    String tName;
                    Cursor cPeople = null;
                    try {
                      cPeople = activity.getContentResolver().query(peopleUri, nameProjection,
                          null, null, null);
                      cPeople.moveToFirst();
                      tName = cPeople.getString(cPeople
                          .getColumnIndex(ContactMgr.getPeopleFieldDisplayName()));
                    } catch (Exception ex) {
                      tName = null;
                    } finally {
                      if (cPeople != null) {
                        cPeople.close();
                      }
                    }
                    // A row is saved only when its contact's display name equals the stored tag
                    // name; the first such row ends the search, and an entry with no such row is
                    // not saved.
                    if (tName != null && tName.equals(ce.tagName)) {
                      success = activity.saveVoiceTag(ce, ids, dir, buffer, len);
                      break;
                    }
                  } while (c.moveToNext());
                }
              } catch (Exception ex) {
                // a failed contact lookup skips this entry
              } finally {
                if (c != null) {
                  c.close();
                }
              }
            }
            activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS));
            // A failed save stops the import; tags saved before it remain.
            if (!success) {
              break;
            }
          }
        }
      } catch (Exception ex) {
        Log2.error("Import file fail ", ex);
        success = false;
      } finally {
        if (bf != null) {
          try {
            bf.closeFile();
          } catch (IOException ioe) {
            Log2.error("Failed ", ioe);
          }
        }
      }
    }
    // This message is sent on every path, including after exceptions, so the progress dialog is
    // always closed.
    activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(TransferMessageHandler.MSG_CMD_INSTALL_COMPLETE,
        success ? 1 : 0, 0));
  }
}

/*
 * Supplies the ContactsContract versions of the URIs, column names and type constants that
 * ContactMgr selects on newer platforms, plus lookups related to the SIM. isSIM decides from a raw
 * contact's account name whether a contact is stored on the SIM. getSIMPhoneID uses isSIM to find
 * the phone row whose number and owner name match a SIM contact. Query failures are logged and
 * turned into a false result.
 */
package com.prilaren.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

public class ContactMgr2 {

	public static final Uri getPeopleContentUri(){
		return Contacts.CONTENT_URI;
	}
	
	public static final String getPeopleFieldID(){
		return Contacts._ID;
	}
	
	public static final String getPeopleFieldName(){
		return Contacts.DISPLAY_NAME;
	}
	
	public static final String getPeopleFieldDisplayName(){
		// Returns the same column as getPeopleFieldName, so both getters read the same value on
		// this API.
		return Contacts.DISPLAY_NAME;
	}
	
	public static final String getPeopleFieldHasPhoneNumber(){
		return Contacts.HAS_PHONE_NUMBER;
	}
	
	public static final Uri getPhonesContentUri(){
		return Phone.CONTENT_URI;
	}
	
	public static final String getPhonesFieldID(){
		return Phone._ID;
	}
	
	public static final String getPhonesFieldType(){
		// DATA2, DATA3 and DATA1 are the generic data columns that Phone maps to its type, label
		// and number.
		return Phone.DATA2;
	}
	
	public static final String getPhonesFieldLabel(){
		return Phone.DATA3;
	}
	
	public static final String getPhonesFieldNumber(){
		return Phone.DATA1;
	}
	
	public static final String getPhonesFieldContactID(){
		return Phone.CONTACT_ID;
	}
	
	public static final int getPhoneTypeMobile(){
		return Phone.TYPE_MOBILE;
	}
	
	public static final int getPhoneTypeCustom(){
		return Phone.TYPE_CUSTOM;
	}

	public static String getPhoneTypeString(Context context, int type) {
		return Phone.getTypeLabel(context.getResources(), type, "").toString();
	}
	
	public static boolean isSIM(Context context, int id) {
		boolean isSIM = false;
		String[] projection = new String[] { RawContacts.ACCOUNT_NAME };
		String selection = RawContacts.CONTACT_ID + "=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		Cursor c = null;
		try {
			c = context.getContentResolver().query(RawContacts.CONTENT_URI,
					projection, selection, selectionArgs, null);
			// Only the first raw contact is examined when a contact is aggregated from several.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// A null account name makes toLowerCase throw, and the catch below turns that into
				// false.
				String accountName = c.getString(c.getColumnIndex(
						RawContacts.ACCOUNT_NAME)).toLowerCase();
				// This is a case-insensitive substring match, so an account named "My SIM" counts
				// as SIM.
				if (accountName.contains("sim"))
					isSIM = true;
			}
		} catch (Exception e) {
			Log2.error("Query RawContacts information fail : " + e.toString());
		} finally {
			if (c != null)
				c.close();
		}

		return isSIM;
	}

	public static boolean getSIMPhoneID(Context context, String name, String phoneNumber, int[] ptId) {
		boolean found = false;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			// The number is matched exactly as stored, so a number formatted differently finds no
			// rows.
			c = resolver.query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.CONTACT_ID },
					Phone.NUMBER + "=?", new String[] { phoneNumber }, null);
			if (c != null) {
				while (c.moveToNext()) {
					int contactId = c.getInt(c
							.getColumnIndex(Phone.CONTACT_ID));
					// Each SIM check and name lookup runs its own query, so the cost grows with
					// the number of rows that share the number.
					if (isSIM(context, contactId)) {
						Uri peopleUri = ContentUris.withAppendedId(ContactMgr
								.getPeopleContentUri(), contactId);
						Cursor c2 = null;
						String personName = null;
						try {
							c2 = resolver.query(peopleUri,
									new String[] { ContactMgr
											.getPeopleFieldDisplayName() },
									null, null, null);
							// If c2 is null or empty this throws, personName stays null, and the
							// row is skipped.
							c2.moveToFirst();
							personName = c2.getString(c2
									.getColumnIndex(ContactMgr
											.getPeopleFieldDisplayName()));
						} catch (Exception e) {
							Log2
									.error("Query people information fail : "
											+ e.toString());
						} finally {
							if (c2 != null)
								c2.close();
						}

						if (personName != null && personName.equals(name)) {
							found = true;
							// Writes the phone row id, not the contact id, into the first slot;
							// ptId must have at least one element and is left untouched when
							// nothing matches.
							ptId[0] = c.getInt(c.getColumnIndex(Phone._ID));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log2.error("Query RawContacts information fail : " + e.toString());
		} finally {
			if (c != null)
				c.close();
		}
		return found;
	}
	
}

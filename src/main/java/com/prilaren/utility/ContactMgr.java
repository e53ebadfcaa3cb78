/*
 * Gives callers one set of contact lookups that works with both contact APIs. Each method compares
 * SystemUtils.getSdkVersion() with 200: below it, the method uses the legacy Contacts provider
 * classes, and otherwise it delegates to ContactMgr2 for the ContactsContract equivalent. The
 * field-name getters let query code build projections and read columns without knowing which API
 * is active, and getDisplayName combines getPeopleContentUri and getPeopleFieldName in exactly
 * this way.
 */
package com.prilaren.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ContactMgr {

	/**
	 * @ABSTRACT 取得內建住址簿的Uri
	 * @return 內建住址簿的Uri
	 */
	public static final Uri getPeopleContentUri(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.People.CONTENT_URI : ContactMgr2.getPeopleContentUri());
	}
	
	/**
	 * @ABSTRACT 取得住址簿項目的主鍵的欄位名稱
	 * @return 住址簿項目的主鍵的欄位名稱
	 */
	public static final String getPeopleFieldID(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.People._ID : ContactMgr2.getPeopleFieldID());
	}
	
	/**
	 * @ABSTRACT 取得住址簿項目的名稱欄位名稱
	 * @return 住址簿項目的名稱欄位名稱
	 */
	public static final String getPeopleFieldName(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.People.NAME : ContactMgr2.getPeopleFieldName());
	}
	
	/**
	 * @ABSTRACT 取得住址簿項目的顯示名稱欄位名稱
	 * @return 住址簿項目的顯示名稱欄位名稱
	 */
	public static final String getPeopleFieldDisplayName(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.People.DISPLAY_NAME : ContactMgr2.getPeopleFieldDisplayName());
	}
	
	/**
	 * @ABSTRACT 取得內建電話簿的Uri
	 * @return 內建電話簿的Uri
	 */
	public static final Uri getPhonesContentUri(){
		Uri uri = (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones.CONTENT_URI : ContactMgr2.getPhonesContentUri());
		Log2.debug(uri.toString());
		return uri;
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目的主鍵的欄位名稱
	 * @return 電話簿項目的主鍵的欄位名稱
	 */
	public static final String getPhonesFieldID(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones._ID : ContactMgr2.getPhonesFieldID());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目類型的欄位名稱
	 * @return 電話簿項目類型的欄位名稱
	 */
	public static final String getPhonesFieldType(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones.TYPE : ContactMgr2.getPhonesFieldType());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目的標籤的欄位名稱
	 * @return 電話簿項目的標籤的欄位名稱
	 */
	public static final String getPhonesFieldLabel(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones.LABEL : ContactMgr2.getPhonesFieldLabel());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目的號碼的欄位名稱
	 * @return 電話簿項目的號碼的欄位名稱
	 */
	public static final String getPhonesFieldNumber(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones.NUMBER : ContactMgr2.getPhonesFieldNumber());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目的住址簿主鍵的欄位名稱
	 * @return 電話簿項目的住址簿主鍵的欄位名稱
	 */
	public static final String getPhonesFieldContactID(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.Phones.PERSON_ID : ContactMgr2.getPhonesFieldContactID());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目類型為手機的常數值
	 * @return 電話簿項目類型為手機的常數值
	 */
	public static final int getPhoneTypeMobile(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.PhonesColumns.TYPE_MOBILE : ContactMgr2.getPhoneTypeMobile());
	}
	
	/**
	 * @ABSTRACT 取得電話簿項目類型為自訂的常數值
	 * @return 電話簿項目類型為自訂的常數值
	 */
	public static final int getPhoneTypeCustom(){
		return (SystemUtils.getSdkVersion() < 200 ? Contacts.PhonesColumns.TYPE_CUSTOM : ContactMgr2.getPhoneTypeCustom());
	}
	
	/**
	 * Returns the name of the person with the given row id, or an empty string when the lookup
	 * fails.
	 */
	public static String getDisplayName(Context context, int id) {
		Cursor cursor = null;
		// The id is appended as a row id, so the query targets a single person; for example, id 42
		// gives the people URI ending in /42.
		Uri people_uri = ContentUris.withAppendedId(getPeopleContentUri(), id);
		String name = "";
		
		try {
			cursor = context.getContentResolver()
							.query(people_uri,
									new String[] {getPeopleFieldName()}, // can be null
									null,
									null,
									null);
			if (cursor != null) {
				// With no matching row the cursor stays before the first row, so getString throws
				// and the catch returns an empty name.
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex(getPeopleFieldName()));
			}
		}
		catch(Exception ex) {
			// Any failure, including a missing column, yields an empty string rather than null.
			name = "";
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	public static String getPhoneTypeString(Context context, int type) {
		if(SystemUtils.getSdkVersion() < 200) {
			// An empty string is passed as the label that would be shown for a custom type with no
			// label of its own.
			return Contacts.Phones.getDisplayLabel(context, type, "").toString();
		}
		else {
			return ContactMgr2.getPhoneTypeString(context, type);
		}
	}

	public static boolean isSIM(Context context, int id) {
		if(SystemUtils.getSdkVersion() < 200) {
			// Below the threshold no SIM check is made, and every contact counts as not on the
			// SIM.
			return false;
		}
		else {
			return ContactMgr2.isSIM(context, id);
		}
	}

	public static boolean getSIMPhoneID(Context context, String name, String number, int[] ids) {
		if(SystemUtils.getSdkVersion() < 200) {
			// Reports not found without writing to ids.
			return false;
		}
		else {
			return ContactMgr2.getSIMPhoneID(context, name, number, ids);
		}
	}
}

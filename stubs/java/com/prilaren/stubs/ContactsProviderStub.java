/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. A run or test registers it:
 *     Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
 * and inserts rows as with the real provider: a raw contact on RawContacts.CONTENT_URI, then its
 * name (StructuredName) and phone (Phone) rows on Data.CONTENT_URI. Each raw contact is its own
 * contact (contact _id = raw contact _id). The rows live in an in-memory SQLite database; the
 * contacts, raw_contacts, data and data/phones URIs (and their /# forms) are answered through
 * views with the ContactsContract column names, so callers' selections and sort orders run as
 * given.
 */
package com.prilaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Contacts provider backed by an in-memory database.
 */
public class ContactsProviderStub extends ContentProvider
{
	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int RAW_CONTACTS_ID = 4;
	private static final int DATA = 5;
	private static final int DATA_ID = 6;
	private static final int PHONES = 7;
	private static final int PHONES_ID = 8;

	// Odd codes are whole URIs, even codes their /# row URIs.
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONES_ID);
	}

	/** Indexed by match code: the view a query reads, the table a change writes, the base URI. */
	private static final String[] views = { null, "view_contacts", "view_contacts", "view_raw_contacts",
			"view_raw_contacts", "view_data", "view_data", "view_phones", "view_phones" };

	/**
	 * Contacts and phone URIs have no table, so any update or delete on them throws here, while
	 * the real provider lets a caller delete a contact, with its raw contacts, through the
	 * contacts URI.
	 */
	private static final String[] tables = { null, null, null, "raw_contacts", "raw_contacts", "data", "data",
			null, null };

	private static final Uri[] baseUris = { null, Contacts.CONTENT_URI, Contacts.CONTENT_URI,
			RawContacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI, Data.CONTENT_URI,
			Phone.CONTENT_URI, Phone.CONTENT_URI };

	private static final String[] types = { null, Contacts.CONTENT_TYPE, Contacts.CONTENT_ITEM_TYPE,
			RawContacts.CONTENT_TYPE, RawContacts.CONTENT_ITEM_TYPE, Data.CONTENT_TYPE, null,
			Phone.CONTENT_TYPE, Phone.CONTENT_ITEM_TYPE };

	private SQLiteDatabase db = null;

	@Override
	public boolean onCreate()
	{
		String name = DatabaseUtils.sqlEscapeString(StructuredName.CONTENT_ITEM_TYPE);
		String phone = DatabaseUtils.sqlEscapeString(Phone.CONTENT_ITEM_TYPE);
		// Each provider instance gets a fresh in-memory database, so rows never outlive it, unlike
		// the real provider, which keeps them on disk.
		this.db = SQLiteDatabase.create(null);
		this.db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_name TEXT, account_type TEXT)");
		// Data columns hold text, as in the real provider, so selection arguments (always
		// strings) compare equal to the numbers stored in data2 (the phone type).
		this.db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT,"
				+ " data3 TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
				+ " is_super_primary INTEGER NOT NULL DEFAULT 0)");
		this.db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts"
				+ " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
		// display_name is only the first name row's data1, while the real provider also builds it
		// from the given and family name parts when data1 is empty.
		this.db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r._id AS contact_id,"
				+ " r.account_name AS account_name, r.account_type AS account_type,"
				+ " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = " + name
				+ " ORDER BY n._id LIMIT 1) AS display_name FROM raw_contacts r");
		// The lookup key is just the id as text, and columns the real view has, such as starred or
		// photo_id, are missing here, so a projection naming them makes the query throw.
		this.db.execSQL("CREATE VIEW view_contacts AS SELECT v._id AS _id, v.display_name AS display_name,"
				+ " v.display_name AS display_name_primary, CAST(v._id AS TEXT) AS lookup,"
				+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = v._id AND p.mimetype = " + phone
				+ ") AS has_phone_number FROM view_raw_contacts v");
		this.db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
				+ " v.contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2,"
				+ " d.data3 AS data3, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
				+ " v.display_name AS display_name, v.account_name AS account_name,"
				+ " v.account_type AS account_type FROM data d JOIN view_raw_contacts v"
				+ " ON v._id = d.raw_contact_id");
		this.db.execSQL("CREATE VIEW view_phones AS SELECT *, data1 AS number, data2 AS type, data3 AS label"
				+ " FROM view_data WHERE mimetype = " + phone);
		return true;
	}

	private static int match(Uri uri)
	{
		int code = matcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** A /# URI adds "_id = ?" in front of the caller's selection, its id first in the arguments. */
	private static String where(int code, String selection)
	{
		if (code % 2 == 1)
		{
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, int code, String[] selectionArgs)
	{
		if (code % 2 == 1)
		{
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = Long.toString(ContentUris.parseId(uri));
		if (n > 0)
		{
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	private static String table(Uri uri, int code)
	{
		if (tables[code] == null)
		{
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		return tables[code];
	}

	/** Every view reads both tables, so each change is told on every base URI. */
	private void notifyChange()
	{
		for (int i = 1; i < baseUris.length; i += 2)
		{
			this.getContext().getContentResolver().notifyChange(baseUris[i], null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int code = match(uri);
		Cursor cursor = this.db.query(views[code], projection, where(code, selection),
				whereArgs(uri, code, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(this.getContext().getContentResolver(), baseUris[code]);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		int code = match(uri);
		// A data row's type is the mimetype it was inserted with.
		if (code == DATA_ID)
		{
			return DatabaseUtils.stringForQuery(this.db, "SELECT mimetype FROM data WHERE _id = ?",
					new String[] { Long.toString(ContentUris.parseId(uri)) });
		}
		return types[code];
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int code = match(uri);
		if (code % 2 == 0)
		{
			throw new UnsupportedOperationException("Insert into a row URI " + uri);
		}
		long id = this.db.insertOrThrow(table(uri, code), "account_name",
				values == null ? new ContentValues() : values);
		this.notifyChange();
		return ContentUris.withAppendedId(baseUris[code], id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int code = match(uri);
		int count = this.db.update(table(uri, code), values, where(code, selection),
				whereArgs(uri, code, selectionArgs));
		if (count > 0)
		{
			this.notifyChange();
		}
		return count;
	}

	/** Deleting a raw contact deletes its data rows too. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int code = match(uri);
		int count = this.db.delete(table(uri, code), where(code, selection),
				whereArgs(uri, code, selectionArgs));
		if (count > 0)
		{
			this.notifyChange();
		}
		return count;
	}
}

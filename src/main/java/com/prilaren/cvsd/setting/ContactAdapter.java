/*
 * A two-level cursor adapter. Group rows show each contact's display name. getChildrenCursor runs
 * a separate phones query for each contact to supply its number rows. Every number row is keyed by
 * the pair {2, phone row id}, which the tag engine uses to choose record or play.
 */
package com.prilaren.cvsd.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.utility.ContactMgr;

/**
 * The adapter for ContactsExpandableList and ContactsListFragment: the contacts cursor gives the
 * groups, a phones query per contact gives the children. A number row is bound as item type 2
 * with its phone row id and its contact id, so its buttons and menu act on that number's voice tag.
 */
final class ContactAdapter extends ResourceCursorTreeAdapter {
	final Context context;
	final Handler handler;
	/**
	 * The application object, reached through the given context, answers the isTagTrained queries
	 * in bindChildView.
	 */
	final VSDApplication app;

	/** Columns are read by name, so their order here does not matter. */
	private static String[] phoneProjection = { ContactMgr.getPhonesFieldID(), ContactMgr.getPhonesFieldNumber(),
			ContactMgr.getPhonesFieldType(), ContactMgr.getPhonesFieldLabel(), ContactMgr.getPhonesFieldContactID() };

	/**
	 * The cursor must hold the people id and display name columns. Rows send their clicks to
	 * handler.
	 */
	ContactAdapter(Context context, Handler handler, Cursor cursor) {
		// Group rows use the platform one-line layout. Child rows use contact_list_item, and
		// bindChildView casts them to ContactListItemLayout, so that layout's root must be that
		// class.
		super(context, cursor, android.R.layout.simple_expandable_list_item_1, R.layout.contact_list_item);
		this.context = context;
		this.handler = handler;
		app = (VSDApplication) context.getApplicationContext();
	}

	/** The phone numbers of the contact on the group cursor's current row. */
	@Override
	protected final Cursor getChildrenCursor(Cursor groupCursor) {
		// The people id is read as a string because it fills the single selection argument of the
		// contact-id match.
		String contactId = groupCursor.getString(groupCursor.getColumnIndex(ContactMgr.getPeopleFieldID()));
		// The sort order is null, so a contact's numbers come in the provider's default order.
		return context.getContentResolver().query(ContactMgr.getPhonesContentUri(), phoneProjection,
				ContactMgr.getPhonesFieldContactID() + "=?", new String[] { contactId }, null);
	}

	@Override
	protected final void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex(ContactMgr.getPeopleFieldDisplayName())));
	}

	/**
	 * Title is the number, description the type label (a custom type shows the row's own label),
	 * so the menu title reads "name, label". Play shows when the engine has a tag for the row id.
	 */
	@Override
	protected final void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ContactListItemLayout layout = (ContactListItemLayout) view;
		int phoneId = cursor.getInt(cursor.getColumnIndex(ContactMgr.getPhonesFieldID()));
		int type = cursor.getInt(cursor.getColumnIndex(ContactMgr.getPhonesFieldType()));
		String label = cursor.getString(cursor.getColumnIndex(ContactMgr.getPhonesFieldLabel()));
		// The row's own label is kept only when the type is custom and the label is not null. For
		// example, a custom type with a null label falls back to the standard string for that
		// type.
		if (type != ContactMgr.getPhoneTypeCustom() || label == null) {
			label = ContactMgr.getPhoneTypeString(context, type);
		}

		// Item type 2 marks a phone number, and the phone row id serves as the slot, the same pair
		// as the tags array below.
		layout.bind(handler, 2, phoneId, cursor.getInt(cursor.getColumnIndex(ContactMgr.getPhonesFieldContactID())), type);
		layout.setTexts(cursor.getString(cursor.getColumnIndex(ContactMgr.getPhonesFieldNumber())), label);
		int[] tags = {2, phoneId};
		// When isTagTrained returns 0 for {2, phoneId}, the row goes into record mode; any other
		// value leaves it in play mode.
		layout.setRecordMode(app.isTagTrained(tags) == 0);
	}
}

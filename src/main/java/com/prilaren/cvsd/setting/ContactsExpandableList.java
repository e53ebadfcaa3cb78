/*
 * Shows contacts in an expandable list backed by a managed cursor sorted by display name with
 * localized collation. The cursor and adapter are rebuilt on resume only while needsReload is set;
 * it starts true and requestReload sets it again. A content observer on the people URI is
 * registered in onCreate and removed in onDestroy. On every resume the adapter is notified if the
 * last-modified value of store 2 changed, and the empty message replaces the list when the cursor
 * has no rows. searchByName binary-searches the cursor, and onScroll shows the first letter of the
 * first visible contact group.
 */
package com.prilaren.cvsd.setting;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactMgr2;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.text.Collator;

/** Show contact list.
Show contact list */
public class ContactsExpandableList extends BaseActivity {
	// Views
	/** Show contacts */
	ExpandableListView expandableList = null;
	/**Contact list*/
	Cursor contactCursor = null;
	/**
	 * Column index of the people ID field in contactCursor.
	 */
	int nameColumn;
	/**
	 * Column index of the display name in contactCursor, read by onScroll.
	 */
	int displayNameColumn;
	private ContactChangeObserver contactObserver = null;
	/**Set when contact changed or activity started*/
	boolean needsReload = true;
	/**Contact adapter*/
	ContactAdapter contactAdapter = null;
	Toast toast = null;

	
	// Handlers
	/**Handle contact expanding event*/
	private ExpandableListView.OnGroupExpandListener groupExpandListener = new GroupExpandListener(this);
	/**Handle contact collapsing event*/
	private ExpandableListView.OnGroupCollapseListener groupCollapseListener = new GroupCollapseListener(this);

	//Handle contact and telephone number clicking event
	private ExpandableListView.OnGroupClickListener groupClickListener = new GroupClickListener(this);

	//Handle telephone clicking event
	private ExpandableListView.OnChildClickListener childClickListener = new ChildClickListener(this);

	/**
	 * Binary search of the contact cursor by display name. Returns the row when
	 * found, otherwise -(insertion point) - 1.
	 */
	static int searchByName(Cursor cursor, int nameColumn, String name) {
		int mid = 0;
		if (cursor != null) {
			// Rows must already be sorted consistently with the default-locale Collator, with null
			// names first; an empty cursor gives high = -1, so the loop is skipped and -1
			// (insertion at row 0) is returned.
			int high = cursor.getCount() - 1;
			Collator collator = Collator.getInstance();
			mid = 0;
			int low = 0;
			int cmp = -1;
			while (high >= low) {
				mid = (high + low) / 2;
				// Moves the shared cursor and leaves it on the last probed row, so a caller that
				// needs the old position must save it.
				cursor.moveToPosition(mid);
				String current = cursor.getString(nameColumn);
				// A null name sorts before every non-null name, and a null row sorts before every
				// non-null search name, which keeps the comparison consistent with nulls coming
				// first.
				if (name == null) {
					if (current == null) {
						cmp = 0;
					} else {
						cmp = -1;
					}
				} else if (current == null) {
					cmp = 1;
				} else {
					cmp = collator.compare(name, current);
				}
				if (cmp == 0) {
					return mid;
				}
				if (cmp > 0) {
					low = mid + 1;
					continue;
				}
				high = mid - 1;
			}
			// When the last comparison was negative, the insertion point is mid; when it was
			// positive, it is mid + 1. Example: rows "Ann", "Cal", searching "Bob": mid 0 gives
			// cmp > 0 and low 1; mid 1 gives cmp < 0 and high 0; the result is -1 - 1 = -2,
			// meaning insertion point 1.
			return -mid - (cmp < 0 ? 1 : 2);
		}
		return mid;
	}

	/** Marks the contact list to be reloaded on the next resume */
	static boolean requestReload(ContactsExpandableList list) {
		list.needsReload = true;
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate passes handler to ActionDialog and posts to it, so it must be set
		// before super.onCreate.
		handler = new ContactsHandler(this);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts_expandable_list);
		expandableList = (ExpandableListView) findViewById(R.id.list);
		queryInput = (EditText) findViewById(R.id.QueryInput);
		emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setText(R.string.NoContacts);

		needsReload = true;
		expandableList.setOnChildClickListener(childClickListener);
		expandableList.setOnGroupClickListener(groupClickListener);
		expandableList.setOnGroupExpandListener(groupExpandListener);
		expandableList.setOnGroupCollapseListener(groupCollapseListener);
		expandableList.setOnItemLongClickListener(itemLongClickListener);
		expandableList.setOnScrollListener(this);
		expandableList.setFastScrollEnabled(true);
		queryInput.addTextChangedListener(new SearchTextWatcher2(this)); // filtering when text changed, including delete text
		contactObserver = new ContactChangeObserver(this, handler);
		// Passing true also notifies the observer about changes under URIs below the people URI.
		getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, contactObserver);
		// Type 2 makes the long-click menu say Dial and query isTagTrained with type 2.
		itemType=2;
	}

	@Override
	protected void onResume() {
		Log2.info("onResume");

		if (needsReload) {
			if (contactCursor != null) {
				// The old cursor is released from the activity's management before it is closed,
				// so the activity does not touch the closed cursor again.
				stopManagingCursor(contactCursor);
				contactCursor.close();
				contactCursor = null;
			}

			String[] projection = new String[] { ContactMgr.getPeopleFieldDisplayName(), ContactMgr.getPeopleFieldID() };

			String Selection=null;
			// Only when getSdkVersion returns 200 or more are rows limited to contacts with a
			// phone number; otherwise every contact row is returned.
			if(SystemUtils.getSdkVersion()>=200) {
				Selection = ContactMgr2.getPeopleFieldHasPhoneNumber() + "=1";
			}
			try {
				// The COLLATE LOCALIZED ascending order is the sort that searchByName depends on.
				contactCursor = managedQuery(ContactMgr.getPeopleContentUri(), projection,
						Selection, null, ContactMgr.getPeopleFieldDisplayName()+ " COLLATE LOCALIZED ASC");
				nameColumn = contactCursor.getColumnIndex(ContactMgr.getPeopleFieldID());
				displayNameColumn = contactCursor.getColumnIndex(ContactMgr.getPeopleFieldDisplayName());

				contactAdapter = new ContactAdapter(this, handler, contactCursor);
				expandableList.setAdapter(contactAdapter);
			} catch (Exception e) {
				Log2.debug("",e);
			}
			needsReload = false;
		}
		
		long version=ObjectStore.getLastModified(this, 2);
		
		// lastVersion advances only when an adapter exists, so a change seen while the adapter is
		// missing is applied on a later resume.
		if (contactAdapter!=null && lastVersion != version) {
			contactAdapter.notifyDataSetChanged(false);
			lastVersion=version;
		}
		
		if (contactCursor != null && contactCursor.getCount() != 0) {
			emptyView.setVisibility(View.GONE);
			expandableList.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			expandableList.setVisibility(View.GONE);
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log2.info("onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log2.info("onDestroy");

		if (contactObserver!=null) {
			getContentResolver().unregisterContentObserver(contactObserver);
			contactObserver=null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (resumed && scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			char firstLetter = '\0'; // initial character
			// The loop runs through position size itself, so it checks visibleItemCount + 1
			// positions starting at the top row.
			final int size = firstVisibleItem + visibleItemCount;

			for (int i = firstVisibleItem; i <= size; ++i) {
				long pos = expandableList.getExpandableListPosition(i);

				// Child rows carry no contact name, so the letter comes from the first group row
				// at or below the top.
				if (ExpandableListView.getPackedPositionType(pos) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					// skip rows that are not groups
					continue;
				}

				int group = ExpandableListView.getPackedPositionGroup(pos);
				// The adapter was built on this same cursor, so its position is saved here and put
				// back after reading the name.
				int oldPos = contactCursor.getPosition(); // restored below
				contactCursor.moveToPosition(group);
				

				String name = contactCursor.getString(displayNameColumn);

				if (name != null && name.length() > 0) {
					firstLetter = name.charAt(0);
				}
				contactCursor.moveToPosition(oldPos);
				break;
			}

			// No group row or an empty or missing name means nothing is shown.
			if (firstLetter == '\0') {
				return;
			}

			if (!listPositionShown) {
				listPositionShown = true;
				listPositionView.setVisibility(View.VISIBLE);
				Log2.info("Show m_oInitialTextView");
			}

			listPositionView.setText(Character.valueOf(firstLetter).toString());
			handler.removeCallbacks(hideListPositionTask);
			handler.postDelayed(hideListPositionTask, 2000); // 大約秀2秒
		}
	}
}

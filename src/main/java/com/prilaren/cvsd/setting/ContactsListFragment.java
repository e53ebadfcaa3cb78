/*
 * Builds its view once, querying the contacts provider and showing the result through
 * ContactAdapter in an ExpandableListView, with a search box that feeds SearchTextWatcher2. Number
 * taps become MSG_SHOW_DIALOG and long presses go to longClickListener, both handled by
 * OperationHandler. Each resume binds the rows again and switches between the list and the
 * NoContacts hint based on the cursor's row count. onDestroy releases the cursors through the
 * adapter.
 */
package com.prilaren.cvsd.setting;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.prilaren.cvsd.R;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactMgr2;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

/**
 * Contacts tab of SettingTab3: the contacts with phone numbers in name order, each opening to its
 * numbers. The rows come from ContactAdapter, as in ContactsExpandableList; their menu, record,
 * play, delete and dial go through OperationHandler.
 */
public class ContactsListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
	ExpandableListView listView = null;
	/** Stays null if the query fails; the list then shows as empty. */
	Cursor contactCursor = null;
	int displayNameColumn;
	ContactAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		// Set before super.onCreate, which passes handler to the dialog manager and posts on it.
		handler = new OperationHandler(this);
		super.onCreate(savedInstanceState);
		// Item type 2 is the number type, the same one ContactAdapter binds its rows with.
		itemType = 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once and reused, as in IndexedListFragment.
		if (rootView != null) {
			return rootView;
		}

		// attachToRoot is false because the fragment container adds the returned view itself.
		rootView = inflater.inflate(R.layout.contacts_expandable_list, container, false);
		listView = (ExpandableListView) rootView.findViewById(R.id.list);
		searchField = (EditText) rootView.findViewById(R.id.QueryInput);
		hintView = (TextView) rootView.findViewById(R.id.empty);
		hintView.setText(R.string.NoContacts);

		String selection = null;
		// From this SDK value up, only contacts with a phone number are queried.
		if (SystemUtils.getSdkVersion() >= 200) {
			// Below this SDK value the selection stays null and every contact is listed, including
			// those with no number.
			selection = ContactMgr2.getPeopleFieldHasPhoneNumber() + "=1";
		}
		try {
			// The sort order has to match the Collator order searchByName relies on.
			contactCursor = this.getActivity().getContentResolver().query(ContactMgr.getPeopleContentUri(),
					new String[] { ContactMgr.getPeopleFieldDisplayName(), ContactMgr.getPeopleFieldID() },
					selection, null, ContactMgr.getPeopleFieldDisplayName() + " COLLATE LOCALIZED ASC");
			// The name column index is computed once, because the cursor's projection never
			// changes.
			displayNameColumn = contactCursor.getColumnIndex(ContactMgr.getPeopleFieldDisplayName());
			adapter = new ContactAdapter(this.getActivity(), handler, contactCursor);
			listView.setAdapter(adapter);
		}
		catch (Exception e) {
			// A failing query leaves adapter null, so refreshList and onDestroy skip it. The
			// listeners below are still attached to the empty list.
			Log2.debug("", e);
		}
		listView.setOnChildClickListener(this);
		listView.setOnItemLongClickListener(this.longClickListener);
		listView.setOnScrollListener(this);
		listView.setFastScrollEnabled(true);
		searchField.addTextChangedListener(new SearchTextWatcher2(this));
		hideKeyboard();
		return rootView;
	}

	@Override
	public void onResume() {
		Log2.debug("onResume");
		refreshList();
		// A null cursor counts as empty, so the hint shows and the list is hidden.
		if (contactCursor != null && contactCursor.getCount() != 0) {
			hintView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		else {
			hintView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// changeCursor closes the contacts cursor and the phone cursors the adapter opened.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/** Binds the open number rows again, so their tag marks follow the engine. */
	@Override
	protected void refreshList() {
		if (adapter != null) {
			// Passing false keeps the open child cursors instead of releasing them, so the views
			// are bound again without querying the phones again.
			adapter.notifyDataSetChanged(false);
		}
	}

	/** A tap on a number opens its menu, as a long press does. */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The tapped row view travels as msg.obj for the handler's dialog.
		handler.sendMessage(handler.obtainMessage(MSG_SHOW_DIALOG, v));
		return true;
	}
}

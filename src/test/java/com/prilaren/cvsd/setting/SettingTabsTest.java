/*
 * Robolectric tests that drive SettingTab3 through its four action-bar tabs: contacts,
 * applications, voice tags and others. open() is the usual entry: it builds Setting, takes the
 * intent Setting started, starts the requested services and builds SettingTab3 from that intent.
 * For any tab but the first, it then waits until the service listens. The static helpers find
 * rows, dialogs, progress bars and message texts in the view trees. record() and menu() press row
 * buttons and row menus, then wait with TestPhone.runUntil until a new dialog appears or its text
 * changes. linked() checks the stored tag list for a type and slot pair, and close() tears down
 * whatever screen a test built.
 */
package com.prilaren.cvsd.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The four tabs of SettingTab3, as Setting opens it on this Android version. */
@RunWith(RobolectricTestRunner.class)
public class SettingTabsTest {
	/**
	 * Set by open() and by tabsWaitForTheService so that close() can run the lifecycle down; it
	 * stays null in a test that never builds SettingTab3.
	 */
	ActivityController<SettingTab3> screen;
	SettingTab3 tab;
	final VSDApplication app = (VSDApplication) TestPhone.app();

	/** Setting starts the engine and the service and opens SettingTab3 on the given tab. */
	void open(int tabIndex) {
		Robolectric.buildActivity(Setting.class).setup();
		// Passing null takes the intent Setting started; the assertion below proves it targets
		// SettingTab3, so the same intent carries Setting's extras into the tab screen.
		Intent next = TestPhone.nextStarted(null);
		assertEquals(SettingTab3.class.getName(), next.getComponent().getClassName());
		// Services must start before SettingTab3 is built; tabsWaitForTheService shows that
		// without them the screen finishes at once with NotReady.
		TestPhone.startRequestedServices();
		tab = (screen = Robolectric.buildActivity(SettingTab3.class, next).setup()).get();
		assertEquals(4, tab.getActionBar().getTabCount());
		// Tab 0 is already selected after setup, so only other tabs wait for the service (up to
		// 5000 ms) before being selected.
		if (tabIndex != 0) {
			assertTrue(TestPhone.runUntil(app::isServiceListening, 5000));
			select(tabIndex);
		}
	}

	/** Closing the screen closes the contacts tab's cursors, which would otherwise be finalized later. */
	@After
	public void close() {
		if (screen != null) {
			// Pause, stop, destroy in lifecycle order; skipping the pause or stop would not be a
			// lifecycle Robolectric allows from resumed.
			screen.pause().stop().destroy();
		}
	}

	void select(int tabIndex) {
		ActionBar bar = tab.getActionBar();
		bar.selectTab(bar.getTabAt(tabIndex));
		// Gives the tab switch's posted work 100 ms to run, so currentFragment refers to the new
		// tab's fragment.
		TestPhone.run(100);
	}

	/** The row at a list position, after the list has laid out its rows. */
	static ListItemLayout row(ListView list, int position) {
		shadowOf(list).populateItems();
		// Child views are indexed from the first visible row, so position 3 with first visible
		// position 1 is child 2.
		return (ListItemLayout) list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** The first view under root that shows the text s, or with s null the first ProgressBar. */
	static View find(View root, String s) {
		// With s null, only a ProgressBar matches; otherwise only a TextView whose whole text
		// equals s, checked depth-first with the parent before its children.
		if (s == null ? root instanceof ProgressBar : root instanceof TextView && ((TextView) root).getText().toString().equals(s)) {
			return root;
		}
		// The instanceof test in the loop condition makes a leaf view skip the loop and fall
		// through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), s);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The action dialog's progress bar and, above it, its message. */
	static ProgressBar progress(Dialog d) {
		return (ProgressBar) find(d.getWindow().getDecorView(), null);
	}

	static String message(Dialog d) {
		// Takes the first child of the progress bar's parent as the message, so it depends on the
		// dialog laying out its message before the bar in one group.
		return ((TextView) ((ViewGroup) progress(d).getParent()).getChildAt(0)).getText().toString();
	}

	/** The dialog that a click opens (it may already have closed again). */
	static Dialog opened(Runnable click) {
		// Remembered by identity: the wait below ends on any newer dialog, even one that has
		// already closed, which is why callers may get a dialog that is no longer showing.
		Dialog before = latest();
		click.run();
		assertTrue(TestPhone.runUntil(() -> latest() != before, 3000));
		return latest();
	}

	/**
	 * Records a tag for the row: its Record button opens the record dialog, which asks for the first
	 * utterance, beeps, hears the word and plays it back, closing on success or showing what failed.
	 */
	Dialog record(ListItemLayout r, String word) throws Exception {
		// Audio is queued before the click so the dialog hears it; null queues no samples, which
		// is the silent case failedRecordingsShowTheirMessage expects to end in NoSpeak.
		TestPhone.speak(word == null ? new short[0] : TestPhone.wav(word));
		Dialog d = opened(r.recordButton::performClick);
		String first = tab.getText(R.string.RecordFirstUtterance).toString();
		// Waits up to 15000 ms for either outcome: success closes the dialog, and failure keeps it
		// open but replaces the first-utterance prompt with another message.
		assertTrue(TestPhone.runUntil(() -> !d.isShowing() || !first.equals(message(d)), 15000));
		return d;
	}

	/** A tap on a row opens its menu; picks the item with the given text. */
	void menu(ListView list, int position, int item) {
		ListItemLayout r = row(list, position);
		// Position and id are both passed as the position, as the list's click listener receives
		// them.
		AlertDialog m = (AlertDialog) opened(() -> list.performItemClick(r, position, position));
		assertTrue(m.isShowing());
		ListView items = m.getListView();
		shadowOf(items).populateItems();
		int i = 0;
		// Linear search for the item text, with no bound of its own, so the item must be present
		// in the menu.
		while (!tab.getText(item).toString().equals(items.getAdapter().getItem(i).toString())) {
			i++;
		}
		shadowOf(m).clickOnItem(i);
		TestPhone.run(100);
	}

	/** A tag trained straight in the engine and linked in the stored tag list, as recording leaves it. */
	void train(int type, int slot, String word) throws Exception {
		// TestPhone.train returns 0 on success; the link step afterwards makes the tag show up in
		// the voice tags list.
		assertEquals(0, TestPhone.train(type, slot, TestPhone.wav(word)));
		VSDApplication.updateVoiceTagLinks(app, type, slot);
	}

	static boolean linked(int type, int slot) {
		// Loads every stored entry for 2 and matches on both type and slot, so a tag of another
		// type in the same slot does not count.
		for (CacheEntry e : new ObjectStore(TestPhone.app()).loadObjects(2)) {
			if (e.type == type && e.slot == slot) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void contactsTabRecordsANumbersTagThenVoiceTagsTabDialsIt() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		open(0);
		ExpandableListView list = ((ContactsListFragment) tab.currentFragment).listView;
		// After expanding, position 0 is Alice's group row and position 1 her number.
		list.expandGroup(0);
		ListItemLayout r = row(list, 1);
		assertEquals("5551234", r.getTitleText());
		assertEquals(View.VISIBLE, r.recordButton.getVisibility());

		Dialog d = record(r, "alice");
		// Closed, with its message still the first prompt, is the success case.
		assertTrue(!d.isShowing());
		assertEquals(tab.getText(R.string.RecordFirstUtterance).toString(), message(d));
		// isTagTrained returns 0 for a trained pair and nonzero otherwise, as the delete test
		// shows.
		assertEquals(0, app.isTagTrained(new int[] {2, phone}));
		// The row is fetched again because recording changes which buttons it shows.
		r = row(list, 1);
		assertEquals(View.VISIBLE, r.voiceTagImage.getVisibility());
		assertEquals(View.VISIBLE, r.playButton.getVisibility());
		assertEquals(View.GONE, r.recordButton.getVisibility());
		assertTrue(linked(2, phone));

		select(2);
		VoiceTagSettingFragment tags = (VoiceTagSettingFragment) tab.currentFragment;
		assertTrue(TestPhone.runUntil(() -> tags.items.size() == 1, 5000));
		assertEquals("Alice", row(tags.listView, 0).getTitleText());
		menu(tags.listView, 0, R.string.Dial);
		// Passing the tab takes the intent started from that activity, here the call for the
		// dialled number.
		Intent call = TestPhone.nextStarted(tab);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
	}

	@Test
	public void applicationsTabRecordsAnAppsTagAndLaunchesIt() throws Exception {
		TestPhone.registerContacts();
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");
		// The activity and launcher filter give the applications tab exactly one entry, labelled
		// Notes.
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		info.nonLocalizedLabel = "Notes";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
		open(1);
		APListFragment apps = (APListFragment) tab.currentFragment;
		assertEquals(1, apps.items.size());
		ListItemLayout r = row(apps.listView, 0);
		assertEquals("Notes", r.getTitleText());
		int slot = apps.items.get(0).slot;

		assertTrue(!record(r, "bob").isShowing());
		assertEquals(0, app.isTagTrained(new int[] {1, slot}));
		assertEquals(View.VISIBLE, row(apps.listView, 0).playButton.getVisibility());
		assertTrue(linked(1, slot));
		menu(apps.listView, 0, R.string.Launch);
		Intent launch = TestPhone.nextStarted(tab);
		assertEquals(notes, launch.getComponent());
	}

	@Test
	public void voiceTagsTabPlaysATagWithProgressAndDeletesIt() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		open(0);
		// Trained straight in the engine, so this test does not depend on the record dialog.
		train(2, phone, "alice");
		select(2);
		VoiceTagSettingFragment tags = (VoiceTagSettingFragment) tab.currentFragment;
		assertTrue(TestPhone.runUntil(() -> tags.items.size() == 1, 5000));

		Dialog play = opened(row(tags.listView, 0).playButton::performClick);
		// The play dialog names the contact and the phone type label.
		assertEquals("Alice, Mobile", message(play));
		assertTrue(TestPhone.runUntil(() -> !play.isShowing(), 10000));
		ProgressBar bar = progress(play);
		// When playing ends, the bar has moved and stands at its maximum, so progress was reported
		// until the end.
		assertTrue(bar.getProgress() > 0);
		assertEquals(bar.getMax(), bar.getProgress());

		menu(tags.listView, 0, R.string.DeleteVoiceTag);
		AlertDialog confirm = (AlertDialog) latest();
		assertEquals(tab.getText(R.string.ConfirmDeleteVoiceTag).toString(), message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPhone.run(200);
		// Nonzero: the engine no longer holds the tag after the confirmed delete.
		assertNotEquals(0, app.isTagTrained(new int[] {2, phone}));
		assertEquals(0, tags.items.size());
		assertEquals(View.VISIBLE, tags.hintView.getVisibility());
		assertTrue(!linked(2, phone));
	}

	@Test
	public void othersTabCameraCheckboxRegistersTheCameraKeyReceiver() {
		open(3);
		VoiceSettingsFragment others = (VoiceSettingsFragment) tab.currentFragment;
		ListView prefs = others.getView().findViewById(android.R.id.list);
		shadowOf(prefs).populateItems();
		int camera = 0;
		// Finds the adapter position of the camera preference by key; there is no bound, so the
		// key must be listed.
		while (!"Long press camera button".equals(((android.preference.Preference) prefs.getAdapter().getItem(camera)).getKey())) {
			camera++;
		}
		// On this Android version the wired headset option is absent and the search button option
		// is disabled.
		assertNull(others.findPreference("Long press wired headset button"));
		assertTrue(!others.findPreference("Long press search button").isEnabled());
		Intent key = new Intent(Intent.ACTION_CAMERA_BUTTON);
		assertTrue(!shadowOf(app).hasReceiverForIntent(key));
		// Each click toggles the checkbox: the first registers a camera-button receiver and the
		// second unregisters it.
		prefs.performItemClick(prefs.getChildAt(camera), camera, camera);
		TestPhone.run(100);
		assertTrue(app.isCameraLongPress());
		assertTrue(shadowOf(app).hasReceiverForIntent(key));
		prefs.performItemClick(prefs.getChildAt(camera), camera, camera);
		TestPhone.run(100);
		assertTrue(!shadowOf(app).hasReceiverForIntent(key));
	}

	@Test
	public void failedRecordingsShowTheirMessage() throws Exception {
		TestPhone.registerContacts();
		int alice = TestPhone.addContact("Alice", "111", Phone.TYPE_MOBILE);
		int bob = TestPhone.addContact("Bob", "222", Phone.TYPE_HOME);
		open(0);
		ExpandableListView list = ((ContactsListFragment) tab.currentFragment).listView;
		list.expandGroup(0);
		// With both groups expanded, positions are 0 Alice, 1 her number, 2 Bob and 3 his number.
		list.expandGroup(1);

		Dialog silent = record(row(list, 1), null);
		assertTrue(silent.isShowing());
		assertEquals(tab.getText(R.string.NoSpeak).toString(), message(silent));
		assertNotEquals(0, app.isTagTrained(new int[] {2, alice}));
		// Closed by hand because a failed recording leaves its dialog open.
		silent.dismiss();
		TestPhone.run(100);

		assertTrue(!record(row(list, 1), "alice").isShowing());
		// Recording the same word for Bob after Alice fails as too similar, and Bob gets neither a
		// model nor a link.
		Dialog same = record(row(list, 3), "alice");
		assertTrue(same.isShowing());
		assertEquals(tab.getText(R.string.TrainFailSimilar).toString(), message(same));
		assertNotEquals(0, app.isTagTrained(new int[] {2, bob}));
		assertTrue(!linked(2, bob));
	}

	@Test
	public void tabsWaitForTheService() throws Exception {
		Robolectric.buildActivity(Setting.class).setup();
		Intent next = TestPhone.nextStarted(null);
		// Without the service the screen says NotReady and closes.
		assertTrue(Robolectric.buildActivity(SettingTab3.class, next).create().get().isFinishing());
		assertEquals(TestPhone.app().getText(R.string.NotReady).toString(), ShadowToast.getTextOfLatestToast());

		TestPhone.startRequestedServices();
		// While the service loads, the voice tags tab shows Initializing. Its loaders wait on its tag
		// store while the test holds it, as on a slow first load.
		Field store = app.service.getClass().getDeclaredField("voiceTagStore");
		store.setAccessible(true);
		Dialog loading;
		synchronized (store.get(app.service)) {
			tab = (screen = Robolectric.buildActivity(SettingTab3.class, next).setup()).get();
			select(2);
			assertTrue(!app.isServiceListening());
			loading = latest();
			assertTrue(loading instanceof ProgressDialog && loading.isShowing());
			View text = find(loading.getWindow().getDecorView(), tab.getText(R.string.Initializing).toString());
			assertTrue(text instanceof TextView && text.isShown());
		}
		// Once the lock is released, the loaders finish and the Initializing dialog closes within
		// 5000 ms.
		assertTrue(TestPhone.runUntil(() -> !loading.isShowing(), 5000));
		assertTrue(app.isServiceListening());
		VoiceTagSettingFragment tags = (VoiceTagSettingFragment) tab.currentFragment;
		// No tags are trained, so the hint shows NoData.
		assertEquals(tab.getText(R.string.NoData).toString(), tags.hintView.getText().toString());
		assertEquals(View.VISIBLE, tags.hintView.getVisibility());
	}
}

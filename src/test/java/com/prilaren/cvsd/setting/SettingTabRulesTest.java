/*
 * Checks the edge cases behind the settings tabs. It reuses SettingTabActivitiesTest's shadows and
 * helpers, so the same static screen is built by openTab and closed after each test. The cases
 * are: the screen closing when the service is not running, and the contacts tab's empty state with
 * a silent recording. Also covered are app marks that must not come from number tags, list labels
 * for app, typed, custom and missing rows, a nameless contact while scrolling, and playback of a
 * recording with no positive sample.
 */
package com.prilaren.cvsd.setting;

import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.app;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.installApps;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.open;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.openTab;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.row;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.startService;
import static com.prilaren.cvsd.setting.SettingTabActivitiesTest.storedTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules and error paths that SettingTab's jobs rest on, with the tab host of SettingTabActivitiesTest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingTabActivitiesTest.RealActivityGroup.class, SettingTabActivitiesTest.RealTabActivity.class,
		SettingTabActivitiesTest.RealTabHost.class, SettingTabActivitiesTest.RealTabSpec.class,
		SettingTabActivitiesTest.NoSdkSandbox.class})
public class SettingTabRulesTest {
	@After
	public void close() {
		SettingTabActivitiesTest.closeScreen();
	}

	@Test
	public void settingTabClosesWithoutTheService() {
		// No service is started, so create alone ends the screen; no controller is kept, so
		// closeScreen has nothing to do here.
		SettingTab tab = Robolectric.buildActivity(SettingTab.class).create().get();
		assertTrue(tab.isFinishing());
		assertEquals(tab.getText(R.string.NotReady), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactsTabShowsNewContactsAndKeepsNoTagForSilence() throws Exception {
		TestPhone.registerContacts();
		ContactsExpandableList list = openTab("tab1");
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		assertEquals(list.getText(R.string.NoContacts), list.emptyView.getText());

		// Added after the tab has loaded; switching away and back is what makes the tab show it.
		int phone = TestPhone.addContact("Bob", "5555678", Phone.TYPE_HOME);
		TestPhone.run(100);
		SettingTabActivitiesTest.tab.getTabHost().setCurrentTabByTag("tab2");
		SettingTabActivitiesTest.tab.getTabHost().setCurrentTabByTag("tab1");
		TestPhone.run(100);
		assertEquals(View.VISIBLE, list.expandableList.getVisibility());
		assertEquals(1, list.expandableList.getExpandableListAdapter().getGroupCount());

		// Silence: the record dialog stays open telling so; no tag is trained or stored.
		list.expandableList.expandGroup(0);
		shadowOf(list.expandableList).populateItems();
		// An empty sample array means the microphone hears only silence.
		TestPhone.speak(new short[0]);
		AlertDialog record = open(row(list.expandableList, 1).recordButton::performClick);
		// The message is the first child of the dialog's own view.
		TextView message = (TextView) ((ViewGroup) shadowOf(record).getView()).getChildAt(0);
		// The dialog stays shown, so the message changing to NoSpeak is the sign that recording
		// has ended.
		assertTrue(TestPhone.runUntil(() -> list.getText(R.string.NoSpeak).equals(message.getText()), 10000));
		assertTrue(record.isShowing());
		assertNotEquals(0, app().isTagTrained(new int[] {2, phone}));
		// Either nothing was ever stored (null) or the stored list is empty.
		assertTrue(storedTags() == null || storedTags().isEmpty());
	}

	@Test
	public void applicationsTabMarksOnlyAppTagsAndUnmarksADeletedOne() throws Exception {
		installApps("Maps", "Notes");
		startService();
		ArrayList<CacheEntry> apps = new ObjectStore(app()).loadObjects(1);
		assertEquals("Maps", apps.get(0).voiceName);
		// Maps has an app tag; a number's tag whose phone row id equals Notes' slot leaves Notes unmarked.
		train(1, apps.get(0).slot, "alice");
		// Type 2 with the same number as Notes' slot; only a type 1 tag may mark an app.
		train(2, apps.get(1).slot, "bob");
		ApplicationList list = openTab("tab2");
		shadowOf(list.listView).populateItems();
		ListItemLayout maps = row(list.listView, 0);
		assertEquals(View.VISIBLE, maps.playButton.getVisibility());
		assertEquals(View.VISIBLE, row(list.listView, 1).recordButton.getVisibility());

		// A long press opens the same menu; its Delete asks, then unmarks the app.
		AlertDialog menu = open(() -> list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, maps, 0, 0));
		// Item 1 of the menu is taken as Delete here; its confirm dialog is waited for in turn.
		AlertDialog delete = open(() -> shadowOf(menu).clickOnItem(1));
		assertEquals(list.getText(R.string.DeleteVoiceTag), shadowOf(delete).getTitle());
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPhone.run(100);
		assertNotEquals(0, app().isTagTrained(new int[] {1, apps.get(0).slot}));
		assertEquals(View.VISIBLE, row(list.listView, 0).recordButton.getVisibility());
	}

	@Test
	public void voiceTagsTabLabelsAppsAndNumbers() throws Exception {
		TestPhone.registerContacts();
		int mobile = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		int boat = TestPhone.addContact("Dan", "5552222", Phone.TYPE_CUSTOM);
		ContentValues label = new ContentValues();
		label.put(Phone.LABEL, "Boat");
		// Puts a label on Dan's custom-type row; the voice-tag list is expected to show it in
		// place of the type's name.
		app().getContentResolver().update(ContentUris.withAppendedId(Data.CONTENT_URI, boat), label, null, null);
		startService();
		ArrayList<CacheEntry> tags = new ArrayList<>();
		// Type 1 with slot 3 and no number is an app tag; its row shows the Application text.
		tags.add(entry(1, 3, "Maps", null, -1));
		tags.add(entry(2, mobile, "Alice", "5551234", Phone.TYPE_MOBILE));
		tags.add(entry(2, boat, "Dan", "5552222", Phone.TYPE_CUSTOM));
		// A custom number whose phone row is gone falls back to the type's name.
		tags.add(entry(2, 999, "Zed", "5559999", Phone.TYPE_CUSTOM));
		// Written straight to the store after the service started, so the tab reads these four
		// entries.
		new ObjectStore(app()).saveObjects(tags, 2, true);

		VoiceTagList list = openTab("tab3");
		shadowOf(list.listView).populateItems();
		String[] rows = new String[list.listView.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = row(list.listView, i).getTitleText() + ": " + row(list.listView, i).getDescriptionText();
		}
		// Sorted as "title: description" strings so the row order does not matter.
		Arrays.sort(rows);
		assertEquals("[Alice: 5551234, Mobile, Dan: 5552222, Boat, Maps: " + list.getText(R.string.Application)
				+ ", Zed: 5559999, Custom]", Arrays.toString(rows));
	}

	@Test
	public void contactsTabScrollsPastAContactWithoutAName() {
		TestPhone.registerContacts();
		// A null name leaves the display name unset on the name row.
		TestPhone.addContact(null, "5550000", Phone.TYPE_HOME);
		ContactsExpandableList list = openTab("tab1");
		list.onScrollStateChanged(list.expandableList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 0, visible count 1 and total 1 put the scroll on the nameless contact, and
		// the position indicator must stay invisible.
		list.onScroll(list.expandableList, 0, 1, 1);
		assertEquals(View.INVISIBLE, list.listPositionView.getVisibility());
	}

	/** A recording with no sample above zero (nothing to scale it by) still plays to its end */
	@Test
	public void voiceTagsTabPlaysARecordingWithNoPositiveSample() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		startService();
		short[] samples = TestPhone.wav("alice");
		for (int i = 0; i < samples.length; i++) {
			// Each sample becomes minus its absolute value, so 120 becomes -120; -32768 stays as
			// it is because the arithmetic runs in int before the cast.
			samples[i] = (short) -Math.abs(samples[i]);
		}
		assertEquals(0, TestPhone.train(2, phone, samples));
		VSDApplication.updateVoiceTagLinks(app(), 2, phone);
		VoiceTagList list = openTab("tab3");
		shadowOf(list.listView).populateItems();
		AlertDialog play = open(row(list.listView, 0).playButton::performClick);
		// The dialog closing within 5000 ms is the whole check.
		assertTrue(TestPhone.runUntil(() -> !play.isShowing(), 5000));
	}

	/** Trains the engine's tag for the type and slot on the word, frame by frame as the record dialog does */
	static void train(int type, int slot, String word) throws Exception {
		// Fails the test unless the engine's last answer is 0.
		assertEquals(0, TestPhone.train(type, slot, TestPhone.wav(word)));
	}

	static CacheEntry entry(int type, int slot, String name, String number, int phoneType) {
		CacheEntry e = new CacheEntry();
		e.type = type;
		e.slot = slot;
		// priority carries the phone type, such as Phone.TYPE_CUSTOM for Dan or -1 for the app
		// entry.
		e.priority = phoneType;
		e.number = number;
		// voiceName and tagName are given the same name.
		e.voiceName = e.tagName = name;
		return e;
	}
}

/*
 * Drives the four settings tabs (contacts, applications, voice tags and other preferences) through
 * real tab activities. openTab starts the voice service, builds SettingTab, switches to a tab and
 * returns that tab's activity. record, menu and open then click rows and dialogs, using runUntil
 * to wait for dialogs to appear or close. Recordings come from WAV files heard through the
 * shadowed microphone, and results are checked in the engine, the stored tag list and the row
 * buttons. The static screen and tab are shared with SettingTabRulesTest, and closeScreen must run
 * after each test.
 */
package com.prilaren.cvsd.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SettingTab (before Android 3.0) as the phone runs it: the platform's TabActivity and TabHost start each tab's
 * activity. Robolectric's own tab shadows fake a tab host without tabs; the shadows below step them aside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingTabActivitiesTest.RealActivityGroup.class, SettingTabActivitiesTest.RealTabActivity.class,
		SettingTabActivitiesTest.RealTabHost.class, SettingTabActivitiesTest.RealTabSpec.class,
		SettingTabActivitiesTest.NoSdkSandbox.class})
public class SettingTabActivitiesTest {
	// Declares no methods, so ActivityGroup's platform code runs unchanged.
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	// Extends the group shadow so TabActivity keeps the same activity shadow.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** No SDK sandbox here (the platform asks its package manager, which Robolectric does not answer). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	// Shared with SettingTabRulesTest; set by openTab and cleared by closeScreen.
	static SettingTab tab;
	static ActivityController<SettingTab> screen;

	static VSDApplication app() {
		return (VSDApplication) TestPhone.app();
	}

	/** Starts the service as the main screen does and waits until it is ready. */
	static void startService() {
		VoiceTagActions.startVoiceService(app(), null);
		// Ready here means isServiceListening, waited for up to 5000 ms, which is 100 looper
		// steps.
		assertTrue(TestPhone.runUntil(() -> app().isServiceListening(), 5000));
	}

	static <T> T openTab(String tag) {
		startService();
		// setup takes the activity through its start-up; the controller is kept so closeScreen can
		// tear it down.
		tab = (screen = Robolectric.buildActivity(SettingTab.class).setup()).get();
		// Switching tabs starts that tab's activity through the TabHost, and the 300 ms let it
		// load.
		tab.getTabHost().setCurrentTabByTag(tag);
		TestPhone.run(300);
		// Unchecked cast: the caller's variable type picks T, so a tab tag of the wrong kind fails
		// with ClassCastException at the call.
		return (T) tab.getCurrentActivity();
	}

	/**
	 * Closing the screen closes the contacts tab's cursor, as the phone closes an activity's managed cursors (Robolectric
	 * keeps them open, and one finalized later, while the adapter still reads it, would crash the test JVM).
	 */
	@After
	public void close() {
		closeScreen();
	}

	static void closeScreen() {
		if (screen != null) {
			// Fetched before destroy, under tab1, so its managed cursors can still be reached
			// after the screen is torn down.
			Activity contacts = tab.getLocalActivityManager().getActivity("tab1");
			screen.pause().stop().destroy();
			for (Cursor c : shadowOf(contacts).getManagedCursors()) {
				c.close();
			}
			// Cleared so a later call, or one with no screen opened, does nothing.
			screen = null;
		}
	}

	/** Clicks, then waits for the dialog that the click opens */
	static AlertDialog open(Runnable click) {
		// A change of the latest dialog, not just its presence, marks the new one, so a dialog
		// left over from an earlier step is not mistaken for it.
		Dialog before = ShadowDialog.getLatestDialog();
		click.run();
		assertTrue(TestPhone.runUntil(() -> ShadowDialog.getLatestDialog() != before, 3000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Speaks the word, clicks the row's Record button and waits until the record dialog closes */
	static void record(ListItemLayout row, String word) throws Exception {
		TestPhone.speak(TestPhone.wav(word));
		// The microphone source is set before the click, so recording hears the word from its
		// start.
		AlertDialog record = open(row.recordButton::performClick);
		assertEquals(row.getContext().getText(R.string.RecordVoiceTag), shadowOf(record).getTitle());
		// The record dialog closing is taken as the end of recording; 10000 ms covers the word and
		// the silence after it.
		assertTrue(TestPhone.runUntil(() -> !record.isShowing(), 10000));
	}

	/** Clicks the row, then the item of its menu (dialog 1500) */
	static void menu(ListView list, View row, CharSequence item) {
		// The position is taken from the view, which differs from the child index once the list
		// has scrolled.
		int pos = list.getPositionForView(row);
		AlertDialog menu = open(() -> list.performItemClick(row, pos, list.getItemIdAtPosition(pos)));
		// The item is picked by its text, not by its place in the menu.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
		TestPhone.run(100);
	}

	static ListItemLayout row(ListView list, int i) {
		// The child index counts laid-out rows only, so populateItems must have run first.
		return (ListItemLayout) list.getChildAt(i);
	}

	static void installApps(String... names) {
		for (String name : names) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.applicationInfo = new ApplicationInfo();
			// Both package names are set so the launcher entry names its app.
			info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.example." + name;
			// For example, Maps gives package com.example.Maps with activity
			// com.example.Maps.Main, as the launch check expects.
			info.activityInfo.name = "com.example." + name + ".Main";
			info.nonLocalizedLabel = name;
			// Added only as answers to a MAIN/LAUNCHER query; no package is installed.
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
		}
	}

	static ArrayList<CacheEntry> storedTags() {
		// Returns null when nothing was ever stored, which the rules test allows for.
		return new ObjectStore(app()).loadObjects(2);
	}

	@Test
	public void contactsTabRecordsANumbersTagAndDialsIt() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		TestPhone.addContact("Bob", "5555678", Phone.TYPE_HOME);
		TestPhone.addContact("Carol", "5550000", Phone.TYPE_HOME);
		ContactsExpandableList list = openTab("tab1");
		ExpandableListView lv = list.expandableList;
		// One group per contact; groups stay collapsed until clicked.
		assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
		shadowOf(lv).populateItems();
		// Clicking the first group expands it, and the second populateItems lays out its children,
		// so row 1 is Alice's number under the group row.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		shadowOf(lv).populateItems();
		assertEquals("5551234", row(lv, 1).getTitleText());
		assertEquals(View.VISIBLE, row(lv, 1).recordButton.getVisibility());

		record(row(lv, 1), "alice");
		// isTagTrained answers 0 for a trained {type, slot}; type 2 with the phone row id is a
		// number's tag.
		assertEquals(0, app().isTagTrained(new int[] {2, phone}));
		assertEquals("Alice", storedTags().get(0).tagName);
		assertEquals(View.VISIBLE, row(lv, 1).playButton.getVisibility());

		menu(lv, row(lv, 1), list.getText(R.string.Dial));
		assertEquals("Alice, Mobile", list.title);
		// Dial starts an ACTION_CALL activity whose data is tel: followed by the number.
		Intent call = TestPhone.nextStarted(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		// The search box moves to the contact's group, past the open contact's number row.
		list.queryInput.setText("Car");
		assertEquals(ExpandableListView.getPackedPositionForGroup(2), lv.getSelectedPosition());
	}

	@Test
	public void applicationsTabRecordsAnAppsTagAndLaunchesIt() throws Exception {
		installApps("Maps", "Notes");
		ApplicationList list = openTab("tab2");
		shadowOf(list.listView).populateItems();
		assertEquals(2, list.listView.getChildCount());
		assertEquals("Maps", row(list.listView, 0).getTitleText());
		assertEquals(View.VISIBLE, row(list.listView, 0).recordButton.getVisibility());

		record(row(list.listView, 0), "alice");
		// The app's slot is read from the list item, since the service picks it.
		assertEquals(0, app().isTagTrained(new int[] {1, list.items.get(0).slot}));
		assertEquals("Maps", storedTags().get(0).voiceName);
		assertEquals(View.VISIBLE, row(list.listView, 0).playButton.getVisibility());

		menu(list.listView, row(list.listView, 0), list.getText(R.string.Launch));
		assertEquals(new ComponentName("com.example.Maps", "com.example.Maps.Main"), TestPhone.nextStarted(null).getComponent());

		list.queryInput.setText("No");
		// No matches Notes, the second row.
		assertEquals(1, list.listView.getSelectedItemPosition());
	}

	@Test
	public void voiceTagsTabPlaysAndDeletesATag() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		ContactsExpandableList contacts = openTab("tab1");
		contacts.expandableList.expandGroup(0);
		shadowOf(contacts.expandableList).populateItems();
		record(row(contacts.expandableList, 1), "alice");

		tab.getTabHost().setCurrentTabByTag("tab3");
		VoiceTagList list = (VoiceTagList) tab.getCurrentActivity();
		TestPhone.run(300);
		shadowOf(list.listView).populateItems();
		assertEquals(1, list.listView.getChildCount());
		ListItemLayout row = row(list.listView, 0);
		assertEquals("Alice", row.getTitleText());

		AtomicInteger played = new AtomicInteger();
		// Adds up the length of every buffer written to an AudioTrack; more than 8000 shows
		// playback went well past its start.
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
		AlertDialog play = open(row.playButton::performClick);
		assertEquals(list.getText(R.string.PlayVoiceTag), shadowOf(play).getTitle());
		assertTrue(TestPhone.runUntil(() -> !play.isShowing(), 5000));
		assertTrue("played " + played, played.get() > 8000);

		// The menu's Delete opens a confirm dialog, which open waits for.
		AlertDialog delete = open(() -> menu(list.listView, row, list.getText(R.string.DeleteVoiceTag)));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPhone.run(100);
		// A non-zero answer means the engine no longer holds the tag.
		assertNotEquals(0, app().isTagTrained(new int[] {2, phone}));
		assertEquals(0, list.items.size());
		assertEquals(0, storedTags().size());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
	}

	@Test
	public void othersTabCameraCheckboxTurnsTheCameraKeyOnAndOff() {
		OthersActivity others = openTab("tab4");
		ListView prefs = others.getListView();
		shadowOf(prefs).populateItems();
		int camera = 0;
		// Found by key so the test does not depend on the order of the preferences.
		while (!"Long press camera button".equals(((Preference) prefs.getAdapter().getItem(camera)).getKey())) {
			camera++;
		}
		Intent key = new Intent(Intent.ACTION_CAMERA_BUTTON);
		// The first click turns the setting on and the second turns it off; each time, the app's
		// receiver for the camera key must appear or vanish with it.
		for (boolean on : new boolean[] {true, false}) {
			prefs.performItemClick(prefs.getChildAt(camera), camera, camera);
			TestPhone.run(100);
			assertEquals(on, app().isCameraLongPress());
			assertEquals(on, shadowOf(app()).hasReceiverForIntent(key));
		}
	}
}

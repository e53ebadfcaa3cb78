package com.prilaren.cvsd.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SettingTab (before Android 3.0) as the phone runs it: the platform's own TabActivity and TabHost start each
 * tab's activity. Robolectric's tab shadows stand in a tab host without tabs; the shadows below step them aside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingTabActivitiesTest.RealActivityGroup.class, SettingTabActivitiesTest.RealTabActivity.class,
		SettingTabActivitiesTest.RealTabHost.class, SettingTabActivitiesTest.RealTabSpec.class,
		SettingTabActivitiesTest.NoSdkSandbox.class})
public class SettingTabActivitiesTest {
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** This phone has no SDK sandbox (the platform would ask its package manager, which Robolectric does not answer). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	static VSDApplication app() {
		return (VSDApplication) TestPhone.app();
	}

	SettingTab tab;

	/** Starts the service as the main screen does, waits until it is ready, opens SettingTab and the tab. */
	<T> T openTab(String tag) {
		VoiceTagActions.startVoiceService(app(), null);
		assertTrue(TestPhone.runUntil(() -> app().isServiceListening(), 5000));
		tab = Robolectric.buildActivity(SettingTab.class).setup().get();
		tab.getTabHost().setCurrentTabByTag(tag);
		TestPhone.run(100);
		return (T) tab.getCurrentActivity();
	}

	/** Clicks, then waits for the dialog that the click opens */
	static AlertDialog open(Runnable click) {
		Dialog before = ShadowDialog.getLatestDialog();
		click.run();
		assertTrue(TestPhone.runUntil(() -> ShadowDialog.getLatestDialog() != before, 3000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Speaks the word to the microphone, clicks the row's Record button and waits until the record dialog closes. */
	static void record(ListItemLayout row, String word) throws Exception {
		TestPhone.speak(TestPhone.wav(word));
		AlertDialog record = open(row.recordButton::performClick);
		assertEquals(row.getContext().getText(R.string.RecordVoiceTag), shadowOf(record).getTitle());
		assertTrue(TestPhone.runUntil(() -> !record.isShowing(), 10000));
	}

	/** Clicks the row, then the item of its menu (dialog 1500) */
	static void menu(ListView list, View row, CharSequence item) {
		int pos = list.getPositionForView(row);
		AlertDialog menu = open(() -> list.performItemClick(row, pos, list.getItemIdAtPosition(pos)));
		int i = 0;
		while (!item.equals(shadowOf(menu).getItems()[i])) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
		TestPhone.run(100);
	}

	/** Trains the engine's tag for the type and slot on the word, as the record dialog does */
	static void train(int type, int slot, String word) throws Exception {
		short[] wave = TestPhone.wav(word);
		assertEquals(0, app().startTraining(new int[] {type, slot}));
		int r = -10;
		for (int at = 0; r == -10 && at < wave.length + 8000; at += 640) {
			short[] frame = new short[640];
			System.arraycopy(wave, Math.min(at, wave.length), frame, 0, Math.max(0, Math.min(640, wave.length - at)));
			r = app().addTrainSample(frame);
		}
		app().releaseTraining();
		assertEquals(0, r);
	}

	static void installApps(String... names) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (String name : names) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.example." + name.toLowerCase();
			info.activityInfo.name = "com.example." + name.toLowerCase() + ".Main";
			info.nonLocalizedLabel = name;
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
		}
	}

	static ArrayList<CacheEntry> storedTags() {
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
		assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		shadowOf(lv).populateItems();
		ContactListItemLayout row = (ContactListItemLayout) lv.getChildAt(1);
		assertEquals("5551234", row.getTitleText());
		assertEquals(View.VISIBLE, row.recordButton.getVisibility());

		record(row, "alice");
		assertEquals(0, app().isTagTrained(new int[] {2, phone}));
		assertEquals("Alice", storedTags().get(0).tagName);
		row = (ContactListItemLayout) lv.getChildAt(1);
		assertEquals(View.VISIBLE, row.playButton.getVisibility());

		menu(lv, row, list.getText(R.string.Dial));
		assertEquals("Alice, Mobile", list.title);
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
		ListItemLayout row = (ListItemLayout) list.listView.getChildAt(0);
		assertEquals("Maps", row.getTitleText());
		assertEquals(View.VISIBLE, row.recordButton.getVisibility());

		record(row, "alice");
		int slot = list.items.get(0).slot;
		assertEquals(0, app().isTagTrained(new int[] {1, slot}));
		assertEquals("Maps", storedTags().get(0).voiceName);
		row = (ListItemLayout) list.listView.getChildAt(0);
		assertEquals(View.VISIBLE, row.playButton.getVisibility());

		menu(list.listView, row, list.getText(R.string.Launch));
		Intent launch = TestPhone.nextStarted(null);
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), launch.getComponent());

		list.queryInput.setText("No");
		assertEquals(1, list.listView.getSelectedItemPosition());
	}

	@Test
	public void voiceTagsTabPlaysAndDeletesATag() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		ContactsExpandableList contacts = openTab("tab1");
		shadowOf(contacts.expandableList).populateItems();
		contacts.expandableList.expandGroup(0);
		shadowOf(contacts.expandableList).populateItems();
		record((ListItemLayout) contacts.expandableList.getChildAt(1), "alice");

		tab.getTabHost().setCurrentTabByTag("tab3");
		VoiceTagList list = (VoiceTagList) tab.getCurrentActivity();
		TestPhone.run(300);
		shadowOf(list.listView).populateItems();
		assertEquals(1, list.listView.getChildCount());
		ListItemLayout row = (ListItemLayout) list.listView.getChildAt(0);
		assertEquals("Alice", row.getTitleText());
		assertEquals("5551234, Mobile", row.getDescriptionText());

		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
		AlertDialog play = open(row.playButton::performClick);
		assertEquals(list.getText(R.string.PlayVoiceTag), shadowOf(play).getTitle());
		assertTrue(TestPhone.runUntil(() -> !play.isShowing(), 5000));
		assertTrue("played " + played, played.get() > 8000);

		AlertDialog delete = open(() -> menu(list.listView, row, list.getText(R.string.DeleteVoiceTag)));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPhone.run(100);
		assertNotEquals(0, app().isTagTrained(new int[] {2, phone}));
		assertEquals(0, list.items.size());
		assertEquals(0, storedTags().size());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
	}

	@Test
	public void settingTabClosesWithoutTheService() {
		SettingTab tab = Robolectric.buildActivity(SettingTab.class).create().get();
		assertTrue(tab.isFinishing());
		assertEquals(tab.getText(R.string.NotReady), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactsTabReloadsOnContactChangesAndKeepsNoTagForSilence() throws Exception {
		TestPhone.registerContacts();
		ContactsExpandableList list = openTab("tab1");
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		assertEquals(list.getText(R.string.NoContacts), list.emptyView.getText());

		int phone = TestPhone.addContact("Bob", "5555678", Phone.TYPE_HOME);
		TestPhone.run(100);
		tab.getTabHost().setCurrentTabByTag("tab2");
		tab.getTabHost().setCurrentTabByTag("tab1");
		TestPhone.run(100);
		assertEquals(View.VISIBLE, list.expandableList.getVisibility());
		assertEquals(1, list.expandableList.getExpandableListAdapter().getGroupCount());

		// Silence: the record dialog stays open telling so, and no tag is trained or stored.
		list.expandableList.expandGroup(0);
		shadowOf(list.expandableList).populateItems();
		TestPhone.speak(new short[0]);
		AlertDialog record = open(((ListItemLayout) list.expandableList.getChildAt(1)).recordButton::performClick);
		TextView message = (TextView) ((ViewGroup) shadowOf(record).getView()).getChildAt(0);
		assertTrue(TestPhone.runUntil(() -> list.getText(R.string.NoSpeak).equals(message.getText()), 10000));
		assertTrue(record.isShowing());
		assertNotEquals(0, app().isTagTrained(new int[] {2, phone}));
		assertTrue(storedTags() == null || storedTags().isEmpty());
	}

	@Test
	public void applicationsTabMarksOnlyAppTagsAndUnmarksADeletedOne() throws Exception {
		installApps("Maps", "Notes");
		VoiceTagActions.startVoiceService(app(), null);
		assertTrue(TestPhone.runUntil(() -> app().isServiceListening(), 5000));
		ArrayList<CacheEntry> apps = new ObjectStore(app()).loadObjects(1);
		assertEquals("Maps", apps.get(0).voiceName);
		// Maps has an app tag; a number's tag whose phone row id equals Notes' slot leaves Notes unmarked.
		train(1, apps.get(0).slot, "alice");
		train(2, apps.get(1).slot, "bob");
		ApplicationList list = openTab("tab2");
		shadowOf(list.listView).populateItems();
		ListItemLayout maps = (ListItemLayout) list.listView.getChildAt(0);
		assertEquals(View.VISIBLE, maps.playButton.getVisibility());
		assertEquals(View.VISIBLE, ((ListItemLayout) list.listView.getChildAt(1)).recordButton.getVisibility());

		// A long press opens the same menu; its Delete asks, then unmarks the app.
		AlertDialog menu = open(() -> list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, maps, 0, 0));
		AlertDialog delete = open(() -> shadowOf(menu).clickOnItem(1));
		assertEquals(list.getText(R.string.DeleteVoiceTag), shadowOf(delete).getTitle());
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPhone.run(100);
		assertNotEquals(0, app().isTagTrained(new int[] {1, apps.get(0).slot}));
		assertEquals(View.VISIBLE, ((ListItemLayout) list.listView.getChildAt(0)).recordButton.getVisibility());
	}

	@Test
	public void voiceTagsTabLabelsAppsAndNumbers() throws Exception {
		TestPhone.registerContacts();
		int mobile = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		int boat = TestPhone.addContact("Dan", "5552222", Phone.TYPE_CUSTOM);
		ContentValues label = new ContentValues();
		label.put(Phone.LABEL, "Boat");
		app().getContentResolver().update(ContentUris.withAppendedId(Data.CONTENT_URI, boat), label, null, null);
		VoiceTagActions.startVoiceService(app(), null);
		assertTrue(TestPhone.runUntil(() -> app().isServiceListening(), 5000));
		ArrayList<CacheEntry> tags = new ArrayList<>();
		tags.add(entry(1, 3, "Maps", null, -1));
		tags.add(entry(2, mobile, "Alice", "5551234", Phone.TYPE_MOBILE));
		tags.add(entry(2, boat, "Dan", "5552222", Phone.TYPE_CUSTOM));
		tags.add(entry(2, 999, "Zed", "5559999", Phone.TYPE_CUSTOM));
		new ObjectStore(app()).saveObjects(tags, 2, true);

		VoiceTagList list = openTab("tab3");
		TestPhone.run(300);
		shadowOf(list.listView).populateItems();
		assertEquals(4, list.listView.getChildCount());
		String[] rows = new String[4];
		for (int i = 0; i < 4; i++) {
			ListItemLayout row = (ListItemLayout) list.listView.getChildAt(i);
			rows[i] = row.getTitleText() + ": " + row.getDescriptionText();
		}
		java.util.Arrays.sort(rows);
		assertEquals("[Alice: 5551234, Mobile, Dan: 5552222, Boat, Maps: " + list.getText(R.string.Application)
				+ ", Zed: 5559999, Custom]", java.util.Arrays.toString(rows));
	}

	static CacheEntry entry(int type, int slot, String name, String number, int phoneType) {
		CacheEntry e = new CacheEntry();
		e.type = type;
		e.slot = slot;
		e.priority = phoneType;
		e.number = number;
		if (type == 1) {
			e.voiceName = name;
		} else {
			e.tagName = name;
		}
		return e;
	}
}

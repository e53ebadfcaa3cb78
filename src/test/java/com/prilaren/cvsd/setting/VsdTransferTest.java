/*
 * Robolectric tests for exporting voice tags to .vsd files in VoiceSpeedDial on external storage,
 * importing them back and deleting all. They cover the four places that offer these actions: the
 * voice tags tab and the others tab of SettingTab3, OthersActivity and VoiceTagList.
 * transferInEachPlace runs one export or import through every place, using fileDialog() and ok()
 * to drive the file chooser, and runs a check after each pass. exported() reads back the file
 * format and deletes the file. The format is a "VSDTag" UTF header, a version int of 1 and a
 * record count. Each record that follows holds two ints, three UTF strings (the third is the tag
 * name) and a length-prefixed data block. Other tests write such files by hand to cover a wrong
 * version and a truncated record.
 */
package com.prilaren.cvsd.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.FileEntry;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Voice tags to and from a .vsd file, and delete all, in the four places that offer them. */
@RunWith(RobolectricTestRunner.class)
public class VsdTransferTest {
	static VSDApplication app() {
		return (VSDApplication) TestPhone.app();
	}

	/** Trains a tag through the engine calls the record dialog makes, and links it as the app does. */
	static void train(String word, int type, int slot) throws Exception {
		assertEquals(0, TestPhone.train(type, slot, TestPhone.wav(word)));
		VSDApplication.updateVoiceTagLinks(app(), type, slot);
	}

	/**
	 * Fills id through addRecognitionSample while samples are fed, and releases recognition
	 * whether or not it matched; the pair is returned only when feed returns 0, otherwise null.
	 */
	static int[] recognise(String word) throws Exception {
		int[] id = new int[2];
		app().startRecognition();
		int r = TestPhone.feed(TestPhone.wav(word), f -> app().addRecognitionSample(f, id));
		app().releaseRecognition();
		return r == 0 ? id : null;
	}

	/** Starts the settings as the app does (engine, service request); returns the tab screen's intent. */
	static Intent startSettings() {
		Robolectric.buildActivity(Setting.class).setup();
		return TestPhone.nextStarted(null);
	}

	static SettingTab3 openTab(Intent intent, int index) {
		// Storage is marked mounted before the screen is built; with other states, export and
		// import refuse with SDAccessFail or SDReadOnly.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestPhone.startRequestedServices();
		SettingTab3 tab = Robolectric.buildActivity(SettingTab3.class, intent).setup().get();
		ActionBar bar = tab.getActionBar();
		bar.selectTab(bar.getTabAt(index));
		// 500 ms lets the selected tab load its list before the caller reads it.
		TestPhone.run(500);
		return tab;
	}

	/**
	 * Depth-first, parent before children; returns the first view of that type, or null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static File vsdDir() {
		return new File(Environment.getExternalStorageDirectory(), "VoiceSpeedDial");
	}

	/** The shown file dialog: checks it opens in VoiceSpeedDial, picks name (if given) from its list. */
	static AlertDialog fileDialog(String pick) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView list = find(d.getWindow().getDecorView(), ListView.class);
		shadowOf(list).populateItems();
		// With pick null the loop never runs, as on export, where the dialog proposes its own
		// name.
		for (int i = 0; pick != null && i < list.getCount(); i++) {
			if (((FileEntry) list.getItemAtPosition(i)).getName().equals(pick)) {
				shadowOf(list).performItemClick(i);
				return d;
			}
		}
		// Reached only when no entry matched: fails with the missing name unless pick was null.
		assertNull("not listed: " + pick, pick);
		return d;
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the OK button posted, such as starting the transfer
		// or showing a toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast(int id) {
		return TestPhone.app().getString(id);
	}

	/** Exports (pick null) or imports the file pick in each of the four places that offer it; check runs after each */
	static void transferInEachPlace(Intent settings, String pick, ThrowingRunnable check) throws Throwable {
		SettingTab3 tab = openTab(settings, 2);
		VoiceTagSettingFragment tags = (VoiceTagSettingFragment) tab.currentFragment;
		ShadowToast.reset();
		// Menu ids differ by place: the voice tags tab exports with MENU_EXPORT, while
		// VoiceTagList uses Menu.FIRST; both import with Menu.FIRST + 1.
		shadowOf(tab).clickMenuItem(pick == null ? VoiceTagSettingFragment.MENU_EXPORT : Menu.FIRST + 1);
		ok(fileDialog(pick));
		// Each place clears its progress-dialog field when the transfer ends, so null marks
		// completion, on success or on error.
		assertTrue(TestPhone.runUntil(() -> tags.transferProgressDialog == null, 5000));
		check.run();

		// A new SettingTab3 from the same intent, opened on the others tab.
		VoiceSettingsFragment others = (VoiceSettingsFragment) openTab(settings, 3).currentFragment;
		ShadowToast.reset();
		others.findPreference(pick == null ? "Export" : "Import").performClick(others.getPreferenceScreen());
		ok(fileDialog(pick));
		assertTrue(TestPhone.runUntil(() -> others.progressDialog == null, 5000));
		check.run();

		// OthersActivity is built on its own, outside the tab screen.
		OthersActivity a = Robolectric.buildActivity(OthersActivity.class).setup().get();
		ShadowToast.reset();
		a.findPreference(pick == null ? "Export" : "Import").performClick(a.getPreferenceScreen());
		ok(fileDialog(pick));
		assertTrue(TestPhone.runUntil(() -> a.progressDialog == null, 5000));
		check.run();

		VoiceTagList list = Robolectric.buildActivity(VoiceTagList.class).setup().get();
		// Lets VoiceTagList load its items before the menu is used.
		TestPhone.run(300);
		ShadowToast.reset();
		shadowOf(list).clickMenuItem(pick == null ? Menu.FIRST : Menu.FIRST + 1);
		ok(fileDialog(pick));
		assertTrue(TestPhone.runUntil(() -> list.progressDialog == null, 5000));
		check.run();
	}

	/** The tag names of the one exported file, after checking that its header counts its records; the file is removed */
	static String exported() throws Exception {
		// Exactly one file is expected; since this method deletes it, each pass of
		// transferInEachPlace sees only the file it just wrote.
		File[] files = vsdDir().listFiles();
		assertEquals(1, files.length);
		List<String> names = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(files[0]))) {
			assertEquals("VSDTag", in.readUTF());
			// Format version; another version is rejected on import, as
			// eachImportOfAnotherVersionShowsTheImportError shows.
			assertEquals(1, in.readInt());
			int count = in.readInt();
			// Reads records until the file ends, then compares their number with the header's
			// count.
			while (in.available() > 0) {
				in.readInt();
				in.readInt();
				in.readUTF();
				in.readUTF();
				names.add(in.readUTF());
				// Skips the model data using its length prefix.
				in.skipBytes(in.readInt());
			}
			assertEquals(count, names.size());
		}
		assertTrue(files[0].delete());
		// List.toString gives the form the tests compare, such as "[Alice]".
		return names.toString();
	}

	/** A tag whose model file is gone is left out of each place's export, and the file's count says so */
	@Test
	public void eachExportCountsOnlyTheTagsItWrites() throws Throwable {
		TestPhone.registerContacts();
		int alice = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		int bob = TestPhone.addContact("Bob", "5550000", Phone.TYPE_HOME);
		Intent settings = startSettings();
		train("alice", 2, alice);
		train("bob", 2, bob);
		// The model file name is the type and slot as eight hex digits each, so type 2 with slot 5
		// gives "VTG/0000000200000005.vtg".
		assertTrue(new File(app().getFilesDir(), String.format("VTG/%08X%08X.vtg", 2, bob)).delete());
		// Bob keeps his link but has no model, so each export writes only Alice, and its count
		// must say 1.
		transferInEachPlace(settings, null, () -> assertEquals("[Alice]", exported()));
	}

	/** A file of another format version imports nothing, and each place says that the import failed */
	@Test
	public void eachImportOfAnotherVersionShowsTheImportError() throws Throwable {
		vsdDir().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(vsdDir(), "v2.vsd")))) {
			out.writeUTF("VSDTag");
			out.writeInt(2);
			// A count of 0 with version 2; the version alone must make the import fail.
			out.writeInt(0);
		}
		transferInEachPlace(startSettings(), "v2.vsd",
				() -> assertEquals(toast(R.string.ImportFileError), ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voiceTagsMenuExportsThenImportsIntoClearedData() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		Intent settings = startSettings();
		train("alice", 2, phone);
		SettingTab3 tab = openTab(settings, 2);
		VoiceTagSettingFragment f = (VoiceTagSettingFragment) tab.currentFragment;
		assertEquals(1, f.items.size());

		shadowOf(tab).clickMenuItem(VoiceTagSettingFragment.MENU_EXPORT);
		AlertDialog d = fileDialog(null);
		String name = find(d.getWindow().getDecorView(), EditText.class).getText().toString();
		// The proposed name is two six-digit groups joined by an underscore, ending in .vsd.
		assertTrue(name, name.matches("\\d{6}_\\d{6}\\.vsd"));
		File vsd = new File(vsdDir(), name);
		assertEquals(vsd.getPath(), f.fileDialog.getSelectedPath());
		ok(d);
		assertTrue(TestPhone.runUntil(() -> f.transferProgressDialog == null, 5000));
		// Over 100 bytes, so the file carries model data and not just a header.
		assertTrue(vsd.length() > 100);

		// Fresh app data: no stored list, no models, an empty engine.
		assertTrue(new File(ObjectStore.getDbPath(app(), 2)).delete());
		app().reloadEngine();
		assertEquals(0, app().getTrainedTagCount());

		tab = openTab(settings, 2);
		VoiceTagSettingFragment g = (VoiceTagSettingFragment) tab.currentFragment;
		assertEquals(0, g.items.size());
		shadowOf(tab).clickMenuItem(Menu.FIRST + 1);
		ok(fileDialog(name));
		assertTrue(TestPhone.runUntil(() -> g.transferProgressDialog == null, 5000));
		// Extra time for the list to refresh after the import.
		TestPhone.run(200);

		assertEquals(1, g.items.size());
		assertEquals("Alice", g.items.get(0).tagName);
		// The import restores the link under the same slot as before.
		assertEquals(phone, new ObjectStore(app()).loadObjects(2).get(0).slot);
		// The engine recognises the imported tag as the original type and slot.
		assertArrayEquals(new int[] {2, phone}, recognise("alice"));
	}

	@Test
	public void othersTabImportOfADamagedFileShowsTheImportError() throws Exception {
		vsdDir().mkdirs();
		File bad = new File(vsdDir(), "damaged.vsd");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bad))) {
			out.writeUTF("VSDTag");
			out.writeInt(1);
			out.writeInt(1);
			out.writeInt(2);
			out.writeInt(Phone.TYPE_MOBILE);
			out.writeUTF("5551234");
			out.writeUTF("");
			out.writeUTF("Alice");
			// The record claims 400 bytes of data, but only 40 follow.
			out.writeInt(400);
			out.write(new byte[40]); // cut short
		}
		SettingTab3 tab = openTab(startSettings(), 3);
		VoiceSettingsFragment f = (VoiceSettingsFragment) tab.currentFragment;
		f.findPreference("Import").performClick(f.getPreferenceScreen());
		ok(fileDialog("damaged.vsd"));
		assertTrue(TestPhone.runUntil(() -> f.progressDialog == null, 5000));
		assertEquals(toast(R.string.ImportFileError), ShadowToast.getTextOfLatestToast());
		// Nothing from the damaged record reaches the engine.
		assertEquals(0, app().getTrainedTagCount());
	}

	@Test
	public void voiceTagListDeleteAllEmptiesEngineStoreAndList() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Bob", "5550000", Phone.TYPE_HOME);
		startSettings();
		train("bob", 2, phone);
		// Started after training so the service sees the trained tag when VoiceTagList loads.
		TestPhone.startRequestedServices();
		VoiceTagList list = Robolectric.buildActivity(VoiceTagList.class).setup().get();
		assertTrue(TestPhone.runUntil(() -> list.items.size() == 1, 3000));
		assertEquals(View.VISIBLE, list.listView.getVisibility());

		// Menu.FIRST + 2 is delete all; it asks for confirmation first with DeleteAll_Q.
		shadowOf(list).clickMenuItem(Menu.FIRST + 2);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(toast(R.string.DeleteAll_Q), shadowOf(d).getMessage().toString());
		ok(d);
		TestPhone.run(200);
		assertEquals(0, app().getTrainedTagCount());
		assertEquals(0, new ObjectStore(list).loadObjects(2).size());
		assertEquals(0, list.items.size());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		// With no items, the empty view replaces the list.
		assertEquals(View.GONE, list.listView.getVisibility());
	}

	@Test
	public void othersActivityChecksTagsAndStorageThenExportsAndDeletesAll() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Alice", "5551234", Phone.TYPE_MOBILE);
		startSettings();
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<OthersActivity> c = Robolectric.buildActivity(OthersActivity.class).setup();
		OthersActivity a = c.get();
		Preference export = a.findPreference("Export");
		// Export starts disabled while nothing is stored.
		assertFalse(export.isEnabled());

		// A stored link without a trained model: export is offered, but there is nothing to write.
		VSDApplication.updateVoiceTagLinks(app(), 2, phone);
		// Pausing and resuming makes the activity check the stored tags again.
		c.pause().resume();
		assertTrue(export.isEnabled());
		export.performClick(a.getPreferenceScreen());
		// Export is enabled by the link alone, but with no trained model there is nothing to
		// write, so it toasts NoVoiceTag.
		assertEquals(toast(R.string.NoVoiceTag), ShadowToast.getTextOfLatestToast());

		train("alice", 2, phone);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed storage refuses import with SDAccessFail.
		a.findPreference("Import").performClick(a.getPreferenceScreen());
		assertEquals(toast(R.string.SDAccessFail), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage refuses export, but import still opens its file dialog, which is
		// cancelled here.
		export.performClick(a.getPreferenceScreen());
		assertEquals(toast(R.string.SDReadOnly), ShadowToast.getTextOfLatestToast());
		a.findPreference("Import").performClick(a.getPreferenceScreen());
		fileDialog(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Storage lost while the file dialog is open: OK refuses.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		export.performClick(a.getPreferenceScreen());
		AlertDialog d = fileDialog(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ok(d);
		assertEquals(toast(R.string.SDAccessFail), ShadowToast.getTextOfLatestToast());
		// No progress dialog means no transfer started.
		assertNull(a.progressDialog);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		export.performClick(a.getPreferenceScreen());
		ok(fileDialog(null));
		assertTrue(TestPhone.runUntil(() -> a.progressDialog == null, 5000));
		// One export file was written.
		assertEquals(1, vsdDir().listFiles().length);

		a.findPreference("DeleteAll").performClick(a.getPreferenceScreen());
		ok(ShadowDialog.getLatestDialog());
		assertEquals(0, app().getTrainedTagCount());
		assertEquals(0, new ObjectStore(a).getVoiceTagCount());
		// Delete all disables export again.
		assertFalse(export.isEnabled());
	}

	/** Delete all cancelled in one tab, then confirmed in the other: that tab's own dialog and listener run. */
	@Test
	public void eachTabsDeleteAllShowsItsOwnConfirmation() throws Exception {
		TestPhone.registerContacts();
		int phone = TestPhone.addContact("Bob", "5550000", Phone.TYPE_HOME);
		Intent settings = startSettings();
		train("bob", 2, phone);
		SettingTab3 tab = openTab(settings, 2);
		// Cancelled: the tag survives, so delete all stays enabled in the others tab.
		shadowOf(tab).clickMenuItem(Menu.FIRST + 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		ActionBar bar = tab.getActionBar();
		bar.selectTab(bar.getTabAt(3));
		TestPhone.run(200);
		VoiceSettingsFragment others = (VoiceSettingsFragment) tab.currentFragment;
		assertTrue(others.deleteAllPreference.isEnabled());
		others.deleteAllPreference.performClick(others.getPreferenceScreen());
		ok(ShadowDialog.getLatestDialog());
		assertEquals(0, app().getTrainedTagCount());
		// After the confirmed delete, export and delete all are both disabled.
		assertFalse(others.exportPreference.isEnabled());
		assertFalse(others.deleteAllPreference.isEnabled());

		// Trained again so the voice tags tab has one item when it reloads.
		train("bob", 2, phone);
		bar.selectTab(bar.getTabAt(2));
		TestPhone.run(500);
		VoiceTagSettingFragment tags = (VoiceTagSettingFragment) tab.currentFragment;
		assertEquals(1, tags.items.size());
		shadowOf(tab).clickMenuItem(Menu.FIRST + 2);
		ok(ShadowDialog.getLatestDialog());
		TestPhone.run(200);
		assertEquals(0, app().getTrainedTagCount());
		// The voice tags tab's own confirmation ran its own listener and emptied its list.
		assertEquals(0, tags.items.size());
	}
}

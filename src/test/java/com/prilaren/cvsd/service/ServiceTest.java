/*
 * Runs the voice service against a faked package manager and contacts stub. It checks that three
 * things stay in step: the stored app list (ObjectStore type 1, keyed by voice name), the stored
 * tag list (type 2, keyed type:slot) and the engine's trained tags. Packages are installed, the
 * service is started and waited for, then tags are trained and linked. Next a package removal with
 * a locale change and a contact number change are made, and after each one runUntil waits for the
 * stores and the engine to match with the service idle.
 */
package com.prilaren.cvsd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final VSDApplication app = (VSDApplication) TestPhone.app();

	/** The phone installs a package with one launcher activity labelled as the app. */
	static void install(String pkg, String label) {
		// Registers the package, then a Main activity with a MAIN/LAUNCHER filter, so a launcher
		// query finds it under the label.
		ShadowPackageManager pm = shadowOf(TestPhone.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The label is set on the activity as well as on the application.
		pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/**
	 * Time-reversed copy, which gives the Mail tag a different recording made from the same WAV.
	 */
	static short[] reversed(short[] s) {
		short[] r = new short[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = s[s.length - 1 - i];
		}
		return r;
	}

	private String engineTags() {
		// Room for 100 tags; the count is read as pairs, with type at ids[2i] and slot at ids[2i +
		// 1].
		int[] ids = new int[200];
		int n = app.getTrainedTags(ids);
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			tags.add(ids[2 * i] + ":" + ids[2 * i + 1]);
		}
		// Sorted as strings so the result does not depend on the engine's order; note that 1:12
		// sorts before 1:3.
		java.util.Collections.sort(tags);
		return tags.toString();
	}

	private TreeMap<String, CacheEntry> stored(int type) {
		TreeMap<String, CacheEntry> m = new TreeMap<>();
		// A null list, with nothing stored yet, gives an empty map.
		ArrayList<CacheEntry> list = new ObjectStore(app).loadObjects(type);
		if (list != null) {
			for (CacheEntry e : list) {
				// App entries are keyed by voice name, tag entries by type:slot such as 2:5.
				m.put(type == 1 ? e.voiceName : e.type + ":" + e.slot, e);
			}
		}
		return m;
	}

	private boolean idle() {
		return app.service != null && app.service.isReady() && !app.service.isWorking();
	}

	@Test
	public void keepsAppListAndVoiceTagsInStepWithThePhone() throws Exception {
		TestPhone.registerContacts();
		int alice = TestPhone.addContact("Alice", "111", Phone.TYPE_HOME);
		install("com.example.maps", "Maps");
		install("com.example.mail", "Mail");

		// The app starts its service: the launcher apps, not this one, go to CVSDApp.bin
		VoiceTagActions.startVoiceService(app, null);
		assertTrue(TestPhone.runUntil(this::idle, 10000));
		TreeMap<String, CacheEntry> apps = stored(1);
		assertEquals(Arrays.asList("Mail", "Maps"), new ArrayList<>(apps.keySet()));
		assertEquals("com.example.maps.Main", apps.get("Maps").className);
		// Slots are chosen by the service, so the test reads them back instead of assuming values.
		int maps = apps.get("Maps").slot;
		int mail = apps.get("Mail").slot;

		// A package added: the phone's broadcast reaches the service's receiver, and the list refresh takes it in
		install("com.example.notes", "Notes");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		assertTrue(TestPhone.runUntil(() -> stored(1).containsKey("Notes") && idle(), 10000));

		// Tags: both apps, Alice's number, and one the tag list doesn't know
		assertEquals(0, TestPhone.train(1, maps, TestPhone.wav("alice")));
		assertEquals(0, TestPhone.train(1, mail, reversed(TestPhone.wav("alice"))));
		assertEquals(0, TestPhone.train(2, alice, TestPhone.wav("bob")));
		// 999 is not a phone row id in the stub, so this tag has no match among the contacts.
		assertEquals(0, TestPhone.train(2, 999, TestPhone.wav("pizza")));
		// Links are made for three tags only; the 999 tag stays in the engine until the rebuild.
		VSDApplication.updateVoiceTagLinks(app, 1, maps);
		VSDApplication.updateVoiceTagLinks(app, 1, mail);
		VSDApplication.updateVoiceTagLinks(app, 2, alice);
		assertEquals("[1:" + Math.min(maps, mail) + ", 1:" + Math.max(maps, mail) + ", 2:" + alice + ", 2:999]", engineTags());

		// Maps is removed, then a locale change rebuilds both lists: Maps leaves the list, Mail keeps
		// its slot, and Maps' tag and the unknown one leave the engine
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The launcher filter is cleared before the package goes, so the rebuilt list no longer
		// finds Maps.
		pm.clearIntentFilterForActivity(new ComponentName("com.example.maps", "com.example.maps.Main"));
		pm.removePackage("com.example.maps");
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		String expected = "[1:" + mail + ", 2:" + alice + "]";
		// The expected string uses Mail's old slot and is fixed before waiting, so passing also
		// proves Mail kept that slot.
		assertTrue(TestPhone.runUntil(() -> expected.equals(engineTags()) && idle(), 10000));
		assertEquals(Arrays.asList("Mail", "Notes"), new ArrayList<>(stored(1).keySet()));
		assertEquals(mail, stored(1).get("Mail").slot);
		TreeMap<String, CacheEntry> tags = stored(2);
		assertEquals(Arrays.asList("1:" + mail, "2:" + alice), new ArrayList<>(tags.keySet()));
		assertEquals("Mail", tags.get("1:" + mail).voiceName);
		assertEquals("111", tags.get("2:" + alice).number);

		// A contacts change rechecks the tags: Alice's number is renewed
		ContentValues v = new ContentValues();
		v.put(Phone.NUMBER, "333");
		// The row is matched by its id, the same id the tag uses as its slot.
		app.getContentResolver().update(Data.CONTENT_URI, v, Data._ID + "=?", new String[] { String.valueOf(alice) });
		assertTrue(TestPhone.runUntil(() -> "333".equals(stored(2).get("2:" + alice).number) && idle(), 10000));
		// The tag's name and the engine's tags stay as they were; only the number changes.
		assertEquals("Alice", stored(2).get("2:" + alice).tagName);
		assertEquals(expected, engineTags());
	}
}

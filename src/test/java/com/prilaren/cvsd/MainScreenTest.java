/*
 * Drives the main screen through whole voice-dial rounds. start launches it and waits for the
 * licence dialog and a ready service; the test sets the microphone's audio with TestPhone.speak or
 * speakInTime; listen dismisses the dialog and sends message 82; the test then waits on the shown
 * text, the started intents or the beeps. Tags are trained through the app's engine with a type
 * and slot, type 2 for contacts and 1 for apps, and updateVoiceTagLinks ties a trained slot to its
 * contact or app.
 */
package com.prilaren.cvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.cvsd.setting.Setting;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The main screen's jobs, begun behind the licence check (which always refuses). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final VSDApplication app = (VSDApplication) TestPhone.app();

	/** Trains a tag through the app's engine calls, as the settings' record dialog does. */
	private void train(int type, int slot, String word) throws Exception {
		app.initEngine();
		assertEquals(0, TestPhone.train(type, slot, TestPhone.wav(word)));
	}

	/** Launcher start; waits for the licence refusal and for the service's app list and tag check. */
	private VSDActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		VSDActivity a = Robolectric.buildActivity(VSDActivity.class, launch).setup().get();
		waitForLicenceDialog(a);
		// The service must also be ready, since tests read its app list through ObjectStore right
		// after start.
		assertTrue(TestPhone.runUntil(() -> app.service != null && app.service.isReady(), 8000));
		return a;
	}

	private static void waitForLicenceDialog(VSDActivity a) {
		// A dismissed earlier dialog does not count, which matters after the restart button.
		assertTrue(TestPhone.runUntil(() -> a.licenseStatus == -2 && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 8000));
	}

	/** Behind the check: dialog 21 dismissed, then message 82 starts listening; the screen asks to speak. */
	private static void listen(VSDActivity a) {
		Dialog licence = ShadowDialog.getLatestDialog();
		licence.dismiss();
		a.handler.sendMessage(a.handler.obtainMessage(82, a.pollSeq, 0));
		// Runs message 82 on the main looper at once, so the prompt text can be checked right
		// away.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getText(R.string.SpeekAfterBeep), a.messageView.getText().toString());
	}

	private static boolean shows(VSDActivity a, int text) {
		return a.getText(text).toString().equals(a.messageView.getText().toString());
	}

	/** The microphone hears the samples once, then silence, as fast as a real one (8 samples a ms). */
	private static void speakInTime(final short[] samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// The sleep keeps real time: 640 samples wait 80 ms, so timeouts behave as on
					// a phone.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// Returning 0 reports a read with no data.
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// pos persists between reads, so a word longer than one read spans several.
					data[offset + i] = pos < samples.length ? samples[pos++] : 0;
				}
				return size;
			}
		});
	}

	@Test
	public void contactTagDialsItsNumber() throws Exception {
		TestPhone.registerContacts();
		int row = TestPhone.addContact("Alice Smith", "5551234", Phone.TYPE_MOBILE);
		train(2, row, "alice");
		VSDApplication.updateVoiceTagLinks(app, 2, row);
		VSDActivity a = start();
		// speak is set before listen, so the first frames read already carry the word.
		TestPhone.speak(TestPhone.wav("alice"));
		listen(a);
		assertTrue(TestPhone.runUntil(a::isFinishing, 8000));
		Intent call = TestPhone.nextStarted(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the one stored for the contact, not the tag's slot.
		assertEquals("tel:5551234", call.getDataString());
	}

	@Test
	public void appTagLaunchesTheApp() throws Exception {
		ComponentName pizza = new ComponentName("com.example.pizza", "com.example.pizza.OrderActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(pizza);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(pizza, launcher);
		VSDActivity a = start();
		int slot = -1;
		// Type 1 entries list the launchable apps; the slot of the entry whose className matches
		// is the one trained.
		for (CacheEntry e : new ObjectStore(app).loadObjects(1)) {
			if (pizza.getClassName().equals(e.className)) {
				slot = e.slot;
			}
		}
		// -1 remains when no entry matches, i.e. the added activity never reached the app list.
		assertTrue(slot >= 0);
		train(1, slot, "bob");
		VSDApplication.updateVoiceTagLinks(app, 1, slot);
		TestPhone.speak(TestPhone.wav("bob"));
		listen(a);
		assertTrue(TestPhone.runUntil(a::isFinishing, 8000));
		assertEquals(pizza, TestPhone.nextStarted(a).getComponent());
	}

	/** Unknown word and silence each say so and the screen closes later; the restart button listens again. */
	@Test
	public void unknownWordAndSilenceThenClose() throws Exception {
		VSDActivity a = start();
		// Slot 1 holds a trained tag, so the round reaches recognition instead of the no-tag
		// dialog.
		train(2, 1, "alice");
		speakInTime(TestPhone.wav("pizza"));
		listen(a);
		assertTrue(TestPhone.runUntil(() -> shows(a, R.string.NoMatchVoiceTag), 10000));
		// A positive value shows that the progress bar advanced while listening.
		assertTrue(a.progressBar.getProgress() > 0);

		Dialog before = ShadowDialog.getLatestDialog();
		a.restartButton.performClick();
		waitForLicenceDialog(a);
		// The restart makes a new licence dialog rather than reusing the old one.
		assertNotSame(before, ShadowDialog.getLatestDialog());
		// An empty sample array means the microphone gives only silence.
		TestPhone.speak(new short[0]);
		listen(a);
		assertTrue(TestPhone.runUntil(() -> shows(a, R.string.NoSpeak), 10000));
		// Expected exactly 32000 after the silent round.
		assertEquals(32000, a.progressBar.getProgress());
		// The screen stays open at first and closes only within the following 2500.
		assertFalse(a.isFinishing());
		assertTrue(TestPhone.runUntil(a::isFinishing, 2500));
	}

	/** No tag: dialog 20 counts down to Settings, its Cancel closes; settings button and menu open Settings and About. */
	@Test
	public void noTagOffersSettings() throws Exception {
		VSDActivity a = start();
		TestPhone.speak(new short[0]);
		listen(a);
		assertTrue(TestPhone.runUntil(() -> a.alertDialog != null && a.alertDialog.isShowing(), 5000));
		AlertDialog noTag = a.alertDialog;
		assertEquals(a.getText(R.string.NoVoiceTag), ((TextView) noTag.findViewById(android.R.id.message)).getText().toString());
		// The positive button counts down 3, 2, 1, and each idleFor of 1000 ms moves it one step;
		// after the third the dialog is gone and Setting has started.
		for (int n = 3; n > 0; n--) {
			assertEquals(a.getText(R.string.Setting) + " " + n, noTag.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		assertFalse(noTag.isShowing());
		assertEquals(Setting.class.getName(), TestPhone.nextStarted(a).getComponent().getClassName());

		a.settingsButton.performClick();
		assertEquals(Setting.class.getName(), TestPhone.nextStarted(a).getComponent().getClassName());
		shadowOf(a).clickMenuItem(3);
		assertEquals(Setting.class.getName(), TestPhone.nextStarted(a).getComponent().getClassName());
		shadowOf(a).clickMenuItem(1);
		Intent about = TestPhone.nextStarted(a);
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		ActivityController<About> page = Robolectric.buildActivity(About.class, about).setup();
		ViewGroup content = page.get().findViewById(android.R.id.content);
		// The version text is the second child of the page's root view.
		String shown = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
		assertTrue(shown, shown.startsWith(a.getText(R.string.PrilarenVoiceSpeedDial) + "\nVersion 1.0\nBuild 1\n"));
		page.pause().stop().destroy();

		// A second screen, to test the dialog's Cancel instead of its countdown.
		VSDActivity b = start();
		TestPhone.speak(new short[0]);
		listen(b);
		assertTrue(TestPhone.runUntil(() -> b.alertDialog != null && b.alertDialog.isShowing(), 5000));
		b.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	/** A contact tag whose number is gone: PhoneNumberNotFound, then the two beeps of a type 5 playback. */
	@Test
	public void goneNumberIsNotFoundAndBeepsTwice() throws Exception {
		TestPhone.registerContacts();
		VSDActivity a = start();
		// Slot 4242 gets a contact tag with no contact row behind it, so no number is found.
		train(2, 4242, "alice");
		AtomicInteger beeps = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Counts only writes whose bytes equal BeepPlayer.beepData.
			if (Arrays.equals(data, BeepPlayer.beepData)) {
				beeps.incrementAndGet();
			}
		});
		TestPhone.speak(TestPhone.wav("alice"));
		listen(a);
		assertTrue(TestPhone.runUntil(() -> shows(a, R.string.PhoneNumberNotFound), 8000));
		assertEquals(5, a.speedDialer.getDialogType());
		assertTrue(TestPhone.runUntil(() -> beeps.get() == 3, 3000)); // the start beep, then two
		assertTrue(TestPhone.runUntil(a::isFinishing, 2500));
		// No intent was started, so nothing was dialled.
		assertNull(TestPhone.nextStarted(a));
	}
}

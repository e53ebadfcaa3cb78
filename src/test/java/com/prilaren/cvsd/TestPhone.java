/*
 * Stands in for the phone around the app under Robolectric. It fills a stub contacts provider,
 * reads test WAV resources into samples, and feeds them either to the app's training calls or to
 * the shadowed microphone. It also starts the services the app requested. runUntil ties these
 * together: every 50 ms of main-looper time it first starts any requested service, then checks the
 * condition, then sleeps 10 ms of real time so the app's own threads can progress. All methods are
 * static and act on the one application Robolectric provides.
 */
package com.prilaren.cvsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.prilaren.cvsd.service.VSDService;
import com.prilaren.stubs.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

/**
 * The phone's part in tests and runs: the contacts provider, the microphone, starting the services
 * the app asks for, and time passing for the main looper while the app's threads work.
 */
public final class TestPhone {
	private TestPhone() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void registerContacts() {
		// Must run before any contacts insert or query in a test; addContact and the app's contact
		// reads both go through this stub under the contacts authority.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with one number; returns the phone row id (the voice tag's slot). */
	public static int addContact(String name, String number, int type) {
		ContentResolver cr = app().getContentResolver();
		// An empty raw contact row comes first; its id links the name row and the number row
		// below.
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// Cleared and reused so the name row's columns do not carry over into the phone row.
		v.clear();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, type);
		// The phone data row id is what tests pass as the tag's slot with type 2, as in train(2,
		// alice, ...).
		return (int) ContentUris.parseId(cr.insert(Data.CONTENT_URI, v));
	}

	/** The samples of a test WAV file (mono, 16-bit, 8000 Hz, 44-byte header). */
	public static short[] wav(String name) throws Exception {
		byte[] b;
		// Loaded from the test classpath under /wav/.
		try (InputStream in = TestPhone.class.getResourceAsStream("/wav/" + name + ".wav")) {
			b = in.readAllBytes();
		}
		// The 44 header bytes are skipped unread and each following byte pair is one little-endian
		// sample, so a 16044-byte file gives (16044 - 44) / 2 = 8000 samples, one second at 8000
		// Hz; an odd trailing byte is dropped.
		short[] s = new short[(b.length - 44) / 2];
		ByteBuffer.wrap(b, 44, b.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/**
	 * Feeds the samples, then silence, to the engine in 640-sample frames (as ProgressTracker reads
	 * the microphone) until it answers.
	 */
	public static int feed(short[] samples, ToIntFunction<short[]> engine) {
		// Appends 8000 * 5 zero samples, five seconds at the WAV rate, so an engine that waits for
		// silence after speech gets enough of it.
		short[] all = Arrays.copyOf(samples, samples.length + 8000 * 5);
		// The loop goes on only while the engine answers -10, and -10 is also what comes back if
		// samples and silence run out first; a trailing part shorter than 640 samples is never
		// fed.
		int ret = -10;
		for (int pos = 0; ret == -10 && pos + 640 <= all.length; pos += 640) {
			ret = engine.applyAsInt(Arrays.copyOfRange(all, pos, pos + 640));
		}
		return ret;
	}

	/** Trains the tag {type, slot} on the samples through the app's engine calls; the engine's answer. */
	public static int train(int type, int slot, short[] samples) {
		VSDApplication a = (VSDApplication) app();
		// Only a zero answer leads to feeding; releaseTraining is called in both cases, and the
		// last answer is returned.
		int ret = a.startTraining(new int[] { type, slot });
		if (ret == 0) {
			ret = feed(samples, a::addTrainSample);
		}
		a.releaseTraining();
		return ret;
	}

	/** The microphone hears these samples once, then silence. */
	public static void speak(final short[] samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Read position shared across calls, so the words are heard once and every read past
			// the end fills zeros.
			int pos = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = pos < samples.length ? samples[pos++] : 0;
				}
				// Reports every requested sample as read, so the reader never sees a short read.
				return size;
			}
		});
	}

	/** Starts, as the phone would, the services that the app asked for. */
	public static void startRequestedServices() {
		Intent intent;
		// Drains every pending start request; intents for other components are taken off the queue
		// and ignored.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && VSDService.class.getName().equals(intent.getComponent().getClassName())) {
				VSDApplication a = (VSDApplication) app();
				// The first request builds and creates the service; later requests go to that same
				// instance's onStartCommand, so its state is kept.
				if (a.service == null) {
					Robolectric.buildService(VSDService.class, intent).create().startCommand(0, 1);
				} else {
					a.service.onStartCommand(intent, 0, 1);
				}
			}
		}
	}

	/** Lets time pass, in small steps, until the condition holds or the time is up. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		// Each step moves the main looper's clock by 50 ms, so millis = 10000 allows at most 200
		// steps; the 10 ms real sleep gives background threads time, since the looper clock does
		// not move them.
		for (long t = 0; t < millis; t += 50) {
			startRequestedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure without checking the condition again.
				return false;
			}
		}
		// One last check once the time is up.
		return done.getAsBoolean();
	}

	public static void run(long millis) {
		// The condition never holds, so the whole span passes.
		runUntil(() -> false, millis);
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted(Activity from) {
		// Each call takes the intent off the queue, so a second call gives the next one or null.
		return shadowOf(app()).getNextStartedActivity();
	}
}

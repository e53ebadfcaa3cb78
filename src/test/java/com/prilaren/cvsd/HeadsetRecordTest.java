/*
 * Checks which audio route the main screen takes with a Bluetooth headset. Each test first sets up
 * the adapter and headset shadows; listen then trains one contact tag, hooks the playback and
 * recording shadows, launches VSDActivity, dismisses the licence dialog and sends message 82. The
 * tracks and sources lists then show which stream and rate were played and which microphone source
 * was opened. The Robolectric hooks are static, so stopListening removes them after every test to
 * keep them from reaching the next one.
 */
package com.prilaren.cvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ShadowBoundLater takes the place of the adapter shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecordTest.ShadowBoundLater.class)
public class HeadsetRecordTest {
	/** As on the phone, the headset profile's service connects after getProfileProxy returns. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowBoundLater extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
			// The post defers the ServiceListener callback until the main looper runs, so the
			// proxy arrives after the caller has returned.
			new Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
			return true;
		}
	}

	/** What the app opened: "stream/rate" of each track played, and each microphone's source */
	private final List<String> tracks = new CopyOnWriteArrayList<>();
	/**
	 * Distinct sources in first-open order.
	 */
	private final List<Integer> sources = new CopyOnWriteArrayList<>();
	/**
	 * Copy-on-write lists let these callbacks and the test's polls use them from different
	 * threads; duplicates are skipped, so each stream/rate pair appears once, in first-write
	 * order.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
		String t = AudioAttributes.toLegacyStreamType(track.getAudioAttributes()) + "/" + format.getSampleRate();
		if (!tracks.contains(t)) {
			tracks.add(t);
		}
	};
	private ActivityController<VSDActivity> screen;
	private BluetoothHeadset headset;
	private BluetoothDevice device;

	/** Bluetooth is on and a headset is paired and connected. */
	private void connectHeadset() {
		pairHeadset();
		// Connects the device at the profile level only; headset audio is checked separately
		// through isAudioConnected.
		shadowOf(headset).addConnectedDevice(device);
	}

	/** Bluetooth is on and a headset is paired, not yet connected. */
	private void pairHeadset() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		// getProfileProxy hands this headset object to the app's listener.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
	}

	/** Opens the main screen and, behind the licence refusal, starts its listening flow. */
	private VSDActivity listen() throws Exception {
		TestPhone.registerContacts();
		VSDApplication app = (VSDApplication) TestPhone.app();
		app.initEngine();
		// Type 2 is the contact tag type, as in MainScreenTest, and the returned row serves as
		// both the contact and the tag's slot.
		int alice = TestPhone.addContact("Alice", "111", 2);
		// The assertion stops the test if training does not return 0.
		assertEquals(0, TestPhone.train(2, alice, TestPhone.wav("alice")));
		VSDApplication.updateVoiceTagLinks(app, 2, alice);
		ShadowAudioTrack.addAudioDataListener(played);
		ShadowAudioRecord.setSourceProvider(record -> {
			if (!sources.contains(record.getAudioSource())) {
				sources.add(record.getAudioSource());
			}
			// Each read claims to fill size samples without writing any, so the app hears silence.
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					return size;
				}
			};
		});
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		screen = Robolectric.buildActivity(VSDActivity.class, launch).setup();
		VSDActivity activity = screen.get();
		assertTrue(TestPhone.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
		// -2 is the status the tests expect once the refusal dialog shows.
		assertEquals(-2, activity.licenseStatus);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		activity.handler.sendMessage(activity.handler.obtainMessage(82, activity.pollSeq, 0));
		return activity;
	}

	@After
	public void stopListening() {
		// The activity is taken through its end of life before the static hooks are removed.
		screen.pause().stop().destroy();
		ShadowAudioTrack.removeAudioDataListener(played);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void mainScreenWaitsForHeadsetAudioThenRecordsOverIt() throws Exception {
		connectHeadset();
		VSDActivity activity = listen();
		// Lets the posted proxy callback and the app's headset requests run on the main looper.
		TestPhone.run(100);
		// The app asked the headset for voice recognition; the headset answers with its audio
		assertTrue(headset.isAudioConnected(device));
		assertTrue(TestPhone.runUntil(() -> !sources.isEmpty(), 3000));
		// One Bluetooth SCO track at 8000 Hz and the default source: playback and recording both
		// went through the headset.
		assertEquals("[" + AudioManager.STREAM_BLUETOOTH_SCO + "/8000]", tracks.toString());
		assertEquals("[" + MediaRecorder.AudioSource.DEFAULT + "]", sources.toString());
		// Not asserted; it only lets the flow finish before stopListening.
		TestPhone.runUntil(() -> activity.isFinishing(), 8000);
	}

	@Test
	public void withoutHeadsetAudioItRecordsAfterTheFallback() throws Exception {
		connectHeadset();
		// Another app holds the headset's voice recognition, so the app's request gets no audio
		headset.startVoiceRecognition(device);
		VSDActivity activity = listen();
		// No microphone within 4500, but one within the next 1500: recording starts only after a
		// fallback between those times.
		TestPhone.run(4500);
		assertEquals("[]", sources.toString());
		assertTrue(TestPhone.runUntil(() -> !sources.isEmpty(), 1500));
		// Without headset audio, the track plays on the music stream at 16000 Hz and the
		// microphone uses VOICE_RECOGNITION.
		assertEquals("[" + AudioManager.STREAM_MUSIC + "/16000]", tracks.toString());
		assertEquals("[" + MediaRecorder.AudioSource.VOICE_RECOGNITION + "]", sources.toString());
		TestPhone.runUntil(() -> activity.isFinishing(), 8000);
	}

	@Test
	public void aHeadsetConnectedAfterTheStartIsReported() throws Exception {
		pairHeadset();
		VSDActivity activity = listen();
		TestPhone.run(100);
		assertFalse(activity.headsetConnected);
		// The broadcast a connecting headset sends, with the device and STATE_CONNECTED extras.
		TestPhone.app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		TestPhone.run(100);
		assertTrue(activity.headsetConnected);
	}
}

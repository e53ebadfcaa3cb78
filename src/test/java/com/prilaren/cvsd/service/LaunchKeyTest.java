/*
 * Checks how the service handles headset-hook and camera-key broadcasts. A held or pressed key
 * starts VSDActivity and is kept from lower-priority receivers, while a short press is sent again
 * for them; a call or a missing headset leaves the key alone. Before each test the voice service
 * is started and waited for, and a receiver registers to record what gets past the service. key
 * sends one ordered broadcast and then lets a set time pass, so each assertion sees what the
 * service did within that time. The shadow spaces ordered broadcasts apart on the main looper.
 */
package com.prilaren.cvsd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.prilaren.cvsd.TestPhone;
import com.prilaren.cvsd.VSDActivity;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchKeyTest.ShadowQueuedBroadcasts.class)
public class LaunchKeyTest {
	/**
	 * As on the phone, ordered broadcasts go out one at a time and never while a receiver runs.
	 * (Robolectric hands the first receiver its result when the broadcast is sent, so a second one
	 * queued for it, or one sent from inside it, finishes that result twice: robolectric #2293.)
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowQueuedBroadcasts extends ShadowContextImpl {
		/**
		 * Uptime of the latest queued broadcast; each new one is set at least 1 ms after it, so
		 * sends made in the same instant keep their order and run in turns.
		 */
		private long next;

		@Implementation
		protected void sendOrderedBroadcast(Intent intent, String permission) {
			// For example, two sends at uptime 1000 go at 1001 and 1002, and one sent later at
			// 1500 goes at 1501.
			next = Math.max(next, SystemClock.uptimeMillis()) + 1;
			// Posting defers the real send until the looper reaches that time, so a send made from
			// inside a receiver waits until that receiver has returned.
			new Handler(Looper.getMainLooper()).postAtTime(() -> super.sendOrderedBroadcast(intent, permission), next);
		}
	}

	private final VSDApplication app = (VSDApplication) TestPhone.app();
	/** What a lower-priority receiver (another media or camera app) gets */
	private final List<Intent> others = new ArrayList<>();

	@Before
	public void startService() {
		TestPhone.registerContacts();
		VoiceTagActions.startVoiceService(app, null);
		// Waits for the service to exist, be ready and not be working, so the keys below meet a
		// settled service; 10000 ms is 200 looper steps.
		assertTrue(TestPhone.runUntil(() -> app.service != null && app.service.isReady() && !app.service.isWorking(), 10000));
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction(Intent.ACTION_CAMERA_BUTTON);
		// Registered with the default priority; only broadcasts the service passes on or sends
		// again arrive here.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				others.add(intent);
			}
		}, filter);
	}

	/** The phone sends the key as an ordered broadcast, then time passes. */
	private void key(String action, int code, int keyAction, long thenMillis) {
		Intent intent = new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, code));
		// Goes through the queuing shadow, so it is delivered only when run lets the main looper
		// reach its post time.
		app.sendOrderedBroadcast(intent, null);
		TestPhone.run(thenMillis);
	}

	private String launched() {
		// Each call takes the started activity off the queue, so later checks see only new
		// launches.
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static void callState(int state) {
		TelephonyManager tm = (TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state);
	}

	@Test
	public void headsetKeyHeldLaunchesAndShortPressIsResent() {
		// The setting and a wired headset are both needed for the held hook to launch, as the last
		// case checks with the headset off.
		app.setWiredHeadsetLongPress(true);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		TestPhone.run(100);
		String hook = Intent.ACTION_MEDIA_BUTTON;
		int code = KeyEvent.KEYCODE_HEADSETHOOK;

		// Held 500 ms: the main screen starts, the press is kept from other receivers
		key(hook, code, KeyEvent.ACTION_DOWN, 600);
		assertEquals(VSDActivity.class.getName(), launched());
		key(hook, code, KeyEvent.ACTION_UP, 100);
		assertEquals(0, others.size());

		// Short press: no launch, both events are sent again, marked, and reach the others
		key(hook, code, KeyEvent.ACTION_DOWN, 100);
		// The 700 ms after the key-up let the service send both events again, after which they
		// reach others.
		key(hook, code, KeyEvent.ACTION_UP, 700);
		assertNull(launched());
		assertEquals(2, others.size());
		assertEquals(KeyEvent.ACTION_DOWN, ((KeyEvent) others.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) others.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		// The resent key-up carries the package name as an extra under that same key.
		assertEquals("com.prilaren.cvsd", others.get(1).getStringExtra("com.prilaren.cvsd"));

		// During a call the key is left alone and nothing starts
		others.clear();
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Held as long as in the first case, yet nothing launches and both events pass through
		// unchanged.
		key(hook, code, KeyEvent.ACTION_DOWN, 600);
		key(hook, code, KeyEvent.ACTION_UP, 100);
		assertNull(launched());
		assertEquals(2, others.size());
		callState(TelephonyManager.CALL_STATE_IDLE);

		// Without a wired headset a held key starts nothing
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
		key(hook, code, KeyEvent.ACTION_DOWN, 600);
		key(hook, code, KeyEvent.ACTION_UP, 100);
		assertNull(launched());
	}

	@Test
	public void cameraKeyLaunchesOnceForRepeatsWithin500ms() {
		app.setCameraLongPress(true);
		// As on a phone, the clock is past the first 500 ms since boot
		TestPhone.run(600);
		String camera = Intent.ACTION_CAMERA_BUTTON;
		int code = KeyEvent.KEYCODE_CAMERA;

		// Unlike the hook, the camera key launches on the key-down itself, within 300 ms.
		key(camera, code, KeyEvent.ACTION_DOWN, 300);
		assertEquals(VSDActivity.class.getName(), launched());
		// Repeats within 500 ms are consumed and ignored; key-ups pass
		key(camera, code, KeyEvent.ACTION_DOWN, 300);
		key(camera, code, KeyEvent.ACTION_DOWN, 300);
		// The key-up is the one event that reaches others here; after the 600 ms wait, the next
		// key-down comes 900 ms after the last one and launches again.
		key(camera, code, KeyEvent.ACTION_UP, 600);
		assertNull(launched());
		assertEquals(1, others.size());
		key(camera, code, KeyEvent.ACTION_DOWN, 100);
		assertEquals(VSDActivity.class.getName(), launched());

		// During a call: no launch, the key goes on to the others
		callState(TelephonyManager.CALL_STATE_RINGING);
		key(camera, code, KeyEvent.ACTION_DOWN, 600);
		assertNull(launched());
		// Now two: the earlier key-up and this key-down, passed on because of the ringing call.
		assertEquals(2, others.size());
	}
}

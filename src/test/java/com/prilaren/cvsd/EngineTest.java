package com.prilaren.cvsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speech engine as VSDApplication drives it: train, recognise, reload. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private final VSDApplication app = (VSDApplication) TestPhone.app();

	private int train(int type, int slot, String word) throws Exception {
		return TestPhone.train(type, slot, TestPhone.wav(word));
	}

	/** The recognised {type, slot}, or the engine's error code as {code}. */
	private int[] recognise(short[] samples) {
		int[] id = new int[2];
		int ret = app.startRecognition();
		if (ret == 0) {
			ret = TestPhone.feed(samples, s -> app.addRecognitionSample(s, id));
		}
		app.releaseRecognition();
		return ret == 0 ? id : new int[] { ret };
	}

	@Test
	public void trainsRecognisesAndKeepsTags() throws Exception {
		app.initEngine();
		assertArrayEquals(new int[] { -22 }, recognise(TestPhone.wav("alice")));
		assertEquals(0, train(2, 7, "alice"));
		assertEquals(0, train(1, 3, "bob"));
		assertEquals(2, app.getTrainedTagCount());

		assertArrayEquals(new int[] { 2, 7 }, recognise(TestPhone.wav("alice")));
		assertArrayEquals(new int[] { 1, 3 }, recognise(TestPhone.wav("bob")));
		assertArrayEquals(new int[] { -21 }, recognise(TestPhone.wav("pizza")));
		assertArrayEquals(new int[] { -12 }, recognise(new short[0]));

		app.releaseEngine();
		app.initEngine();
		assertArrayEquals(new int[] { 2, 7 }, recognise(TestPhone.wav("alice")));

		assertEquals(-14, train(2, 8, "alice"));
		assertEquals(2, app.getTrainedTagCount());
	}
}

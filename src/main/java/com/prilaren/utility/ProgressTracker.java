/*
 * Owns a single AudioRecord: initialize builds it, start and stop control capture, getShortWave
 * blocks until a whole frame is read, and release frees it. The lifecycle methods are synchronized
 * against each other, while getShortWave copies the volatile record to a local and runs outside
 * the lock, so a blocking read does not hold up stop.
 */
package com.prilaren.utility;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Reads the microphone at 8000 Hz, mono, 16-bit, one frame of 640 samples (80 ms) per
 * getShortWave, and calls the listener's onEvent for every frame read.
 */
public final class ProgressTracker {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SIZE = 640;

    private volatile AudioRecord record = null;
    private HeadsetCallback listener = null;

    /**
     * Opens the microphone on the audio source (MediaRecorder.AudioSource), releasing any record
     * open before. Returns whether it is ready.
     */
    public synchronized boolean initialize(int audioSource) {
        // Frees any earlier record so only one is ever held.
        release();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            Log2.error("AudioRecord.getMinBufferSize() failed: %d", minSize);
            return false;
        }
        AudioRecord r;
        // FRAME_SIZE * 2 * 8 is 10240 bytes, eight 80 ms frames; a larger platform minimum wins.
        try {
            // room for several frames, so a late reader loses nothing
            r = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, FRAME_SIZE * 2 * 8));
        } catch (IllegalArgumentException e) {
            Log2.error("Create AudioRecord failed", e);
            return false;
        }
        if (r.getState() != AudioRecord.STATE_INITIALIZED) {
            Log2.error("AudioRecord(source %d) not initialized", audioSource);
            r.release();
            return false;
        }
        // Stored only after the state check, so isInitialized never reports a record that failed
        // to initialize.
        record = r;
        return true;
    }

    public boolean isInitialized() {
        return record != null;
    }

    public void setListener(HeadsetCallback callback) {
        listener = callback;
    }

    public synchronized void start() {
        AudioRecord r = record;
        if (r != null) {
            r.startRecording();
        }
    }

    public boolean isRecording() {
        AudioRecord r = record;
        return r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Reads the next frame. Returns null when the microphone is not open or a read gives no data.
     */
    public short[] getShortWave() {
        AudioRecord r = record;
        if (r == null) {
            return null;
        }
        short[] frame = new short[FRAME_SIZE];
        int done = 0;
        // read may return fewer samples than asked, so it loops until the frame is full.
        while (done < FRAME_SIZE) {
            int n = r.read(frame, done, FRAME_SIZE - done);
            // A partial frame is dropped rather than returned padded.
            if (n <= 0) {
                Log2.error("AudioRecord.read() returned %d", n);
                return null;
            }
            done += n;
        }
        // The listener runs on the reading thread, once per full frame, and never for a failed
        // read.
        HeadsetCallback l = listener;
        if (l != null) {
            l.onEvent();
        }
        return frame;
    }

    public synchronized void stop() {
        AudioRecord r = record;
        if (r != null) {
            r.stop();
        }
    }

    public synchronized void release() {
        AudioRecord r = record;
        // Cleared before release so the getShortWave and isRecording calls that follow see no
        // record.
        record = null;
        if (r != null) {
            r.release();
        }
    }
}

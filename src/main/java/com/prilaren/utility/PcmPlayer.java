/*
 * Wraps one streaming AudioTrack: open creates it and resets the counters, write starts play when
 * needed and adds to writtenSize, drain polls the head position until it catches up, and flush
 * clears both counters. notifyProgress, run after each write and during drain, compares the head
 * position with notifiedPosition to send the handler its messages. Each method copies the volatile
 * track to a local first, so after a close the later calls do nothing.
 */
package com.prilaren.utility;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Plays mono 16-bit PCM through a streaming AudioTrack. After each write and while draining, it
 * posts 902 to the notify handler once for every notify period of audio the track has played.
 * Sizes are in bytes; positions and periods are counted from the last flush.
 */
public final class PcmPlayer {

    private volatile AudioTrack track = null;
    private int sampleRate = 8000;
    private int minBufferSize = 0;

    private Handler notifyHandler = null;
    private int notifyPeriodMs = 0;

    // bytes written since the last flush
    private int writtenSize = 0;
    // samples already reported by 902 since the last flush
    private int notifiedPosition = 0;

    /**
     * Opens a track on the stream at the rate, closing any track open before.
     */
    public boolean open(int streamType, int rate) {
        // close runs first, so a failed open leaves no track open at all.
        close();
        minBufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // On failure the error code stays in minBufferSize and getMinBufferSize returns it.
        if (minBufferSize <= 0) {
            Log2.error("AudioTrack.getMinBufferSize(%d) failed: %d", rate, minBufferSize);
            return false;
        }
        AudioTrack t;
        try {
            t = new AudioTrack(streamType, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Log2.error("Create AudioTrack failed", e);
            return false;
        }
        if (t.getState() != AudioTrack.STATE_INITIALIZED) {
            Log2.error("AudioTrack(stream %d, %d Hz) not initialized", streamType, rate);
            t.release();
            return false;
        }
        sampleRate = rate;
        writtenSize = 0;
        notifiedPosition = 0;
        track = t;
        return true;
    }

    public boolean isOpen() {
        return track != null;
    }

    public void close() {
        AudioTrack t = track;
        track = null;
        if (t != null) {
            t.release();
        }
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }

    public static void fillSilence(byte[] data) {
        Arrays.fill(data, (byte) 0);
    }

    /**
     * 902 goes to handler for every periodMs of audio played.
     */
    public void setNotifyHandler(Handler handler, int periodMs) {
        notifyHandler = handler;
        notifyPeriodMs = periodMs;
    }

    public int write(byte[] data) {
        AudioTrack t = track;
        if (t == null) {
            return 0;
        }
        // Covers the first write after open and writes after stop or pause, which leave the track
        // not playing.
        if (t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            t.play();
        }
        int done = 0;
        while (done < data.length) {
            int n = t.write(data, done, data.length - done);
            // A zero or error return ends the loop, so the result can be shorter than data.length.
            if (n <= 0) {
                break;
            }
            done += n;
        }
        writtenSize += done;
        notifyProgress(t);
        return done;
    }

    /**
     * The samples go out as bytes in the platform's order, the same path as write(byte[]).
     */
    public int write(short[] data) {
        // Two bytes per sample; 16-bit PCM in a byte array is taken in native byte order, hence
        // nativeOrder.
        ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(data);
        return write(bytes.array());
    }

    public int getWrittenSize() {
        return writtenSize;
    }

    /**
     * Bytes written but not yet played.
     */
    public int getQueuedSize() {
        AudioTrack t = track;
        if (t == null) {
            return 0;
        }
        // The head position counts frames of one 16-bit sample, so it is doubled into bytes: 3200
        // bytes written with the head at 1000 gives 1200.
        return Math.max(0, writtenSize - t.getPlaybackHeadPosition() * 2);
    }

    /**
     * Waits until the track has played what was written, at most the time the unplayed samples
     * take plus 200 ms, counted in 10 ms sleeps so a head position that never moves can't hold it.
     */
    public void drain() {
        AudioTrack t = track;
        if (t == null) {
            return;
        }
        int total = writtenSize / 2;
        // 100 sleeps of 10 ms make a second, plus 20 for the 200 ms margin, and the long product
        // keeps a large remainder from overflowing: 4000 unplayed samples at 8000 Hz give 50 + 20
        // = 70 loops.
        int loops = (int) ((total - t.getPlaybackHeadPosition()) * 100L / sampleRate) + 20;
        while (t.getPlaybackHeadPosition() < total && loops-- > 0) {
            notifyProgress(t);
            SystemUtils.sleepMillis(10);
        }
        // Sends the periods completed during the last sleep.
        notifyProgress(t);
    }

    /**
     * Stops playing; a write blocked on the track returns.
     */
    public void stop() {
        AudioTrack t = track;
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Drops the audio not yet played and starts the counts again.
     */
    public void flush() {
        AudioTrack t = track;
        if (t != null) {
            // pause comes first because AudioTrack.flush does nothing while the track is playing.
            t.pause();
            t.flush();
        }
        writtenSize = 0;
        notifiedPosition = 0;
    }

    private void notifyProgress(AudioTrack t) {
        Handler h = notifyHandler;
        // Samples per period: 8000 Hz and 100 ms give 800; a period under one sample rounds to 0
        // and nothing is sent, which also keeps the loop below from running forever.
        int period = sampleRate * notifyPeriodMs / 1000;
        if (h == null || period <= 0) {
            return;
        }
        int played = t.getPlaybackHeadPosition();
        // One message per whole period passed: head 2500 with notifiedPosition 0 sends three and
        // leaves 2400, so the remaining 100 samples carry to the next call.
        while (played - notifiedPosition >= period) {
            notifiedPosition += period;
            h.sendEmptyMessage(902);
        }
    }
}

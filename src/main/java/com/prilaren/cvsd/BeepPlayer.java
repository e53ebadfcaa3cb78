/*
 * Plays short beeps and stored voice recordings through a PcmPlayer on a background thread. The
 * constructor loads two raw WAV resources into static PCM arrays shared by all instances.
 * openTrack chooses the stream and sample rate. playBeep and playVoiceFile then store the request
 * in volatile fields, clear stopFlag and start a thread running PlaybackRunnable, named with the
 * caller's token. Every other synchronized method calls stopPlayback first, so a new request stops
 * and joins the previous thread before it starts, and that thread reports its end to the supplied
 * handler.
 */
package com.prilaren.cvsd;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;
import com.prilaren.utility.PcmPlayer;

import java.io.IOException;
import java.io.InputStream;

public final class BeepPlayer {

    Context context = null;
    Handler handler = null;
    /**
     * Selects the branch in PlaybackRunnable: 10 for a beep sequence, 20 for a voice file. It is
     * also returned as arg1 of the end message.
     */
    volatile int mode;
    /**
     * Set by stopPlayback and cleared by each play request; the playback thread polls it between
     * writes so it can end early.
     */
    volatile boolean stopFlag = false;
    volatile int tag;
    PcmPlayer track = null;
    VSDApplication vsdApp = null;
    private volatile int streamType;
    /**
     * 16000 by default and 8000 over SCO; PlaybackRunnable uses it to pick beep8Data or beepData
     * and to size its silence buffers.
     */
    int sampleRate;
    volatile int slot;
    volatile int repeatCount;
    /**
     * Silence between repeated beeps, in milliseconds; PlaybackRunnable sizes the gap as
     * sampleRate/1000 * repeatInterval * 2 bytes.
     */
    volatile int repeatInterval;
    private Thread playThread = null;
    private Runnable playRunnable;
    /**
     * Static, so the data is shared across instances; the constructor loads both arrays only while
     * beepData is null, and beep8Data serves 8000 Hz tracks.
     */
    static byte beep8Data[] = null;
    static byte beepData[] = null;

    public BeepPlayer(Context context, VSDApplication application, Handler handler) {
        streamType = VSDApplication.volumeStream;
        sampleRate = 16000;
        playRunnable = new PlaybackRunnable(this);
        this.context = context;
        vsdApp = application;
        this.handler = handler;
        track = new PcmPlayer();
        // Loading is skipped when data is already present or there is no context; if an array
        // stays null, a beep at that rate writes nothing.
        if(beepData == null && context != null) {
            int beep8Size = 0;
            int beepSize = 0;
            InputStream beepInput = null;
            InputStream beep8Input = null;
            try {
                beep8Input = context.getResources().openRawResource(R.raw.beep8);
                // available() is taken as the whole resource size; a resource of 44 bytes or less
                // leaves its array null.
                beep8Size = beep8Input.available();
                beepInput = context.getResources().openRawResource(R.raw.beep);
                beepSize = beepInput.available();
            } catch(Resources.NotFoundException e) {
                Log2.error("Beep resource not found", e);
            } catch(IOException e) {
                Log2.error("Get size of bepp resource failed", e);
            }
            // skip the 44-byte WAV header
            if(beep8Input != null && beep8Size > 44) {
                beep8Data = new byte[beep8Size - 44];
                try {
                    beep8Input.skip(44L);
                    beep8Input.read(beep8Data);
                } catch(IOException e) {
                    // A failed read nulls the array, so PlaybackRunnable treats that beep as
                    // absent.
                    beep8Data = null;
                    Log2.error("Load beep failed", e);
                }
                try {
                    beep8Input.close();
                } catch(IOException e) { }
            }
            if(beepInput != null && beepSize > 44) {
                beepData = new byte[beepSize - 44];
                try {
                    beepInput.skip(44L);
                    beepInput.read(beepData);
                } catch(IOException e) {
                    beepData = null;
                    Log2.error("Load beep failed", e);
                }
                try {
                    beepInput.close();
                } catch(IOException e) { }
            }
        }
    }

    /**
     * With bluetoothAudio set and a headset connected, uses the SCO stream at 8000 Hz; otherwise
     * volumeStream at 16000 Hz. Returns whether the track opened.
     */
    public final synchronized boolean openTrack(boolean bluetoothAudio) {
        // Stopping first keeps a running playback thread away from the track while it is reopened
        // with a new stream and rate.
        stopPlayback();
        streamType = VSDApplication.volumeStream;
        sampleRate = 16000;
        if(bluetoothAudio && HeadsetVoiceController.isAnyConnected()) {
            streamType = HeadsetVoiceController.getScoStreamType();
            sampleRate = 8000;
        }
        track.open(streamType, sampleRate);
        return track.isOpen();
    }

    public final boolean isScoActive() {
        // True only while a headset is connected and the track was last opened on the SCO stream;
        // it decides silence padding in PlaybackRunnable and frame skipping in RecordRunnable.
        return HeadsetVoiceController.isAnyConnected() && streamType == HeadsetVoiceController.getScoStreamType();
    }

    public final synchronized void stopTrack() {
        stopPlayback();
        track.close();
    }

    public final boolean isTrackOpen() {
        return track != null && track.isOpen();
    }

    /**
     * Returns 1 whatever happens. When bWaitPlaybackFinish is set, the caller blocks for up to
     * 3600 ms on the thread; RecordRunnable relies on this so that capture starts after the beep.
     */
    public final synchronized int playBeep(int nRepeatCount, int nRepeatIntervalSilence, boolean bWaitPlaybackFinish, int nToken) {
        Log2.debug("playBeep(nRepeatCount = %d, nRepeatIntervalSilence = %d, bWaitPlaybackFinish = %d)", nRepeatCount, nRepeatIntervalSilence, bWaitPlaybackFinish);
        stopPlayback();
        stopFlag = false;
        mode = 10;
        repeatCount = nRepeatCount;
        repeatInterval = nRepeatIntervalSilence;
        // Leftover queued audio is dropped so that the new sound starts at once.
        if(track.getQueuedSize() > 0)
            track.flush();
        // The notify period is getWaveFrameSize()*1000/8000; for example, a frame size of 640
        // would give 80.
        track.setNotifyHandler(handler, (VSDApplication.getWaveFrameSize() * 1000) / 8000);
        // The thread name carries the token, and PlaybackRunnable parses it back with
        // Integer.valueOf, so the name must stay numeric.
        playThread = new Thread(playRunnable, String.valueOf(nToken));
        playThread.setPriority(7);
        playThread.start();
        if(bWaitPlaybackFinish)
            try {
                if(playThread != null) {
                    playThread.join(3600L);
                    // Clearing the reference means a later stopPlayback does not wait on this
                    // thread again.
                    playThread = null;
                }
            } catch(InterruptedException e) { }
        return 1;
    }

    /**
     * Plays the recording selected by nTag and nSlot without waiting, and returns nToken, which
     * also comes back as arg2 of the handler messages.
     */
    public final synchronized int playVoiceFile(int nTag, int nSlot, int nToken) {
        stopPlayback();
        stopFlag = false;
        mode = 20;
        tag = nTag;
        slot = nSlot;
        if(track.getQueuedSize() > 0)
            track.flush();
        track.setNotifyHandler(handler, (VSDApplication.getWaveFrameSize() * 1000) / 8000);
        playThread = new Thread(playRunnable, String.valueOf(nToken));
        playThread.setPriority(7);
        playThread.start();
        return nToken;
    }

    /**
     * Joins for at most 3600 ms; if the thread is still alive, a warning is logged and the
     * reference is dropped anyway.
     */
    public final synchronized void stopPlayback() {
        stopFlag = true;
        Log2.debug("m_bStopPlay = " + stopFlag);
        track.stop();
        try {
            if(playThread != null) {
                playThread.join(3600L);
                if(playThread.isAlive())
                    Log2.warn("Fail to wait play thread.");
                playThread = null;
            }
        } catch(InterruptedException e) { }
    }

    /**
     * Unlike stopTrack, this keeps the track open and only discards the queued audio.
     */
    public final synchronized void clearTrack() {
        stopPlayback();
        track.flush();
    }
}

/*
 * Body of the BeepPlayer playback thread. It writes either a beep sequence or a stored voice
 * recording into the player's track, then reports completion, taking its token from the thread
 * name set by BeepPlayer. Mode 10 writes the beep with leading silence and, over SCO, trailing
 * silence. Mode 20 reads the recording frame by frame from VSDApplication twice: first to find its
 * peak, then to scale it, upsample it when the track runs at 16000 Hz, and write it. If the track
 * is open, it is drained (unless stopped) and flushed, and then 903 or 904 is sent to the handler
 * with the mode and the token.
 */
package com.prilaren.cvsd;

import com.prilaren.engine.WaveRecorder;
import com.prilaren.utility.Log2;
import com.prilaren.utility.PcmPlayer;

final class PlaybackRunnable implements Runnable {
    final BeepPlayer player;

    PlaybackRunnable(BeepPlayer player) {
        super();
        this.player = player;
    }

    @Override
    public final void run() {
        int what;
        int nToken;
        // 903 marks a normal finish and becomes 904 if stopFlag is set at the end; it is also sent
        // when the track is not open.
        what = 903;
        nToken = Integer.valueOf(Thread.currentThread().getName()).intValue();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        if(player.track != null && player.track.isOpen())
        {
            Log2.info("playback thread into");
            if(player.mode == 10)
            {
                byte beep[];
                if(player.sampleRate == 8000)
                    beep = BeepPlayer.beep8Data;
                else
                    beep = BeepPlayer.beepData;
                if(beep != null)
                {
                    int leadingBytes;
                    if(player.isScoActive() && player.repeatCount == 1)
                        leadingBytes = Math.max((player.sampleRate / 1000) * 1000 * 2, player.track.getMinBufferSize()) - beep.length;
                    else
                        leadingBytes = Math.max((player.sampleRate / 1000) * 300 * 2, player.track.getMinBufferSize()) - beep.length;
                    if(leadingBytes > 0)
                    {
                        Log2.debug("write %d bytes leading silence for play single beep", leadingBytes);
                        byte silence[] = new byte[leadingBytes];
                        PcmPlayer.fillSilence(silence);
                        player.track.write(silence);
                    }
                    byte gap[] = null;
                    if(player.repeatCount > 1)
                    {
                        // Gap bytes are rate/1000 * ms * 2; at 16000 Hz with the 60 ms that
                        // MessageHandler passes for error beeps, that is 1920 bytes.
                        gap = new byte[(player.sampleRate / 1000) * player.repeatInterval * 2];
                        PcmPlayer.fillSilence(gap);
                    }
                    // The gap goes only between beeps, never after the last one, and stopFlag is
                    // checked before each beep so that a stop cuts the sequence short.
                    for(int i = 0; !player.stopFlag && i < player.repeatCount;)
                    {
                        player.track.write(beep);
                        i++;
                        if(i >= player.repeatCount)
                            break;
                        if(gap != null)
                            player.track.write(gap);
                    }

                    int trailingBytes = 0;
                    if(player.isScoActive())
                        trailingBytes = Math.max((player.sampleRate / 1000) * 200 * 2, player.track.getMinBufferSize()) - player.track.getWrittenSize();
                    if(trailingBytes > 0)
                    {
                        Log2.debug("write %d bytes post silence for play beep", trailingBytes);
                        byte silence[] = new byte[trailingBytes];
                        PcmPlayer.fillSilence(silence);
                        player.track.write(silence);
                    }
                }
            } else
            if(player.mode == 20)
            {
                int ids[] = {
                    player.tag, player.slot
                };
                // A negative result skips playback, though releaseWave below still runs. A
                // non-negative result is sent as arg1 of 901, which MessageHandler uses as the
                // progress maximum.
                int ret = player.vsdApp.initWave(ids);
                if(ret >= 0)
                {
                    WaveRecorder dumpFile = null;
                    if(Log2.isDumpEnabled())
                    {
                        String path = player.context.getFilesDir().getAbsolutePath() + "/" + String.format("Play_%d_%d.wav", player.tag, player.slot);
                        dumpFile = new WaveRecorder();
                        dumpFile.open(path, player.sampleRate);
                    }
                    if(player.handler != null)
                        player.handler.sendMessage(player.handler.obtainMessage(901, ret, nToken));
                    short frame[] = new short[VSDApplication.getWaveFrameSize()];
                    short upsampled[] = null;
                    if(player.sampleRate == 16000)
                    {
                        upsampled = new short[VSDApplication.getWaveFrameSize() * 2];
                    }
                    // first pass: find the peak sample for normalisation
                    ret = player.vsdApp.getWaveFrame(frame);
                    // Only positive samples can raise the peak, so negative swings play no part in
                    // the scaling.
                    short peak = 0;
                    for(; ret >= 0; ret = player.vsdApp.getWaveFrame(frame))
                    {
                        for(int i = 0; i < frame.length; i++)
                            if(frame[i] > peak)
                                peak = frame[i];

                    }

                    // Releasing and re-initialising rewinds the recording for the second pass,
                    // which is the one that writes audio.
                    player.vsdApp.releaseWave();
                    player.vsdApp.initWave(ids);
                    ret = player.vsdApp.getWaveFrame(frame);
                    short lastSample = 0;
                    // The second pass checks stopFlag before each frame, so a stop ends it between
                    // frames.
                    for(; ret >= 0 && !player.stopFlag; ret = player.vsdApp.getWaveFrame(frame))
                    {
                        // Scales the quieter recordings so their peak reaches 20000. With peak
                        // 10000, a sample of -16000 becomes -32000; the clamp keeps results within
                        // short range. A recording with no positive sample plays unscaled.
                        if(peak > 0 && peak < 20000)
                        {
                            for(int i = 0; i < frame.length; i++)
                            {
                                int scaled = (20000 * frame[i]) / peak;
                                if(scaled > 32767)
                                    scaled = 32767;
                                else
                                if(scaled < -32768)
                                    scaled = -32768;
                                frame[i] = (short)scaled;
                            }

                        }
                        if(upsampled != null)
                        {
                            // upsample 8 kHz to 16 kHz by linear interpolation
                            upsampled[0] = (short)((lastSample + frame[0]) / 2);
                            for(int i = 1; i < upsampled.length; i += 2)
                                upsampled[i] = frame[i / 2];

                            for(int i = 2; i < upsampled.length; i += 2)
                                upsampled[i] = (short)((frame[i / 2] + frame[(i / 2) - 1]) / 2);

                            lastSample = frame[frame.length - 1];
                            player.track.write(upsampled);
                            if(dumpFile != null)
                                dumpFile.write(upsampled);
                        } else
                        {
                            // At 8000 Hz (the SCO case), frames are written unchanged.
                            player.track.write(frame);
                            if(dumpFile != null)
                                dumpFile.write(frame);
                        }
                    }

                    if(dumpFile != null)
                        dumpFile.close();
                }
                player.vsdApp.releaseWave();
            }
            // Draining only after a normal finish lets the last audio play out; after a stop, the
            // queued audio is simply flushed.
            if(player.stopFlag)
                what = 904;
            else
                player.track.drain();
            player.track.flush();
        }
        if(player.handler != null)
        {
            player.handler.sendMessage(player.handler.obtainMessage(what, player.mode, nToken));
            Log2.info("post message at playback end.");
        }
        Log2.info("playback thread leave");
    }
}

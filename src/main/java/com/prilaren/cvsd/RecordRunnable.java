/*
 * Body of the dialog's action thread. It starts training or recognition in the engine, plays a
 * beep, then feeds captured audio frames to the engine until it returns a result. The token comes
 * from the thread name and goes back as arg2 of the final 507 message, which MessageHandler turns
 * into the dialog's next step. progressValue is set to 1 before the beep so that MessageHandler
 * can recognise the end of the pre-record beep. Cleanup releases the engine session, the audio
 * tracker and the track after success and failure alike.
 */
package com.prilaren.cvsd;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.prilaren.engine.WaveRecorder;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.io.File;

final class RecordRunnable implements Runnable {
    final ActionDialog service;

    RecordRunnable(ActionDialog actionDialog) {
        super();
        service = actionDialog;
    }

    @Override
    public final void run() {
        int ids[] = {
            service.objectType, service.slot
        };
        // Integer.valueOf throws if the thread was not given a numeric name.
        int token = Integer.valueOf(Thread.currentThread().getName()).intValue();
        Log2.debug("mActionRunnable start");
        WaveRecorder dumpFile = null;
        // With dumping on, the raw captured audio is also written to an 8000 Hz WAV file, on
        // external storage when getExternalStorageStatus returns 0 and in the app's files
        // directory otherwise; any failure only prints a stack trace.
        if(Log2.isDumpEnabled())
        {
            if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG)
                Log2.setMode("Train");
            else
                Log2.setMode("Recog");
            try
            {
                String path;
                if(SystemUtils.getExternalStorageStatus(true) == 0)
                {
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
                    (new File(dir)).mkdir();
                    path = dir + "/" + Log2.getDumpFileName();
                } else
                {
                    path = service.context.getFilesDir().getAbsolutePath() + "/" + Log2.getDumpFileName();
                }
                dumpFile = new WaveRecorder();
                dumpFile.open(path, 8000);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        int result;
        if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG)
        {
            // Once the trained-tag count reaches getMaxModelNum, -17 is reported without starting
            // training, and MessageHandler shows it as too many voice tags.
            if(service.app.getTrainedTagCount() >= VSDApplication.getMaxModelNum())
                result = -17;
            else
                result = service.app.startTraining(ids);
        } else
        {
            result = service.app.startRecognition();
        }
        // Any non-zero start result skips capture and goes straight to cleanup, so that code
        // becomes the 507 result.
        if(result == 0)
        {
            service.progressValue = 1;
            long beepStart = SystemClock.elapsedRealtime();
            Log2.debug("Play beep before record");
            // Blocks for up to 3600 ms until the beep thread ends; the measured wait decides how
            // many frames to skip.
            service.actionWorker.playBeep(1, 0, true, token);
            long beepDuration = SystemClock.elapsedRealtime() - beepStart;
            // frames dropped at the start so the beep is not recorded
            int skipFrames = 0;
            boolean ready = true;
            if(service.statusTracker.isInitialized())
            {
                if(!service.actionWorker.isScoActive())
                {
                    // Frames to drop so the beep tail is not fed to the engine: the beep duration
                    // rounded up to 80 ms units, at least updateCount, clamped to 1..9. Example: a
                    // 300 ms beep gives (79+300)/80 = 4. This runs only when the tracker was
                    // already initialised and SCO is off; otherwise skipFrames stays 0.
                    skipFrames = (int)((79L + beepDuration) / 80L);
                    if(skipFrames < service.updateCount)
                        skipFrames = service.updateCount;
                    if(skipFrames <= 0)
                        skipFrames = 1;
                    if(skipFrames > 9)
                        skipFrames = 9;
                    Log2.debug("lDuration = " + beepDuration + ", m_nRecordFrameCount = " + service.updateCount + ", nSkipFrameCount = " + skipFrames);
                }
            } else
            {
                // A tracker that was not yet initialised is set up and started here, with
                // skipFrames left at 0 and updateCount reset.
                service.updateCount = 0;
                int audioSource = MediaRecorder.AudioSource.DEFAULT;
                // Build.VERSION.SDK is a string. API level 7 or above without SCO passes
                // VOICE_RECOGNITION, and every other case passes DEFAULT.
                if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR_MR1 && !service.actionWorker.isScoActive())
                    audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                if(!service.statusTracker.initialize(audioSource))
                {
                    Log2.error("m_oWaveRecord.initialize() fail !");
                    // -76 marks an audio capture failure, both here and when getShortWave returns
                    // null.
                    result = -76;
                    ready = false;
                } else
                {
                    service.statusTracker.setListener(service);
                    service.statusTracker.start();
                }
            }
            if(ready)
            {
                int addedCount = 0;
                int frameCount = 0;
                // The loop exits only on a stop (-77), a null frame (-76), an engine result other
                // than -10, or more than 50 added frames (-13); an exception while handling a
                // frame is logged and the loop carries on.
                while(true)
                {
                    if(service.stopped)
                    {
                        result = -77;
                        break;
                    }
                    try
                    {
                        short frame[] = service.statusTracker.getShortWave();
                        if(frame == null)
                        {
                            Log2.error("m_oWaveRecord.getShortWave() fail !");
                            result = -76;
                            break;
                        }
                        frameCount++;
                        if(dumpFile != null)
                            dumpFile.write(frame);
                        // The first skipFrames frames are dumped but not given to the engine; with
                        // skipFrames 4, frame 5 is the first one added.
                        if(frameCount > skipFrames)
                        {
                            // The progress thread starts once, on the first frame given to the
                            // engine.
                            if(service.updateThread == null)
                            {
                                service.updateThread = new Thread(service.updateRunnable);
                                service.updateThread.start();
                            }
                            int ret;
                            if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG)
                                ret = service.app.addTrainSample(frame);
                            else
                                ret = service.app.addRecognitionSample(frame, ids);
                            addedCount++;
                            // -10 means the engine wants more audio; any other value, success or
                            // error, is the final result.
                            if(ret != -10)
                            {
                                Log2.info("Get result nRet = %d, nAddSampleCount = %d",
                                        ret, addedCount);
                                result = ret;
                                break;
                            }
                            // After 51 frames without a result, the utterance counts as too long
                            // (-13, shown as SpeakTooLong).
                            if(addedCount > 50)
                            {
                                Log2.info("Record too long, nAddSampleCount = %d");
                                result = -13;
                                break;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log2.error("", e);
                    }
                }
            }
        } else
        {
            Log2.error("VSDService engine init fail! nRet = " + result);
        }
        try
        {
            if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG)
            {
                service.app.releaseTraining();
            } else
            {
                // ids was passed to addRecognitionSample, and its contents after recognition
                // become objectType and slot, which MessageHandler uses to replay the voice.
                service.objectType = ids[0];
                service.slot = ids[1];
                service.app.releaseRecognition();
            }
            service.statusTracker.stop();
            service.statusTracker.release();
            service.updateCount = 0;
            // clearTrack stops any playback and discards queued audio before the result is
            // reported.
            service.actionWorker.clearTrack();
            if(dumpFile != null)
                dumpFile.close();
            // Sent last, and only if the cleanup steps above did not throw, so MessageHandler acts
            // after the engine and tracker are released.
            service.actionHandler.sendMessage(service.actionHandler.obtainMessage(507, result, token));
        }
        catch(Exception e)
        {
            Log2.error("[run] close fail", e);
        }
        Log2.debug("End RecRunnable");
    }
}

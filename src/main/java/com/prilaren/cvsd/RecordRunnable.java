package com.prilaren.cvsd;

import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.prilaren.engine.WaveRecorder;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.io.File;

/**
 * Records frames and feeds them to training (dialogType 2) or recognition, then reports the result
 * as 507. The thread name must parse as an integer token, or Integer.valueOf throws.
 */
final class RecordRunnable implements Runnable {
    final ActionDialog service;

    RecordRunnable(ActionDialog actiondialog) {
        super();
        service = actiondialog;
    }

    @Override
    public final void run() {
        // Recognition reads results back from this array into arg1 and arg2 during cleanup.
        int ids[] = {
            service.arg1, service.arg2
        };
        int j = Integer.valueOf(Thread.currentThread().getName()).intValue();
        Log2.debug("mActionRunnable start", new Object[0]);
        WaveRecorder waverecorder = null;
        if(Log2.isDumpEnabled())
        {
            if(service.dialogType == 2)
                Log2.setMode("Train");
            else
                Log2.setMode("Recog");
            try
            {
                String s;
                // A status of 0 selects a folder on external storage; any other status uses the
                // app files directory. Any exception here only costs the wave dump.
                if(SystemUtils.getExternalStorageStatus(true) == 0)
                {
                    String s1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
                    (new File(s1)).mkdir();
                    s = s1 + "/" + Log2.getDumpFileName();
                } else
                {
                    s = service.context.getFilesDir().getAbsolutePath() + "/" + Log2.getDumpFileName();
                }
                waverecorder = new WaveRecorder();
                waverecorder.open(s, 8000);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        int k;
        if(service.dialogType == 2)
        {
            // At the tag limit, training is not started and -17 is reported.
            if(service.app.getTrainedTagCount() >= VSDApplication.getMaxModelNum())
                k = -17;
            else
                k = service.app.startTraining(ids);
        } else
        {
            k = service.app.startRecognition();
        }
        if(k == 0)
        {
            // 1 marks "start beep pending"; MessageHandler advances it to 2 when the beep ends.
            service.progressValue = 1;
            long l3 = SystemClock.elapsedRealtime();
            Log2.debug("Play beep before record", new Object[0]);
            // Blocks until the beep thread ends, at most 3.6 s.
            service.actionWorker.playBeep(1, 0, true, j);
            long l4 = SystemClock.elapsedRealtime() - l3;
            // frames dropped at the start so the beep is not recorded
            int j1 = 0;
            boolean ready = true;
            if(service.statusTracker.isInitialized())
            {
                if(!service.actionWorker.isScoActive())
                {
                    // Frames to drop so the beep tail is not fed to the engine: the beep duration
                    // rounded up to 80 ms units, at least updateCount, clamped to 1..9. Example: a
                    // 300 ms beep gives (79+300)/80 = 4. This runs only when the tracker was
                    // already initialised and SCO is off; otherwise j1 stays 0.
                    j1 = (int)((79L + l4) / 80L);
                    if(j1 < service.updateCount)
                        j1 = service.updateCount;
                    if(j1 <= 0)
                        j1 = 1;
                    if(j1 > 9)
                        j1 = 9;
                    Log2.debug("lDuration = " + l4 + ", m_nRecordFrameCount = " + service.updateCount + ", nSkipFrameCount = " + j1, new Object[0]);
                }
            } else
            {
                service.updateCount = 0;
                int k1 = 0;
                // Build.VERSION.SDK is a string. API level 7 or above without SCO passes 6, and
                // every other case passes 0.
                if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 7 && !service.actionWorker.isScoActive())
                    k1 = 6;
                if(!service.statusTracker.initialize(k1))
                {
                    Log2.error("m_oWaveRecord.initialize() fail !");
                    k = -76;
                    ready = false;
                } else
                {
                    service.statusTracker.setListener(service);
                    service.statusTracker.start();
                }
            }
            if(ready)
            {
                int l = 0;
                int i1 = 0;
                // The loop ends on stop (-77), a failed read (-76), any engine result other than
                // -10, or more than 50 fed frames (-13). An exception on one frame is logged and
                // the loop goes on.
                while(true)
                {
                    if(service.stopped)
                    {
                        k = -77;
                        break;
                    }
                    try
                    {
                        short frame[] = service.statusTracker.getShortWave();
                        if(frame == null)
                        {
                            Log2.error("m_oWaveRecord.getShortWave() fail !");
                            k = -76;
                            break;
                        }
                        i1++;
                        if(waverecorder != null)
                            waverecorder.write(frame);
                        if(i1 > j1)
                        {
                            // The progress thread starts with the first frame that reaches the
                            // engine.
                            if(service.updateThread == null)
                            {
                                service.updateThread = new Thread(service.updateRunnable);
                                service.updateThread.start();
                            }
                            int ret;
                            if(service.dialogType == 2)
                                ret = service.app.addTrainSample(frame);
                            else
                                ret = service.app.addRecognitionSample(frame, ids);
                            l++;
                            if(ret != -10)
                            {
                                Log2.infoFormat("Get result nRet = %d, nAddSampleCount = %d",
                                        Integer.valueOf(ret), Integer.valueOf(l));
                                k = ret;
                                break;
                            }
                            if(l > 50)
                            {
                                Log2.info("Record too long, nAddSampleCount = %d");
                                k = -13;
                                break;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log2.exception("", e, new Object[0]);
                    }
                }
            }
        } else
        {
            Log2.error("VSDService engine init fail! nRet = " + k);
        }
        // Runs on every path, including engine start failure. 507 is sent last so the handler gets
        // the final code. If cleanup throws, no 507 is sent.
        try
        {
            if(service.dialogType == 2)
            {
                service.app.releaseTraining();
            } else
            {
                service.arg1 = ids[0];
                service.arg2 = ids[1];
                service.app.releaseRecognition();
            }
            service.statusTracker.stop();
            service.statusTracker.release();
            service.updateCount = 0;
            service.actionWorker.clearTrack();
            if(waverecorder != null)
                waverecorder.close();
            service.actionHandler.sendMessage(service.actionHandler.obtainMessage(507, k, j));
        }
        catch(Exception e)
        {
            Log2.exception("[run] close fail", e, new Object[0]);
        }
        Log2.debug("End RecRunnable", new Object[0]);
    }
}

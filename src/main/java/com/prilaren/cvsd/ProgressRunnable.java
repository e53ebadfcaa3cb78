/*
 * Reports recording progress to the dialog's actionHandler every 50 ms by sending 1621 with the
 * elapsed time expressed as samples at 8000 Hz, counted from 80 ms before the thread started. For
 * example, 170 ms in gives (250*8000)/1000 = 2000. It ends when the dialog stops or the tracker
 * stops recording.
 */
package com.prilaren.cvsd;

import android.os.SystemClock;

import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

final class ProgressRunnable implements Runnable {
    final ActionDialog service;

    ProgressRunnable(ActionDialog actionDialog) {
        super();
        service = actionDialog;
    }

    @Override
    public final void run() {
        long start = SystemClock.elapsedRealtime() - 80L;
        Log2.debug("Start UpdateProgressRunnable");
        do {
            if(service.stopped)
                break;
            if(!service.statusTracker.isRecording())
                break;
            int samples = (int)(((SystemClock.elapsedRealtime() - start) * 8000L) / 1000L);
            service.actionHandler.sendMessage(service.actionHandler.obtainMessage(1621, samples, 0));
            SystemUtils.sleepMillis(50);
        } while(true);
        Log2.debug("End UpateProgressRunnable");
    }
}

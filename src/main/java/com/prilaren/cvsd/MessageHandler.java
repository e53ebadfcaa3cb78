/*
 * Receives status from the recording and playback threads and applies it to the ActionDialog on
 * this handler's thread. Progress messages update the dialog's progress bar, or go to uiHandler
 * when there is no bar. Result 507 and the playback-end messages 903 to 905 drive a small state
 * machine in progressValue: 1 while the pre-record beep plays, 2 after it ends, 3 while the
 * recorded voice is replayed, and 4 while an error beep plays in dialog type 4. A finished or
 * failed action is reported by sending 1630 to uiHandler, with the result in arg1.
 */
package com.prilaren.cvsd;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.prilaren.utility.Log2;

final class MessageHandler extends Handler {
    final ActionDialog service;

    MessageHandler(ActionDialog actionDialog) {
        super();
        service = actionDialog;
    }

    @Override
    public final void handleMessage(Message message) {
        switch(message.what) {
            case 504:
                if(service.dialog != null)
                    service.dialog.setTitle((String)message.obj);
                break;
            case 505:
                service.messageView.setText((String)message.obj);
                break;
            case 506:
                if(service.dialog != null)
                    service.dialog.setIcon((Drawable)message.obj);
                break;
            // 507 carries the recording result code in arg1 and the recording thread's token in
            // arg2. When textId stays -1, the message text is left unchanged.
            case 507: {
                int textId = -1;
                switch(message.arg1) {
                    // RecordRunnable returns -77 when the dialog was stopped during capture.
                    case -77:
                        textId = R.string.Cancel;
                        break;
                    case -31:
                        textId = R.string.FileAccessError;
                        break;
                    case -17:
                        // RecordRunnable also returns -17 when the trained-tag count has reached
                        // getMaxModelNum, so for a record-tag dialog the code is read as too many
                        // tags.
                        if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG
                                && service.app.getTrainedTagCount() >= VSDApplication.getMaxModelNum())
                            textId = R.string.TooManyVoiceTag;
                        else
                            textId = R.string.FileAccessError;
                        break;
                    case -14:
                        textId = R.string.TrainFailSimilar;
                        break;
                    case -13:
                        textId = R.string.SpeakTooLong;
                        break;
                    case -12:
                        textId = R.string.NoSpeak;
                        break;
                    // On success the captured voice is replayed only if the beep has finished
                    // (progressValue 2) and the track is open; otherwise textId stays -1 and,
                    // because arg1 is 0, nothing else is done here.
                    case 0:
                        if((service.dialogType == ActionDialog.RECORD_TAG_DIALOG || service.dialogType == 4) && service.actionWorker.isTrackOpen() && service.progressValue == 2)
                        {
                            service.progressValue = 3;
                            service.actionWorker.playVoiceFile(service.objectType, service.slot, message.arg2);
                        }
                        break;
                    default:
                        textId = R.string.ProcessError;
                        break;
                }
                if(textId != -1 && service.messageView != null)
                    service.messageView.setText(textId);
                // Any non-zero result ends the action. Dialog type 4 with an open track first
                // plays two beeps 60 ms apart and keeps the code in pendingCount, and the end of
                // that beep (arg1 10 with progressValue 4) then sends 1630 with it.
                if(message.arg1 != 0)
                    if(service.dialogType == 4 && service.actionWorker.isTrackOpen())
                    {
                        service.progressValue = 4;
                        service.pendingCount = message.arg1;
                        service.actionWorker.playBeep(2, 60, false, message.arg2);
                    } else
                    {
                        service.stopAction();
                        service.releaseWakeLock();
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, message.arg1, message.arg2));
                    }
                break;
            }
            // 901 carries initWave's result as the bar's maximum, and 902 advances the bar by one;
            // both apply only to play-tag dialogs.
            case 901:
                if(service.dialogType == ActionDialog.PLAY_TAG_DIALOG)
                    if(service.progressBar != null)
                        service.progressBar.setMax(message.arg1);
                    else
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(901, message.arg1, 0));
                break;
            case 902:
                if(service.dialogType == ActionDialog.PLAY_TAG_DIALOG)
                    if(service.progressBar != null)
                        service.progressBar.incrementProgressBy(1);
                    else
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(902, 0, 0));
                break;
            // PlaybackRunnable sends 903 after a normal finish and 904 after a stop, with the
            // player's mode in arg1 and the token in arg2; all three codes are handled the same
            // way.
            case 903:
            case 904:
            case 905:
                // The end of voice-file playback (mode 20) completes the action. arg2 of 1630 is 1
                // for a record-tag dialog, the token for type 4, and 0 otherwise.
                if(message.arg1 == 20)
                {
                    if(service.dialogType == ActionDialog.RECORD_TAG_DIALOG)
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, 0, 1));
                    else
                    if(service.dialogType == 4)
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, 0, message.arg2));
                    else
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, 0, 0));
                    if(service.wakeLock.isHeld())
                    {
                        service.wakeLock.release();
                        Log2.debug("WakeLock released");
                    }
                    break;
                }
                // At the end of a beep (mode 10), after the pre-record beep progressValue moves
                // from 1 to 2, so a later 507 of 0 can replay the voice. After the error beep
                // (state 4), the action finishes with the saved pendingCount.
                if(message.arg1 == 10 && (service.dialogType == ActionDialog.RECORD_TAG_DIALOG || service.dialogType == 4))
                {
                    if(service.progressValue == 1)
                        service.progressValue = 2;
                    else
                    if(service.progressValue == 4)
                    {
                        service.stopAction();
                        service.releaseWakeLock();
                        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, service.pendingCount, message.arg2));
                    }
                }
                break;
            // 1620 to 1622 reset, update and size the recording progress bar; without a bar they
            // are passed to uiHandler unchanged.
            case 1620:
                if(service.progressBar != null)
                    service.progressBar.setProgress(0);
                else
                    service.uiHandler.sendMessage(service.uiHandler.obtainMessage(message.what, message.arg1, message.arg2));
                break;
            case 1621:
                if(service.progressBar != null)
                    service.progressBar.setProgress(message.arg1);
                else
                if(!service.stopped)
                    service.uiHandler.sendMessage(service.uiHandler.obtainMessage(message.what, message.arg1, message.arg2));
                else
                    service.uiHandler.removeMessages(message.what);
                break;
            case 1622:
                if(service.progressBar != null)
                    service.progressBar.setMax(message.arg1);
                else
                    service.uiHandler.sendMessage(service.uiHandler.obtainMessage(message.what, message.arg1, message.arg2));
                break;
            default:
                super.handleMessage(message);
                break;
        }
    }
}

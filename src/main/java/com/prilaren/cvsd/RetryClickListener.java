/*
 * Retry handler for the activity's alert: it clears the alert, drops pending 86 messages, and
 * sends 85 with the activity's current pollSeq in arg1.
 */
package com.prilaren.cvsd;

import android.content.DialogInterface;

final class RetryClickListener implements android.content.DialogInterface.OnClickListener {
    final VSDActivity activity;

    RetryClickListener(VSDActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VSDActivity.clearAlertDialog(activity);
        activity.handler.removeMessages(86);
        activity.handler.sendMessage(activity.handler.obtainMessage(85, activity.pollSeq, 0));
    }
}

package com.prilaren.cvsd;

import android.content.DialogInterface;

final class StopClickListener implements android.content.DialogInterface.OnClickListener {
    final VSDActivity activity;

    StopClickListener(VSDActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Queued 86 messages are removed before the settings page opens, so none arrive after it.
        VSDActivity.clearAlertDialog(activity);
        activity.handler.removeMessages(86);
        activity.openPage(3);
    }
}

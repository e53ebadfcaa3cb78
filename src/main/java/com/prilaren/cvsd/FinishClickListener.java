package com.prilaren.cvsd;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

    final VSDActivity activity;

    FinishClickListener(VSDActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Finishes the activity without calling clearAlertDialog, unlike the cancel path.
        activity.finish();
    }
}

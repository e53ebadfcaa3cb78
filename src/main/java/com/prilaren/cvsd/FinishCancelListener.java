package com.prilaren.cvsd;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {

    final VSDActivity activity;

    FinishCancelListener(VSDActivity vsdactivity) {
        super();
        activity = vsdactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog runs access$100 before finishing the activity.
        VSDActivity.access$100(activity);
        activity.finish();
    }
}

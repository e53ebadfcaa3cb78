/*
 * Makes cancelling a VSDActivity alert close the whole activity, by calling the static
 * clearAlertDialog helper and then finish.
 */
package com.prilaren.cvsd;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {

    final VSDActivity activity;

    FinishCancelListener(VSDActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog runs clearAlertDialog before finishing the activity.
        VSDActivity.clearAlertDialog(activity);
        activity.finish();
    }
}

/*
 * Sends the user to the store listing for the running package and then finishes VSDActivity,
 * whichever dialog button was pressed.
 */
package com.prilaren.cvsd;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class PurchaseClickListener implements DialogInterface.OnClickListener {
    final VSDActivity activity;

    PurchaseClickListener(VSDActivity vsdactivity) {
        super();
        activity = vsdactivity;
    }

    /**
     * Opens this package's page in the store, then closes the app.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // The store page opens in a task of its own, because the activity finishes right after
        // starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
        // This runs even when no app can handle the market link, because the exception is ignored.
        activity.finish();
    }
}

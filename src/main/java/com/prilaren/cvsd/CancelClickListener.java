/*
 * Click handler for an ActionDialog that stops the running action, releases its wake lock and
 * reports result 0 with token 0 to uiHandler as message 1630.
 */
package com.prilaren.cvsd;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener {
    final ActionDialog service;

    CancelClickListener(ActionDialog actionDialog) {
        super();
        service = actionDialog;
    }

    @Override
    public final void onClick(View view) {
        service.stopAction();
        service.releaseWakeLock();
        service.uiHandler.sendMessage(service.uiHandler.obtainMessage(1630, 0, 0));
    }
}

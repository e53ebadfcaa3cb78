package com.prilaren.cvsd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaren.utility.Log2;

/** Receives system broadcasts and dispatches them to the service handler */
final class ServiceEventReceiver extends BroadcastReceiver {
    final VSDService service;
    
    ServiceEventReceiver(VSDService service) {
        this.service = service;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        Log2.info("Receive " + action);
        
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Change language
            // Drop a pending request first so repeated broadcasts leave a single one queued.
            service.handler.removeMessages(VSDService.ABOUT_CH_LANGUAGE);
            // This runs 50 ms later, so several locale broadcasts in a burst are handled once.
            service.handler.sendMessageDelayed(service.handler.obtainMessage(VSDService.ABOUT_CH_LANGUAGE),
                    50);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // Prepare to exit all activity
            service.app.finishAbout();
            service.app.finishCurrentActivity();
            service.app.finishMainActivity();
        }
    }
}

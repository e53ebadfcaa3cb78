package com.prilaren.cvsd.service;

import android.database.ContentObserver;
import android.os.Handler;

/** Posts a delayed message to the service handler when the observed content changes */
final class ServiceContentObserver extends ContentObserver {
    final VSDService service;
    
    public ServiceContentObserver(VSDService service, Handler handler) {
        super(handler);
        this.service = service;
    }
    
    @Override
    public final void onChange(boolean selfChange) {
        // Changes are ignored until voice tags are checked. After that, CHECK_START follows one
        // second later.
        if (service.voiceTagsChecked) {
            service.handler.sendMessageDelayed(service.handler.obtainMessage(VSDService.CHECK_START), 1000);
        }
    }
}

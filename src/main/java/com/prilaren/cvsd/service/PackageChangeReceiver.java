/*
 * Passes the action name of every broadcast it gets to VoiceTagActions.startVoiceService, without
 * filtering or reading any extras.
 */
package com.prilaren.cvsd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaren.cvsd.voicetag.VoiceTagActions;

/** Hands package changes on to VSDService, whose handleIntent restarts the application list refresh */
public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        VoiceTagActions.startVoiceService(context, intent.getAction());
    }
}

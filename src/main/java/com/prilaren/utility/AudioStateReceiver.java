/*
 * Turns audio state broadcasts into audio callbacks for one HeadsetVoiceController and updates its
 * audioConnected flag. It acts only while the controller is marked connected and the action
 * matches the controller's ACTION_AUDIO_STATE_CHANGED, which loadBluetoothApi may have replaced
 * with the platform's value.
 */
package com.prilaren.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * The headset audio sco connection status receiver
 */
final class AudioStateReceiver extends BroadcastReceiver {
    final HeadsetVoiceController host;

    AudioStateReceiver(HeadsetVoiceController s_oMng) {
        host = s_oMng;
    }

    @Override
    public final void onReceive(Context s_oContext, Intent s_oIntent) {
        if (host.connected
            && HeadsetVoiceController.ACTION_AUDIO_STATE_CHANGED.equals(s_oIntent.getAction())) {
            // A missing extra reads as STATE_ERROR and matches neither branch. Disconnect is
            // reported only after a prior connect, so repeated disconnect broadcasts notify the
            // callback once.
            if (s_oIntent.getIntExtra(HeadsetVoiceController.EXTRA_AUDIO_STATE, 
            		HeadsetVoiceController.STATE_ERROR) ==
            		HeadsetVoiceController.AUDIO_STATE_CONNECTED) {
                host.audioConnected = true;
                if (host.callback!=null){
					host.callback.onAudioConnected(host.id);
                }
            } else if (s_oIntent.getIntExtra(
            		HeadsetVoiceController.EXTRA_AUDIO_STATE, HeadsetVoiceController.STATE_ERROR) ==
            			HeadsetVoiceController.AUDIO_STATE_DISCONNECTED&& host.audioConnected) {
                if (host.callback!=null){
					host.callback.onAudioDisconnected(host.id);
                }
				host.audioConnected=false;
            }
        }
    }
}

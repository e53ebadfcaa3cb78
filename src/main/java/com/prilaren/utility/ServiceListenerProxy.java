/*
 * Invocation handler behind the dynamic proxy that HeadsetVoiceController.connect passes to the
 * reflected BluetoothHeadset constructor. It matches each listener call against the Method objects
 * cached by loadBluetoothApi and maps it to host.connected and the callback. The flag is written
 * under the host's monitor, the same lock closeHeadset holds.
 */
package com.prilaren.utility;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class ServiceListenerProxy implements InvocationHandler {
    final HeadsetVoiceController host;
	
    ServiceListenerProxy(HeadsetVoiceController s_oMng) {
        host = s_oMng;
    }

    @Override
    public final Object invoke(Object s_oPrx,
                               java.lang.reflect.Method s_oMth,
                               Object[] s_oArg) {
        if (s_oMth == null) {
			Log2.error("Invalid method");
        } else if (s_oMth.equals(HeadsetVoiceController.onServiceConnectedMethod)) {
            // getState returns STATE_ERROR if its call fails. STATE_CONNECTING, for example, sets
            // connected to false and calls onDisconnected without a warning, while STATE_ERROR
            // does the same with a warning.
            int nState = host.getState();	
            if (nState == HeadsetVoiceController.STATE_CONNECTED) {
                synchronized (host) {
                    host.connected = true;
                }

                if (host.callback!=null) {
					host.callback.onConnected(host);
                }
            } else {
                if(nState!=HeadsetVoiceController.STATE_DISCONNECTED 
                   && nState!=HeadsetVoiceController.STATE_CONNECTING)
                {
					Log2.warn("Connected without valid state: %d", nState);
                }
	
                synchronized (host) {
                    host.connected = false;
                }

                if (host.callback!=null) {
					host.callback.onDisconnected(host.id);
                }
            }
        } else if (s_oMth.equals(HeadsetVoiceController.onServiceDisconnectedMethod)) {
            synchronized (host) {
                host.connected = false;
            }

            if (host.callback!=null) {
				host.callback.onDisconnected(host.id);
            }
        } else {
			Log2.warn("Unimplemented function call: %s", s_oMth.getName());
        }

        // Null is returned for every call, including unmatched ones.
        return null;
    }
	
}

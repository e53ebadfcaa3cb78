/*
 * Connects a HeadsetVoiceController to the Bluetooth headset profile so that voice recognition can
 * be started and stopped on the headset. init registers a HeadsetEventReceiver for connection and
 * audio state broadcasts and requests the profile proxy through a HeadsetServiceListener, and both
 * are given this controller. This class never sets headset or device to a non-null value, so those
 * package-visible fields must be filled from elsewhere in the package before the voice methods can
 * succeed. release undoes whatever init managed to set up.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;

public final class BluetoothHeadsetController {
	private BluetoothAdapter adapter = null;
	BluetoothHeadset headset = null;
	BluetoothDevice device = null;
	private HeadsetEventReceiver receiver = null;
	HeadsetVoiceController host = null;
	String tag = "";
	private BluetoothProfile.ServiceListener serviceListener = new HeadsetServiceListener(this);
	
	public final boolean init(HeadsetVoiceController controller){
		
	    boolean ret = false;
	    
   		adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null){
        	if(!adapter.isEnabled()){
        		Log2.debug("Bluetooth is disable.");
        	}
        	else{
        		host = controller;
        		receiver = new HeadsetEventReceiver(this);
        		IntentFilter filter = new IntentFilter();
        		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        		host.context.registerReceiver(receiver, filter);
	        	if(adapter.getProfileProxy(controller.context, serviceListener, BluetoothProfile.HEADSET)){
	        		ret = true;
	        	}
        	}
        }
        
        if(ret)
        {
    		Log2.debug("Init OK");
        }
    	else{
    		// Undoes a partial setup, such as a receiver that was registered before the proxy
    		// request failed.
    		release();
    		Log2.debug("Init fail!");
    	}
    	
    	
        return ret;
	}

	public final void release(){
		if(adapter != null){
			if(headset != null){
				adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
				headset = null;
			}
			adapter = null;
		}

		if(host != null){
			if(receiver != null){
				host.context.unregisterReceiver(receiver);
				receiver = null;
			}
			host = null;
		}

		Log2.debug("Release");
	}


	public final boolean startVoiceRecognition() {
		// Short-circuits to false while no headset proxy or device is known, without calling into
		// Bluetooth.
		boolean ret = headset != null && device != null && headset.startVoiceRecognition(device);
		Log2.debug("startVoiceRecognition retrun "+ ret);
		return ret;
	}


	public final boolean stopVoiceRecognition() {
		boolean ret = headset != null && device != null && headset.stopVoiceRecognition(device);
		Log2.debug("stopVoiceRecognition retrun "+ ret);
		return ret;
	}

}

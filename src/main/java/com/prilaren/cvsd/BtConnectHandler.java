/*
 * Manages the application's own headset connection through delayed messages. Message 100 makes an
 * attempt. Messages 300 and 400 are the connect and audio timeouts; each releases the headset and
 * sends 100 again. Message 200 only releases. AppBtCallback cancels the timeouts when events
 * arrive.
 */
package com.prilaren.cvsd;

import android.os.Handler;
import android.os.Message;

import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;

/**	Handles the application's Bluetooth headset connection attempts
 * 	and their time-outs.
 * 	@see android.os.Handler
 */
final class BtConnectHandler extends Handler{
	final private VSDApplication application;
	BtConnectHandler(VSDApplication application){
		this.application=application;
	}

	@Override
	public final void handleMessage( Message msg ){
		switch( msg.what ){
			case 100: // MSG_CONNECT_BT
				Log2.debug("MSG_CONNECT_BT, m_nBTTryCount = " + application.counter );
				application.releaseBluetooth();
				// While some headset is connected, it only rechecks every 3000 ms and leaves
				// counter unchanged.
				if( HeadsetVoiceController.isAnyConnected() ){
					if( application.counter < 2 )
						application.handler.sendMessageDelayed( application.handler.obtainMessage( 100 ), 3000 );
				}else{
					// Post-increment allows creation while counter is 0 and 1. For example, the
					// third attempt reads 2 and stops.
					if( application.counter++ < 2 ){
						application.bluetooth = HeadsetVoiceController.create( application , application.bluetoothListener , 0 );
						// A null controller retries after 3000 ms.
						if( application.bluetooth ==  null )
							application.handler.sendMessageDelayed( application.handler.obtainMessage( 100 ) , 3000 );
						else{
							application.waitingBtCallback = true;
							Log2.debug("Wait BT state callback.");
							// AppBtCallback removes this 300 when the headset connects or
							// disconnects first.
							application.handler.sendMessageDelayed( application.handler.obtainMessage( 300 )  , 5000 );
						}       
					}
				}
				break;
			case 200: // MSG_CLOSE_BT
				Log2.debug( "MSG_CLOSE_BT" );
				application.releaseBluetooth();
				break;
			case 300: // MSG_WAIT_TIMEOUT_BT_CONNECT_STATE
				Log2.debug( "MSG_WAIT_TIMEOUT_BT_CONNECT_STATE" );
				application.releaseBluetooth();
				application.handler.sendMessage( application.handler.obtainMessage( 100 ) );
				break;
			case 400: // MSG_WAIT_TIMEOUT_BT_AUDIO_STATE
				Log2.debug( "MSG_WAIT_TIMEOUT_BT_AUDIO_STATE" );
				application.releaseBluetooth();
				application.handler.sendMessage( application.handler.obtainMessage( 100 ) );
				break;
		}
	}
}

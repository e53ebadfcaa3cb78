/*
 * Application-level headset listener that feeds BtConnectHandler, and acts only while
 * application.waitingBtCallback is set. A disconnect ends the wait and retries the connection
 * through message 100 after 3000 ms. Either audio event ends the wait, cancels the 400 audio
 * timeout and releases the headset through 200 after 1000 ms.
 */
package com.prilaren.cvsd;

import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;

final class AppBtCallback implements HeadsetCallback2{
	final private VSDApplication application;
	AppBtCallback(VSDApplication application){
		this.application=application;
	}

	@Override
	public final void onConnected( HeadsetVoiceController headset ){
		Log2.debug("m_bWaitBTCallback = " + application.waitingBtCallback );
		// Acts only while waitingBtCallback is set, and swaps the 5000 ms connect timeout for a
		// 5000 ms audio timeout.
		if ( application.waitingBtCallback) {
			application.handler.removeMessages( 300 );
			headset.startVoiceRecognition();  
			application.handler.sendMessageDelayed( application.handler.obtainMessage( 400 ) , 5000 );
		}
	}

	@Override
	public final void onDisconnected( int status ){
		Log2.debug("m_bWaitBTCallback = " + application.waitingBtCallback );
		if( application.waitingBtCallback ){
			// Clearing the flag makes any later event from this controller a no-op.
			application.waitingBtCallback = false;
			application.handler.removeMessages( 300 );
			// This retry counts toward application.counter's limit in BtConnectHandler.
			application.handler.sendMessageDelayed( application.handler.obtainMessage( 100 ) , 3000 );
		}
	}

	@Override
	public final void onAudioConnected(int status){
		Log2.debug("m_bWaitBTCallback = " + application.waitingBtCallback );
		if( application.waitingBtCallback ){
			application.waitingBtCallback = false;
			application.handler.removeMessages( 400 );
			// A successful audio connection is released the same way as a disconnect.
			application.handler.sendMessageDelayed( application.handler.obtainMessage( 200 ) , 1000 );
		}
	}

	@Override
	public final void onAudioDisconnected( int status ){
		Log2.debug("m_bWaitBTCallback = " + application.waitingBtCallback );
		if( application.waitingBtCallback ){
			application.waitingBtCallback = false;
			application.handler.removeMessages( 400 );
			application.handler.sendMessageDelayed( application.handler.obtainMessage( 200 ) , 1000 );
		}
	}
}

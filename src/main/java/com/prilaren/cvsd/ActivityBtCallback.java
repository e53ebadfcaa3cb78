/*
 * Relays headset events to the activity's handler. onConnected records headsetConnected and, while
 * a wait is open, asks the headset to start voice recognition. Disconnect and audio events end the
 * wait with message 83, carrying the status as arg1. When there is no open wait, an audio
 * disconnect sends 85 instead.
 */
package com.prilaren.cvsd;

import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;

/**
 * While waitingBtCallback is set, the first disconnect or audio event clears it and posts a single
 * 83 that starts recognition.
 */
final class ActivityBtCallback implements HeadsetCallback2{
	final private VSDActivity activity;
	ActivityBtCallback(VSDActivity activity){
		this.activity=activity;
	}

	@Override
	public final void onConnected( HeadsetVoiceController headset){
		Log2.debug("m_bWaitBTCallback = " + activity.waitingBtCallback );
		activity.headsetConnected = true;
		// The flag stays set here, so the audio event that follows still ends the wait.
		if( activity.waitingBtCallback )
			headset.startVoiceRecognition();
	}

	@Override
	public final void onDisconnected(int status){ 
		Log2.debug( "m_bWaitBTCallback = " +  activity.waitingBtCallback );
		activity.headsetConnected = false;
		if( activity.waitingBtCallback ){
			activity.waitingBtCallback = false;
			// 83: ACTION_START_RECOGNITION
			activity.handler.removeMessages( 83 );
			activity.handler.sendMessage( activity.handler.obtainMessage( 83 , status ,0));  
		}
	}

	@Override
	public final void onAudioConnected(int status){
		Log2.debug("m_bWaitBTCallback = " + activity.waitingBtCallback );
		if ( activity.waitingBtCallback ){
			activity.waitingBtCallback = false;
			activity.handler.removeMessages( 83 );
			// arg2 of 1 marks audio as connected; case 83 passes this to setDialogParams. The 300
			// ms delay lets the audio link settle first.
			activity.handler.sendMessageDelayed( activity.handler.obtainMessage( 83 , status ,1) , 300);  
		}
	}
	@Override
	public final void onAudioDisconnected( int status ){
		Log2.debug("m_bWaitBTCallback = " + activity.waitingBtCallback );
		if ( activity.waitingBtCallback ){
			activity.waitingBtCallback = false;
			activity.handler.removeMessages( 83 );
			activity.handler.sendMessage( activity.handler.obtainMessage( 83 , status ,0));  
		}else{
			// 85: ACTION_CLOSE_ACTIVITY
			activity.handler.sendMessage( activity.handler.obtainMessage( 85 , status ,0));  
		}
	}
}

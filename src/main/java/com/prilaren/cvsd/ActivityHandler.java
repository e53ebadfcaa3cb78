/*
 * Runs one voice-dial session on the activity's looper as a chain of message codes. Code 81 waits
 * for the service and the license, and 82 checks for a call and sets up a headset. Code 83 starts
 * recognition, and 1630 acts on the result and schedules 85 to close the activity. Codes 84 and 85
 * compare arg1, and 1630 compares arg2, with activity.pollSeq, so results from an earlier run are
 * ignored.
 */
package com.prilaren.cvsd;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.cvsd.service.VSDService;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.lang.ref.WeakReference;

/**	Activity sent message to myself.
 *	Main voice recognition work-flow is in here.
 */
final class ActivityHandler extends Handler {
	/**
	 * A weak reference, so queued or delayed messages do not keep a destroyed activity reachable.
	 */
	WeakReference  activityRef;
	/** Constructor */
	ActivityHandler(VSDActivity activity){	
		activityRef = new WeakReference(activity);
	}
	/**
	 * Remove pending message in handler.
	 */
	public final void cancelPendingMessages() {
		// Covers every code that handleMessage switches on.
		this.removeMessages( 81 );
		this.removeMessages( 82 );
		this.removeMessages( 83 );
		this.removeMessages( 84 );
		this.removeMessages( 85 );
		this.removeMessages( 86 );
		this.removeMessages( 82 );
		this.removeMessages( 87 );
		this.removeMessages( 1621 );
		this.removeMessages( 1622 );
		this.removeMessages( 1620 );
		this.removeMessages( 1630 );
	}

	@Override
	public final void handleMessage( Message msg ) {
		VSDActivity activity = (VSDActivity) activityRef.get();
		// Messages arriving after the activity is gone or finishing are only logged.
		if( activity == null || activity.isFinishing() )
		{
			Log2.debug( "Get msg = %d, when finishing." , msg.what );
			return;
		}
		switch ( msg.what ) {
			case 81:{ // ACTION_INIT
				Log2.debug("ACTION_INIT message." );
				// Drops queued retries of 81, so the 100 ms and 200 ms retries below never stack.
				removeMessages( 81 );
				activity.showProgressDialog(true, 300 );
				activity.progressBar.setProgress( 0 );
				// 32000 is also the value case 1620's sibling, the no-speech result, fills the bar
				// to.
				activity.progressBar.setMax( 32000 );
				activity.speedDialer.stopAction();
				activity.speedDialer.releaseWakeLock();

				if( activity.application.hasService() ){
					// license status: 0 licensed, 1 still checking
					if( activity.licenseStatus == 0 )
						sendMessage( obtainMessage( 82 ,msg.arg1 ,0 ) ); 
					else if( activity.licenseStatus == 1 ){
						// Polls every 100 ms until LicenseCallback changes the status. Any status
						// other than 0 or 1, such as -2 or -3, takes the else branch.
						sendMessageDelayed( obtainMessage( 81 , msg.arg1 , 0 ) , 100 ); 
						Log2.debug("Wait license check." );
					}else{
						activity.stopPending( );
						// Removing the dialog first makes showDialog build dialog 21 afresh. Any
						// exception from removing it is ignored.
						try{ activity.removeDialog(21); }catch( Exception e ){}
						activity.showDialog(21);
						Intent intent = new Intent();
						intent.setComponent( new ComponentName( activity , VSDService.class ) );
						activity.stopService( intent );
					}
				}else{
					Log2.error( "Can't find VSDService!");
					activity.messageView.setText( R.string.NotReady );
					// Without the service, the activity asks for it to start and retries init
					// every 200 ms.
					sendMessageDelayed( obtainMessage( 81 , msg.arg1 , 0 ) , 200 ); 
					VoiceTagActions.startVoiceService( activity , null );
				}
				break;
			}
			case 82:{ // ACTION_CHECK_SYSTEM
				Log2.debug("ACTION_CHECK_SYSTEM message." );
				if( Log2.getLevel() < Log.INFO || activity.application.getEngineProperty() == 0 ){
					Toast.makeText( activity , "This is debug version." , Toast.LENGTH_SHORT).show();
				}
				if( SystemUtils.isInCall( activity ) ){
					Log2.debug("Phone is in busy !!" );
					activity.messageView.setText( R.string.PhoneBusy );
					// The stop path still carries arg1, which case 84 checks against pollSeq.
					sendMessage( obtainMessage( 84 ,msg.arg1 ,0 ) ); 
				}else{
					activity.messageView.setText( R.string.SpeekAfterBeep );
					VSDApplication application = (VSDApplication) activity.getApplication();
					// Both the application's and the activity's earlier controllers are released
					// before a new one is created.
					application.releaseBluetooth();
					activity.releaseBluetooth();
					activity.headsetConnected = false;
					long timeStartBT = SystemClock.elapsedRealtime();
					activity.bluetooth = HeadsetVoiceController.create( activity , activity.callback , msg.arg1);
					Log2.debug("BtHeadset.createInstance() use %d ms." ,SystemClock.elapsedRealtime() - timeStartBT);
					if( activity.bluetooth == null ){
						// With no controller, recognition starts at once, without Bluetooth.
						sendMessage( obtainMessage( 83 ,msg.arg1 ,0 ) ); 
					}else{
						activity.waitingBtCallback = true;
						Log2.debug("Wait BT state callback." );
						// This 5000 ms timeout is removed by ActivityBtCallback if a headset event
						// arrives first.
						sendMessageDelayed( obtainMessage( 83 ,msg.arg1 ,0 )  , 5000 ); 
					}
				}
				break;
			}
			case 83:{ // ACTION_START_RECOGNITION
				Log2.debug("ACTION_START_RECOGNITION message." );
				// Still set here only when the timeout fired before any callback.
				if( activity.waitingBtCallback )
					Log2.warn("Fail to wait Bluetooth state!");
				// Clearing the flag and the queue means whichever comes first, callback or
				// timeout, starts recognition. Later callbacks find waitingBtCallback false and send
				// nothing.
				activity.waitingBtCallback = false;
				removeMessages( 83 );
				activity.startRecognizer( );
				// arg2 is 1 only when 83 came from onAudioConnected.
				activity.speedDialer.setDialogParams( 4 , 0 , 0 , msg.arg2 == 1 );
				activity.speedDialer.startAction( msg.arg1 );
				break; 
			}
			case 84:{ // ACTION_STOP_RECOGNITION
				Log2.debug("ACTION_STOP_RECOGNITION message." );
				// A stale stop is ignored. A current one closes after 3000 ms through 85, which
				// carries the same sequence.
				if( msg.arg1 == activity.pollSeq ){
					activity.stopPending(); 
					sendMessageDelayed( obtainMessage( 85 , msg.arg1 ,0 ) , 3000 ); 
				}
				break; 
			}
			case 1620:{ // clear progress bar
				activity.progressBar.setProgress( 0 );
				break;
			}
			case 1621:{ // set progress
				activity.progressBar.setProgress( msg.arg1 );
				break;
			}
			case 1622:{ // set maximum progress
				activity.progressBar.setMax( msg.arg1 );
				break;
			}
			case 1630:{ // MSG_ACTION_FINISH
				Log2.debug("MSG_ACTION_FINISH message. msg.arg2 = %d, m_nActionID = %d" , msg.arg2 , activity.pollSeq);
				// Results are dropped while another page or the options menu is opening, or when
				// arg2 belongs to an older run.
				if( activity.launchingPage || activity.inOptionsMenu || msg.arg2 != activity.pollSeq )
					break;

				// closeDelay is the delay before closing: 1600 ms by default, 800 ms with
				// headsetConnected, 100 ms on success, and 1600 ms again if dialing fails.
				int closeDelay = 1600;
				if(  activity.headsetConnected  )	
					closeDelay = 800;
				// arg1 is the result code: 0 is success and the negative codes select an error
				// text. For example, with a headset and -21, NoMatchVoiceTag is shown and 85
				// follows after 800 ms.
				switch ( msg.arg1 ) {
					case  0:
						closeDelay = 100;
						// Object types other than 1 and 2 do nothing beyond the 100 ms close.
						switch( activity.speedDialer.getObjectType() ){
							case 1:{ // launch application
								VoiceTagActions.launchApp( activity , activity.speedDialer.getSlot() );
								activity.finish( );
								break;
							} 
							case 2:{ // voice dial
								int nId = activity.speedDialer.getSlot();

								activity.dialing = true;
								if( VoiceTagActions.dialVoiceTag( activity , nId ) ){
									activity.stopPending();  
									activity.releaseBluetooth();
									activity.finish( );
								}else{
									// When dialing fails, the dialer restarts with parameter set 5
									// under the same sequence, and the close waits 1600 ms.
									closeDelay = 1600;
									activity.dialing = false;
									activity.messageView.setText( R.string.PhoneNumberNotFound );
									activity.speedDialer.stopAction( );
									activity.speedDialer.setDialogParams( 5 , 0, 0 ,  activity.speedDialer.isBluetoothAudio() );
									activity.speedDialer.startAction( msg.arg2 );
								}
								break;
							} 
							default:{
								break;
							}
						}
						break;
					case -13:
						activity.messageView.setText( R.string.SpeakTooLong );
						break;
					case -12:
						activity.messageView.setText( R.string.NoSpeak );
						// Fills the bar, whose maximum is set to 32000 in case 81.
						activity.progressBar.setProgress( 32000 );
						break;
					case -77:{
						activity.messageView.setText( R.string.Cancel );
						break;
					}
					case -22:{
						try{ activity.removeDialog( 20 );}catch( Exception e ){}
						// Dialog 20 stays open: the check below schedules no close for -22, and
						// case 86 later dismisses it.
						activity.showDialog( 20 );
						break;
					}
					case -21:
						activity.messageView.setText( R.string.NoMatchVoiceTag );
						break;
					case -17: 
					case -31:
						activity.messageView.setText( R.string.FileAccessError );
						break;
					case -75:
						activity.messageView.setText( "Fail to initial wave play device." );
						break;
					case -76:
						activity.messageView.setText( "Fail to initial wave record device." );
						break;
					default:
						// Unknown codes show ProcessError only while the activity is resumed.
						if(activity.resumed)	activity.messageView.setText( R.string.ProcessError );	
						break;
				}

				// No close is scheduled for -22, or while the about page or another application
				// activity is set.
				if( msg.arg1 ==  -22 || activity.application.aboutActivity != null ||  activity.application.currentActivity != null ){}
				else
					sendMessageDelayed( obtainMessage( 85 , msg.arg2 ,0 ) , closeDelay );

				break;
			}
			case 85:{ // ACTION_CLOSE_ACTIVITY
				// Closing is skipped while another page is on its way, so the activity stays
				// behind it.
				if(  activity.launchingPage ||  activity.inOptionsMenu || activity.application.aboutActivity != null ||  activity.application.currentActivity != null  ){
					Log2.debug("ACTION_CLOSE_ACTIVITY message," +
							" but setting/about will launch." );
					break;
				}
				// Only the current run may close the activity.
				if( msg.arg1 == activity.pollSeq ){
					Log2.debug("ACTION_CLOSE_ACTIVITY message, close CVSD.");
					activity.finish( );
				}
				else
					Log2.debug("ACTION_CLOSE_ACTIVITY message, but m_nActionID is not match." );
				break;
			}
			case 86: { // ACTION_SETTING_LAUNCH
				Log2.debug("ACTION_SETTING_LAUNCH message.");
				// With no alert dialog, the message does nothing. The first button shows the
				// Setting label followed by arg1.
				if( activity.alertDialog != null ){
					activity.alertDialog.getButton( android.app.AlertDialog.BUTTON1 ).setText( activity.getText( R.string.Setting ) + " " +msg.arg1 );
					// At 0, dialog 20 is dismissed and page 3 opens, unless the activity is
					// already finishing.
					if( msg.arg1 == 0 ) {
						try{ activity.dismissDialog( 20 );activity.removeDialog( 20 );}catch( Exception e ){}
						VSDActivity.clearAlertDialog(activity);
						if( !activity.isFinishing() )	activity.openPage( 3 );
					}
				}
				break;
			}
			case 87:{ // ACTION_SHOW_WAIT_DIALOG
				Log2.debug("ACTION_SHOW_WAIT_DIALOG message.");
				activity.showProgressDialog( false, 0 );
				break;
			}
			default: {
				// Unknown codes go to the base Handler.
				super.handleMessage(msg);
				break;
			}
		}//switch (msg.what)
	}
}

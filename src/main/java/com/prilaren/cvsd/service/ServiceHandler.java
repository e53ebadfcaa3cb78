/*
 * Runs the service's background bookkeeping on one Handler thread. It starts and retires the
 * app-list refresh and voice-check threads, collapses repeated start requests, and registers or
 * unregisters the media and camera key receivers. It also stops the service or releases the engine
 * when idle, and launches the CVSD activity. Worker threads stop cooperatively through the
 * VSDService run flags and report back with the *_THREAD_FINISH messages. A thread reference is
 * cleared only here, and a null reference is what lets a new start or a SERVICE_STOP go ahead.
 */
package com.prilaren.cvsd.service;

import static com.prilaren.cvsd.service.VSDService.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

final
class ServiceHandler extends Handler
{
	@Override
	public final void handleMessage( Message msg )
	{
        switch( msg.what )
        {
            // Builtin applications
            case AP_REFRESH_START:
                // A refresh is already running. Clearing appRefreshRunning asks it to stop, since
                // loadAppList checks the flag for each entry. Raising its priority helps it exit,
                // and the start is retried in 5000 ms.
                if( service.appRefreshThread != null ) // Ask the running thread to stop and retry later
                {
                    service.appRefreshRunning = false;
                    service.appRefreshThread.setPriority( Thread.NORM_PRIORITY );
                    service.handler.sendMessageDelayed( service.handler.obtainMessage( msg.what ), 5000 );
                }
                else
                if( service.handler.hasMessages( msg.what ) )
                {
                    // The message being handled has already left the queue, so hasMessages sees
                    // only other pending starts. These are collapsed into one start 3000 ms later,
                    // so a burst of requests triggers a single refresh.
                    service.handler.removeMessages( msg.what );
                    service.handler.sendMessageDelayed( service.handler.obtainMessage( msg.what ), 3000 );
                }
                else
                {
                    // Start the application list refresh thread
                    service.appRefreshThread   = new Thread( service.appRefreshTask );
                    service.appRefreshRunning  = true;
                    service.appRefreshThread.setPriority( Thread.NORM_PRIORITY - 1 );
                    service.appRefreshThread.start( );
                }
                break;
            case AP_REFRESH_THREAD_FINISH:
            {
                if( service.appRefreshThread != null )
                {
                    // A finish message can arrive before the thread has fully exited. In that case
                    // the reference is kept and checked again every 3000 ms until the thread has
                    // ended.
                    if( !service.appRefreshThread.isAlive( ) )
                        service.appRefreshThread = null;
                    else
                    {
                        Log2.info( "Receive AP_REFRESH_THREAD_END but it is alive." );
                        service.handler.sendMessageDelayed( service.handler.obtainMessage( AP_REFRESH_THREAD_FINISH ), 3000 );
			}
		}

                System.gc( );
            }
            break;
		case SERVICE_STOP:
        {
            // While an activity is shown, the stop is retried every 30000 ms. If either worker
            // reference is still set, the request is dropped without a retry.
            if( service.app.hasMainActivity( ) || service.app.hasCurrentActivity( ) )
            {
                service.handler.sendMessageDelayed( service.handler.obtainMessage( SERVICE_STOP ), 30000 );
    	    }
    	    else
    		{
    		    if( service.appRefreshThread == null && service.voiceCheckThread == null )
    		    {
    		        // With useButtonTrigger the whole service stops; otherwise the service stays
    		        // and only the speech engine is freed.
    		        if( service.app.useButtonTrigger )
    		        {
    		            service.stopSelf( );
    		        }
    		        else
    		        {
                    service.app.releaseEngine( );
    				System.gc( );
			}
		}
    	    }
		}
        break;
    case APP_MODIFY:
		// Work goes in order: the app list first, then the voice tags. Pending start messages are
		// removed so the one sent here is alone in the queue, and the start case runs at once
		// instead of deferring by 3000 ms.
		if( !service.appListLoaded )
		{
	    	if( service.appRefreshThread == null )
	    	{
                service.handler.removeMessages( AP_REFRESH_START );
                service.handler.sendMessage( service.handler.obtainMessage( AP_REFRESH_START ) );
			}
		}
		else
        if( !service.voiceTagsChecked )
        {
            // Start the voice tag check if it is not done yet
            if( service.voiceCheckThread == null  )
            {
                service.handler.removeMessages( CHECK_START );
                service.handler.sendMessage( service.handler.obtainMessage( CHECK_START ) );
			}
		}
	    break;
    case ABOUT_CH_LANGUAGE:
        service.app.finishAbout( );
        service.app.finishCurrentActivity( );
        service.app.finishMainActivity( );
        // Clearing both flags makes isReady false and lets a later APP_MODIFY re-run the voice
        // check once the refresh scheduled below is done.
        service.appListLoaded = false;
        service.voiceTagsChecked = false;

        service.handler.removeMessages( AP_REFRESH_START );
        service.handler.sendMessageDelayed( service.handler.obtainMessage( AP_REFRESH_START ), 3000 );
        break;
    // Check the voice tags of the engine against our voice tag DB
	case CHECK_START:
    {
		if( service.voiceCheckThread != null )
	    {
			service.voiceCheckRunning = false;
	        service.voiceCheckThread.setPriority( Thread.NORM_PRIORITY );
            service.handler.sendMessageDelayed( service.handler.obtainMessage( msg.what ), 5000 );
	    }
		else
		if( service.handler.hasMessages( msg.what ) )
        {
            service.handler.removeMessages( msg.what );
            service.handler.sendMessageDelayed( service.handler.obtainMessage( msg.what ), 3000 );
	}
	else
	{
			service.voiceCheckThread = new Thread( service.voiceCheckTask );
	        service.voiceCheckRunning = true;
            service.voiceCheckThread.setPriority( Thread.NORM_PRIORITY - 1 );
            service.voiceCheckThread.start( );
		}
    }
	    break;

	case CHECK_THREAD_FINISH:
    {
        if( service.voiceCheckThread != null )
        {
            if( !service.voiceCheckThread.isAlive( ) )
                service.voiceCheckThread = null;
            else
            {
                Log2.info( "Receive CHECK_VOICE_THREAD_END but it is alive." );
                service.handler.sendMessageDelayed( service.handler.obtainMessage( CHECK_THREAD_FINISH ), 3000 );
                }
			}

        System.gc( );
    }
	    break;

    case CameraKeyReceiver_Enable:
        // arg1 is 1 to enable and 0 to disable, as set by setCameraKeyEnabled; the null checks
        // make repeated requests do nothing.
        if( msg.arg1 == 1 )
        {
            // Register camera-key receiver if not yet
            if( service.cameraKeyReceiver == null )
            {
                service.cameraKeyReceiver = new CameraKeyReceiver( service );
                IntentFilter filter = new IntentFilter( );
                filter.addAction( Intent.ACTION_CAMERA_BUTTON );
                filter.setPriority( Integer.MAX_VALUE - 2 );
                service.registerReceiver( service.cameraKeyReceiver, filter );
            }
        }
        else
        {
            if( service.cameraKeyReceiver != null )
            {
                service.unregisterReceiver( service.cameraKeyReceiver );
                service.cameraKeyReceiver = null;
            }
        }
        break;

    case HotkeyReceiver_Enable:
        if( msg.arg1 == 1 )
        {
            // Register hot-key receiver if not yet
            if( service.hotkeyReceiver == null )
            {
                service.hotkeyReceiver = new HotkeyReceiver( );
                IntentFilter filter = new IntentFilter( );
                filter.addAction( Intent.ACTION_MEDIA_BUTTON );
                // The highest priority lets this receiver get the ordered media-button broadcast
                // first, so it can abort the broadcast before other receivers see it.
                filter.setPriority( Integer.MAX_VALUE );
                service.registerReceiver( service.hotkeyReceiver, filter );
            }
        }
        else
        {
            // Unregister hot-key receiver if registered
            if( service.hotkeyReceiver != null )
            {
                service.unregisterReceiver( service.hotkeyReceiver );
                service.hotkeyReceiver = null;
		}
		}
        break;
        case CameraKeyReceiver_Down:
        // Camera-key downs and headset launches share this path; only the headset launch also
        // needs a wired headset plugged in.
        case LaunchHandler.launch_CVSD:
        if( SystemUtils.isInCall( service ) )
        {
            Log2.debug( "getCallState() is not idle." );
            break;
        }

        if( msg.what == LaunchHandler.launch_CVSD )
        {
            AudioManager audioManager = (AudioManager)service.getSystemService( Context.AUDIO_SERVICE );

            if( !audioManager.isWiredHeadsetOn( ) )
		{
                Log2.debug( "isWiredHeadsetOn() is false." );
		    break;
        }
	}

        if( !service.app.isActivityBusy() )
		{
            Log2.info( "Launcg CVSD." );
			Intent i = new Intent( Intent.ACTION_MAIN );
			i.addCategory( Intent.CATEGORY_LAUNCHER );
			i.setComponent( new ComponentName( service.getPackageName( ), "com.prilaren.cvsd.VSDActivity" ) );
			i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
            service.startActivity( i );
		}
	else
        {
            Log2.info( "Don't launcg CVSD because it is running." );
        }
        break;
    default:
    break;
}
		
	    super.handleMessage( msg );
	}


	final VSDService service;


	/**
	 * super() binds the handler to the looper of the thread that constructs it; VSDService creates
	 * it in a field initializer.
	 */
	ServiceHandler( VSDService service )
	{
		super( );
		this.service = service;
	}
}

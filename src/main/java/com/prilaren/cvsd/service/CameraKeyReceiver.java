/*
 * Turns camera-button broadcasts into launch messages on VSDService's handler. Nothing happens
 * while a call is active or while the application's camera long-press setting is off. Key-downs
 * are debounced against lastPressTime, which belongs to this instance, so the 500 ms window holds
 * only while the same receiver object gets the broadcasts.
 */
package com.prilaren.cvsd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

/**
 * Receive camera button to launch CVSD.
 */
public class CameraKeyReceiver extends BroadcastReceiver
{
	/**
	 * Key-ups pass through untouched. A key-down is aborted so lower-priority receivers never see
	 * it, and a launch is requested unless the previous key-down was within 500 ms.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Log2.debug( "onReceiver() " + intent.getAction() );

        if( intent.getAction( ).equals( Intent.ACTION_CAMERA_BUTTON ) )
		{
            // The key event arrives as the EXTRA_KEY_EVENT extra. If that extra is absent, event
            // is null and the intent is ignored.
            KeyEvent event = (KeyEvent)intent.getExtras( ).get( Intent.EXTRA_KEY_EVENT );

			if( event != null && event.getKeyCode( ) == KeyEvent.KEYCODE_CAMERA )
			{
				Log2.debug( "Camera button: keycode=%d, action=%d", event.getKeyCode( ), event.getAction( ) );

				// Phone busy, skip it
				if( SystemUtils.isInCall( context ) )
				{
					return;
				}

                // When this setting is false, the method returns before abortBroadcast, so other
                // receivers still get the key.
                if( !service.app.isCameraLongPress( ) )
                {
                    return;
                }

                if( event.getAction( ) == KeyEvent.ACTION_DOWN )
                {
                    // Abort event broadcasting to prevent other receivers in the system from knowing about the event
                    abortBroadcast( );

				    // lastPressTime is updated on every key-down, so repeated downs less than 500
				    // ms apart (for example at 0, 400 and 800 ms) launch only once.
				    long cur = SystemClock.elapsedRealtime( );

                    // Ignore key-downs repeated within 500 ms
                    if( ( cur - lastPressTime ) > 500 )
                    {
                        // The message has what set to VSDService.CameraKeyReceiver_Down and
                        // carries the receiving context as obj. The service handler acts on it.
                        service.handler.sendMessage( service.handler.obtainMessage( VSDService.CameraKeyReceiver_Down, context ) );
                    }

                    lastPressTime = cur;
                }
			}
		}
	}

    /**
     * service must not be null, because onReceive reads its app and handler fields.
     */
    public CameraKeyReceiver( VSDService service )
    {
        super( );
        this.service = service;
    }


	// Variables
	private long lastPressTime = 0;
	/**
	 * Used for the camera setting and for posting to the service handler.
	 */
	final VSDService service;
}

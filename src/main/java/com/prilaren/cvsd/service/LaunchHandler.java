/*
 * Runs the delayed launch that HotkeyReceiver posts on the first headset key-down. The receiving
 * context arrives in msg.obj, and the CVSD activity is started only if no call is active, a wired
 * headset is still plugged in, and the application reports no busy activity.
 */
package com.prilaren.cvsd.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

/**
 * CVSD launch handler.
 */
final class LaunchHandler extends Handler
{
	// Message to launch CVSD
	static final int launch_CVSD = 1000;

	@Override
	public final void handleMessage( Message msg )
	{
		Context context = (Context)msg.obj;
		if( SystemUtils.isInCall( context ) )
		{
			Log2.debug( "getCallState() is not idle." );
			return;
		}

		switch( msg.what )
		{
			case launch_CVSD: // Launch CVSD
				Log2.debug(  "getPackageName() = " + context.getPackageName() );

				if( msg.what == launch_CVSD )
				{
					AudioManager audioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );

					if( !audioManager.isWiredHeadsetOn( ) )
					{
						Log2.debug( "isWiredHeadsetOn() is false." );
						break;
					}
				}


				if( !HotkeyReceiver.app.isActivityBusy( ) )
				{
					Log2.info( "Launcg CVSD." );
					Intent i = new Intent( Intent.ACTION_MAIN );
					i.addCategory( Intent.CATEGORY_LAUNCHER );
					i.setComponent( new ComponentName( context.getPackageName( ), "com.prilaren.cvsd.VSDActivity" ) );

					// FLAG_ACTIVITY_NEW_TASK is required because this context is not an activity.
					i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );

					context.startActivity( i );
				}
				else
				{
					Log2.info( "Don't launcg CVSD because it is running." );
				}

				break;
			}
	}
}

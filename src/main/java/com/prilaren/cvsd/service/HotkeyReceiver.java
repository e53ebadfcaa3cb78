/*
 * Turns a long press of the wired headset's hook button into a launch of the CVSD activity, while
 * short presses still reach other receivers. Ordered key intents are aborted and queued, and the
 * first key-down posts a delayed message to a LaunchHandler. If key-up comes while that message is
 * still pending, the launch is cancelled and the queued intents are re-sent with a marker extra.
 * State is kept in static fields, so it carries across receiver instances.
 */
package com.prilaren.cvsd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.prilaren.cvsd.VSDApplication;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.util.ArrayList;

/**
 * Receive headset media button to launch CVSD.
 */
public class HotkeyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Log2.debug( "onReceiver() " + intent.getAction() );
		String action = intent.getAction();
		// This is static because LaunchHandler reads HotkeyReceiver.app when the delayed message
		// fires; that message is only posted further down, so the field is always set first.
		app = (VSDApplication)context.getApplicationContext( );

		if( action.equals( Intent.ACTION_MEDIA_BUTTON ) )
		{
			Log2.debug( "Media button: " + intent.toString( ) );
			KeyEvent event = (KeyEvent)intent.getExtras( ).get( Intent.EXTRA_KEY_EVENT );

			if( event != null && event.getKeyCode( ) == KeyEvent.KEYCODE_HEADSETHOOK )
			{
				Log2.debug( "Media button: keycode=%d, action=%d", event.getKeyCode( ), event.getAction( ) );

				// Phone busy, skip it
				if( SystemUtils.isInCall( context ) )
				{
					Log2.debug( "Phone busy, skip it." );
					return;
				}

                if( !app.isWiredHeadsetLongPress( ) )
                {
                   Log2.debug("Setting disable");
                   return;

                }

				// Skip canceled key events
				if( ( event.getFlags( ) & KeyEvent.FLAG_CANCELED ) != 0 )
				{
				    return;
				}

				// Check if this HW key event is sent by ourself
				String callerId = intent.getStringExtra( "com.prilaren.cvsd" );

				// Intents replayed in the key-up branch below carry this extra, so they pass on to
				// lower-priority receivers instead of being queued again.
				if( callerId != null && callerId.equals( "com.prilaren.cvsd" ) )
				{
					Log2.debug( "Skip the key-event sent by us." );
					return;
				}

				// If long time no key-down, then treat as first key-down
				long cur = SystemClock.elapsedRealtime( );

				// Without this, keyHeld could stay true if a key-up was never seen; a gap of more
				// than 5000 ms between events starts a fresh press.
				if( ( cur - lastKeyTime ) > 5000 )
					keyHeld = false;

				lastKeyTime = cur;

				// Send a message to launch CVSD later
				if( !keyHeld && event.getAction( ) == KeyEvent.ACTION_DOWN )
				{
					Log2.debug( "First key-down" );
					queuedIntents.clear( );
					// Only the first key-down of a press schedules the launch, because repeated
					// downs find keyHeld true. A down at t=0 makes the launch fire at t=500 unless
					// a key-up cancels it first.
					final int DELAY_MS       = 500;
					// The receiving context travels in msg.obj, which LaunchHandler reads back.
					launchHandler.sendMessageDelayed( launchHandler.obtainMessage( LaunchHandler.launch_CVSD, context ), DELAY_MS );
				}

				// Consume hotkey intent
				if( isOrderedBroadcast( ) )
				{
					// Only an ordered broadcast can be aborted; aborting keeps lower-priority
					// receivers from acting on the key, so the intent is kept for replay in case
					// the press turns out short.
					Log2.debug( "Consume" );
					abortBroadcast( );
					queuedIntents.add( intent );
				}

				// Did we get a key-up yet, or are we still waiting?
				keyHeld = event.getAction( ) == KeyEvent.ACTION_MULTIPLE || event.getAction( ) == KeyEvent.ACTION_DOWN;

				if( !keyHeld )
				{
				    Log2.debug( "Key-up" );

					// A pending message means the key came up within 500 ms. For example, an up at
					// t=200 cancels the launch and replays the queued down and up. An up at t=800
					// finds no message, because the launch has already run, and the queued intents
					// are dropped.
					if( launchHandler.hasMessages( LaunchHandler.launch_CVSD ) )
					{
						Log2.debug( "CVSD never be launched, we cancel the launch event and re-send all queued intents" );
						launchHandler.removeMessages( LaunchHandler.launch_CVSD );

						while( !queuedIntents.isEmpty( ) )
						{
							Intent queuedIntent = (Intent)queuedIntents.remove( 0 );
							queuedIntent.putExtra( "com.prilaren.cvsd", "com.prilaren.cvsd" );
							context.sendOrderedBroadcast( queuedIntent, null );
						}
					}
					else
					{
						Log2.debug( "CVSD already launched, we clear all queued intents" );
						queuedIntents.clear( );
					}
				}
			}
		}
	}

	// Variables
	static VSDApplication app					   = null;
	private static boolean keyHeld				   = false;
	private static ArrayList queuedIntents         = new ArrayList( );
	private static long lastKeyTime 			   = 0;
	private static Handler launchHandler           = new LaunchHandler( );
}

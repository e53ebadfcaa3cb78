/*
 * A sticky service that owns the app-list refresh and voice-check worker threads, the receivers
 * for key, locale, screen and package events, and a content observer on contacts. Start, stop and
 * registration requests become messages on handler, a ServiceHandler, so thread and receiver
 * changes happen on one thread. Workers poll the volatile run flags to stop and post finish
 * messages back. onCreate registers the service in the application object and schedules the first
 * refresh. onDestroy undoes the registrations, waits for the workers and releases the engine if no
 * activity is shown.
 */
package com.prilaren.cvsd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.AppComparator;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Background service that watches the hotkeys and keeps the application list and voice tags up to date.
 */
public class VSDService extends Service
{
	// Remove entries marked hidden from the list
	static void removeHiddenEntries( ArrayList list )
	{
		// This walks backwards so that removing an entry does not shift the ones not yet visited.
		// loadAppList leaves hidden entries for apps it no longer finds.
		for( int i = list.size( ) - 1; i >= 0; i-- )
		{
			if( ( ( CacheEntry )list.get( i ) ).hidden )
				list.remove( i );
		}
	}

	@Override
	public void onCreate( )
	{
		super.onCreate( );
	    Log2.debug( "VSD Service onCreate()" );

	    // The application object holds one service reference. A second instance is only logged and
	    // then takes over; onDestroy clears the reference only if it still points at this
	    // instance.
	    app = ( VSDApplication )getApplication( );

        // Check if VSDService is running twice
		if( app.service != null )
			Log2.warn( "VSD service has two instance." );

		// Assign self as service object
		app.service = this;
        voiceTagStore = new ObjectStore( this );

		// init speech engine
		app.initEngine( );

        // Handling content changes
        contactObserver = new ServiceContentObserver( this, handler );
        getContentResolver( ).registerContentObserver( ContactMgr.getPeopleContentUri( ), true, contactObserver );

        // Start key-receiver if it is enabled
        if( app.isWiredHeadsetLongPress( ) )
            setHotkeyEnabled( true );

        // Start camera-key-receiver if it is enabled
        if( app.isCameraLongPress( ) )
            setCameraKeyEnabled( true );

        // Register locale-change and screen-off receiver
        screenLocaleReceiver = new ServiceEventReceiver( this );

        IntentFilter intentFilter = new IntentFilter( );
        intentFilter.addAction( Intent.ACTION_LOCALE_CHANGED );
        intentFilter.addAction( Intent.ACTION_SCREEN_OFF );
        registerReceiver( screenLocaleReceiver, intentFilter );

        // Register package-change receiver (the phone no longer delivers these to the manifest)
        packageChangeReceiver = new PackageChangeReceiver( );
        // Package events need the "package" data scheme to match. The external-application
        // broadcasts carry no data, so they get their own filter on the same receiver.
        intentFilter = new IntentFilter( Intent.ACTION_PACKAGE_ADDED );
        intentFilter.addAction( Intent.ACTION_PACKAGE_REMOVED );
        intentFilter.addAction( Intent.ACTION_PACKAGE_REPLACED );
        intentFilter.addDataScheme( "package" );
        registerReceiver( packageChangeReceiver, intentFilter );
        intentFilter = new IntentFilter( Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE );
        intentFilter.addAction( Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE );
        registerReceiver( packageChangeReceiver, intentFilter );

        // Start application list refresh, delayed if no activity is shown
        if( !app.hasMainActivity( ) && !app.hasCurrentActivity( ) )
        {
            // With no activity on screen, the first refresh waits 60000 ms; while the user is in
            // the app it starts at once.
            final int APP_REFRESH_DELAY = 60000;
            Message message = handler.obtainMessage( AP_REFRESH_START, 0, 0 );
            handler.sendMessageDelayed( message, APP_REFRESH_DELAY );
        }
        else
        {
            Message message = handler.obtainMessage( AP_REFRESH_START, 0, 0 );
            handler.sendMessage( message );
        }
	}

	@Override
	public void onDestroy( )
	{
		Log2.debug( "VSD Service onDestroy() begin" );

		// Stop event receivers
        if( contactObserver != null )
		{
			getContentResolver( ).unregisterContentObserver( contactObserver );
			contactObserver = null;
		}

        if( cameraKeyReceiver != null )
        {
            unregisterReceiver( cameraKeyReceiver );
            cameraKeyReceiver = null;
        }

		if( hotkeyReceiver != null )
        {
			unregisterReceiver( hotkeyReceiver );
			hotkeyReceiver = null;
		}

        if( screenLocaleReceiver != null )
        {
            unregisterReceiver(screenLocaleReceiver);
            screenLocaleReceiver = null;
        }

        if( packageChangeReceiver != null )
        {
            unregisterReceiver( packageChangeReceiver );
            packageChangeReceiver = null;
        }

   		// Stop checking threads (because they also use engine)
		if( appRefreshThread != null )
		{
			appRefreshRunning = false;
			appRefreshThread.setPriority( Thread.NORM_PRIORITY );

			// join waits at most 10000 ms for each thread, and the reference is dropped even if
			// the thread has not ended.
			try
		    {
		        appRefreshThread.join( 10000 );
		    }
		    catch( Exception e )
		    {
			}

			appRefreshThread = null;
		}

		if( voiceCheckThread != null )
	    {
        	voiceCheckRunning = false;
            voiceCheckThread.setPriority( Thread.NORM_PRIORITY );

	    	try
			{
		    	voiceCheckThread.join( 10000 );
		    }
		    catch( Exception e )
		    {
			}

            voiceCheckThread = null;
	    }

		super.onDestroy( );

		if( app.service == this )
		{
			// The engine is kept while an activity may still use it.
			if( !app.hasMainActivity( ) && !app.hasCurrentActivity( ) )
				app.releaseEngine( );

			app.service = null;
		}

		Log2.debug( "VSD Service onDestroy() end" );
	}

    @Override
    public void onStart( Intent intent, int startId )
    {
        Log2.debug( "VSD Service onStart()" );
        handleIntent( intent );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Log2.debug( "VSD Service onStartCommand()" );
        handleIntent( intent );
        // START_STICKY has the system restart the service after it is killed, and that restart can
        // deliver a null intent here.
        return Service.START_STICKY;
    }

    private
    void handleIntent( Intent intent )
    {
        String action = null;

        int nExtra = 0;

        if( null != intent )
        {
            Log2.debug( "VSD Service onStart(), action = %s", intent.getAction( ) );
            action = intent.getAction( );
            nExtra = intent.getIntExtra( "CVSD", 0 );
            Log2.debug("nExtra = " + nExtra);
        }
        else
        {
            Log2.debug( "VSD Service onStart() will null intent" );
        }


        // An intent without a nonzero CVSD extra, including a null intent, is treated as a restart
        // after a crash. A music volume or ringer mode saved in AudioSetting is restored once and
        // reset to -1, where -1 means nothing is saved.
        if( nExtra == 0 )
        {
            Log2.debug( "CVSD maybe launch by crash condition" );
            AudioManager  audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            Context       ctxt         = getApplicationContext( );
		    SharedPreferences settings = ctxt.getSharedPreferences( "AudioSetting", Context.MODE_PRIVATE );
            int musicVolumeOld         = settings.getInt( "MusicVolume", -1 );

            if( musicVolumeOld >= 0 )
            {
                Log2.debug( "Restore music volume to " + musicVolumeOld );
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, musicVolumeOld, AudioManager.FLAG_PLAY_SOUND );
                SharedPreferences.Editor editor = settings.edit( );
			    editor.putInt( "MusicVolume", -1 );
			    editor.commit( );
            }

            int ringModeOld = settings.getInt( "RingMode", -1 );

            if( ringModeOld >= 0 )
            {
                Log2.debug( "Restore ring mode to " + ringModeOld );
                audioManager.setRingerMode( ringModeOld );
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt( "RingMode", -1 );
                editor.commit( );
            }
        }

        // A start with no action only asks for a check, while package changes cancel any pending
        // refresh and request a new one.
        if( action == null )
        {
            handler.sendMessage( handler.obtainMessage( APP_MODIFY ) );
        }
        else
        if(    action.equals( Intent.ACTION_PACKAGE_ADDED    )
            || action.equals( Intent.ACTION_PACKAGE_REMOVED  )
            || action.equals( Intent.ACTION_PACKAGE_REPLACED )
            || action.equals( Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE   )
            || action.equals( Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE ) )
        {
            handler.removeMessages( AP_REFRESH_START );
            Message message = handler.obtainMessage( AP_REFRESH_START, 0, 0 );
            handler.sendMessage( message );
        }
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

	// built-in application list-loader
	final boolean loadAppList( List resolveList, PackageManager pm, ArrayList prevAppList )
	{
		// This merges resolved activities into prevAppList, which stays sorted by AppComparator.
		// Every old entry is first marked hidden. Each resolved app then unhides and renames its
		// matching entry, or is inserted with a new slot. The method returns false only when a
		// label fails to load; a stop through appRefreshRunning breaks out and still returns true.
		Comparator comparator = new AppComparator( );
		Collections.sort( prevAppList, comparator );

		// Mark all previous entries hidden and find the next free slot
		int maxSlot = 0;

		for( final Iterator iter = prevAppList.iterator( ); iter.hasNext( ); )
		{
			final CacheEntry entry = ( CacheEntry )iter.next( );
			entry.hidden = true;

			// maxSlot ends one past the largest slot in use, so slots 0, 3 and 5 give 6 and new
			// entries never reuse a slot.
			if( entry.slot >= maxSlot )
				maxSlot = entry.slot + 1;
		}

		boolean ret = true;

		// Read resolve-info and merge into the previous list
		for( Iterator resolveIter = resolveList.iterator( ); resolveIter.hasNext( ); )
		{
			if( !appRefreshRunning )
				break;

		    final ResolveInfo resolve = ( ResolveInfo )resolveIter.next( );
		    final CacheEntry app      = new CacheEntry( );

		    // Read from resolve-info
		    try
		    {
				app.type      = 1; // application entry
				app.voiceName = resolve.loadLabel( pm ).toString( );
				app.hidden    = false;
				app.packageName = resolve.activityInfo.packageName;
				app.className = resolve.activityInfo.name;
		    }
		    catch( Exception e )
		    {
				Log2.error( "resolve.loadLabel(pm) fail!" + e );
				ret = false;
				break;
			}

	    	final String packageName = getPackageName( );
		    if( app.packageName.compareTo( packageName ) != 0 &&
		    	app.voiceName.length( ) > 0 ) // and voicename nonempty
		    {
				// Merge to prev-list
				final int index = Collections.binarySearch( prevAppList, app, comparator );

				// binarySearch returns -(insertion point)-1 when the entry is absent. For example,
				// -3 inserts at index 2, which keeps the list sorted for later searches.
				if( index < 0 )
				{
					app.slot = maxSlot++;
					prevAppList.add( -index - 1, app );
				}
				else
				{
					// Update voice-name
					final CacheEntry prevApp = ( CacheEntry )prevAppList.get( index );
					prevApp.voiceName = app.voiceName;
					prevApp.hidden    = false;
				}
			}
		}

		return ret;
	}

	// Get services status
    public final boolean isReady( ) { return appListLoaded && voiceTagsChecked; }
    /**
     * isWorking is true while either worker reference is set; ServiceHandler clears a reference
     * only after its thread has ended.
     */
    public final boolean isWorking( ) { return voiceCheckThread != null || appRefreshThread != null; }

	// Service actions
	public final void requestStop( ) { handler.sendMessage( handler.obtainMessage( SERVICE_STOP ) ); }
    /**
     * These only post a message, so the effect comes later on the handler thread; that includes
     * the receiver registration onCreate requests. requestCheck starts whichever of the refresh or
     * voice check is still pending.
     */
    public final void requestCheck( ) { handler.sendMessage( handler.obtainMessage( APP_MODIFY ) ); }
    public final void setHotkeyEnabled( boolean enabled ) { handler.sendMessage(handler.obtainMessage(HotkeyReceiver_Enable, enabled ? 1 : 0, 0)); }
    public final void setCameraKeyEnabled( boolean enabled ) { handler.sendMessage(handler.obtainMessage(CameraKeyReceiver_Enable, enabled ? 1 : 0, 0)); }

    // Flags
    volatile boolean appListLoaded    = false;
    /**
     * VoiceCheckTask sets voiceTagsChecked on its own thread and the handler reads it;
     * ABOUT_CH_LANGUAGE resets it.
     */
    volatile boolean voiceTagsChecked = false;

	VSDApplication      app             = null;
    // Thread run flags and voice tag store
	volatile Boolean      voiceCheckRunning = false;
    /**
     * Clearing a run flag is how a worker is asked to stop; loadAppList and VoiceCheckTask poll
     * the flags between items.
     */
    volatile Boolean      appRefreshRunning = false;
    /**
     * VoiceCheckTask locks on this store around each load, save and delete.
     */
    volatile ObjectStore  voiceTagStore     = null;

    // Content observer and receivers
    private ServiceContentObserver  contactObserver  = null;
	HotkeyReceiver          hotkeyReceiver   = null;
    CameraKeyReceiver       cameraKeyReceiver     = null;
    private ServiceEventReceiver    screenLocaleReceiver = null;
    private PackageChangeReceiver   packageChangeReceiver = null;


	// The threads and tasks
	Thread voiceCheckThread = null;
	Thread appRefreshThread = null;

    /**
     * Built during construction, so it runs on the thread that creates the service, and every
     * message code below is handled there.
     */
    Handler handler          = new ServiceHandler( this );
	Runnable voiceCheckTask = new VoiceCheckTask( this );
	Runnable appRefreshTask = new AppListLoader( this );

	// Global identifiers
	static final int AP_REFRESH_START = 10;
    static final int AP_REFRESH_THREAD_FINISH = 11;
	static final int CHECK_START      = 20;
	static final int CHECK_THREAD_FINISH = 21;
	static final int APP_MODIFY = 60;
	static final int ABOUT_CH_LANGUAGE = 70;
	static final int SERVICE_STOP     = 80;
	static final int HotkeyReceiver_Enable = 90;
    static final int CameraKeyReceiver_Enable = 91;
    /**
     * This and LaunchHandler.launch_CVSD (1000) share one case in ServiceHandler, so every code
     * here must stay distinct from both.
     */
    static final int CameraKeyReceiver_Down = 1001;
}

/*
 * Reconciles the voice tags trained in the speech engine with the tag list kept in the
 * ObjectStore, on a worker thread started by ServiceHandler. An engine tag with no stored entry is
 * deleted from the engine. Application tags whose slot is gone from the application list are
 * deleted, and contact tags are refreshed, moved to a new SIM index, or deleted. The stored list
 * is then saved, voiceTagsChecked is set unless a stop was requested, and finish and stop messages
 * are posted back.
 */
package com.prilaren.cvsd.service;

import android.os.SystemClock;

import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.SlotComparator;
import com.prilaren.engine.VsrSD;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Voice tag checker.
 */
final        
class     VoiceCheckTask implements Runnable
{
    VoiceCheckTask( VSDService service )
    {
		this.service = service;
    }

    public final
	void run( )
    {
        // Runs below normal priority so the check yields to other threads.
        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE );

        Log2.debug( "into Runnable() mCheckVoiceTag" );
        final long startTime = SystemClock.elapsedRealtime( );

        ArrayList appSlotList = null;
        ArrayList phoneSlotList = null;

        // Init slot lists (1: applications, 2: phone calls)
        synchronized( service.voiceTagStore )
        {
            // Key 1 holds the application list and key 2 the stored tags of both types. The store
            // is locked so that loads, saves and deletes from different threads do not interleave.
            appSlotList   = service.voiceTagStore.loadObjects( 1 );
            phoneSlotList = service.voiceTagStore.loadObjects( 2 );
        }

        if( appSlotList == null )
            appSlotList = new ArrayList( );

        if( phoneSlotList == null )
            phoneSlotList = new ArrayList( );

        // Get all voice tags
        Log2.debug( "before getAllObject() at %d ms.", SystemClock.elapsedRealtime( ) - startTime );

        // A stop requested before this point skips the engine work, but the list below is still
        // saved.
        boolean goon = service.voiceCheckRunning;

        if( goon )
        {
            // Shared tag-id array
            int[] tagIdArray = new int[ VsrSD.GetMaxModelNum( ) * 2 ];

            // Init engine
            service.app.initEngine( );
        // getTrainedTags fills tagIdArray with (type, id) pairs, which is why the array has twice
        // the model count, and returns the number of pairs.
        int trainedCount = service.app.getTrainedTags( tagIdArray );

            // Zero trained tags leaves nothing to match, so the whole store and the in-memory tag
            // list are cleared; a negative count skips the check.
            if( trainedCount == 0 )
        {
		    synchronized( service.voiceTagStore )
			{
                service.voiceTagStore.deleteAll( );
                phoneSlotList.clear( );
			}
        }
            else if( trainedCount >= 0 )
			{
                CacheEntry slotSearchKey = new CacheEntry( );
                Comparator slotComparator = new SlotComparator( );
                // The list is sorted by SlotComparator so the binary search by slot below works.
                Collections.sort( appSlotList, slotComparator );

                // The loop steps by pairs, so a count of 3 reads indices 0-1, 2-3 and 4-5.
                for( int i = 0; i < trainedCount * 2; i += 2 )
                {
                    Log2.debug( "Check VTG : type = 0x%X, ID = 0x%X in our voice tag DB.", tagIdArray[ i ], tagIdArray[ i + 1 ] );

                    if( !service.voiceCheckRunning )
                        break;

                    // Search for tag-id gotten from engine in our voice tag DB
			int searchIndex = -1;

                    // A linear match on both type and slot. Each pass searches afresh, so entries
                    // removed in earlier passes cannot leave a stale index.
                    for( int j = 0; j < phoneSlotList.size( ); j++ )
                    {
                        CacheEntry tag = ( CacheEntry )phoneSlotList.get( j );

                        if( tag.type == tagIdArray[ i ] && tag.slot == tagIdArray[ i + 1 ] )
                        {
                            searchIndex = j;
							break;
						}
					}

                    goon = ( searchIndex >= 0 );            

                    // An engine tag with no stored entry is deleted from the engine only.
                    if( !goon )
                    {
                        // there are still some voice tags in engine and we will clear them
                        Log2.warn( "We can't find VTG type = 0x%X, ID = 0x%X in our voice tag DB.", tagIdArray[ i ], tagIdArray[ i + 1 ] );

                        int[] id = new int[ 2 ];
                        id[ 0 ] = tagIdArray[ i ];
                        id[ 1 ] = tagIdArray[ i + 1 ];
                        service.app.deleteModel( null, id );
                    }
                    // Got application
                    else if( tagIdArray[ i ] == 1 )
                    {
                        // Search list
				if( appSlotList.size( ) != 0 )
				{
                            // This runs only when the application list is non-empty; with an empty
                            // list, application tags are left as they are.
                            slotSearchKey.slot = tagIdArray[ i + 1 ];
                            int slotSearchResult = Collections.binarySearch( appSlotList, slotSearchKey, slotComparator );

                            // An application tag whose slot is no longer listed is deleted from
                            // both the engine and the stored list. Otherwise its name follows the
                            // application's current label.
                            if( slotSearchResult < 0 )
                            {
                                Log2.debug( "APP VTG does't exist, so we remove it" );

						int[] id = new int[ 2 ];
							id[ 0 ] = tagIdArray[ i ];
							id[ 1 ] = tagIdArray[ i + 1 ];
						service.app.deleteModel( null, id );
						phoneSlotList.remove( searchIndex );
					}
					else
					{
						Log2.debug( "APP VTG() exist" );
						CacheEntry tag = ( CacheEntry )phoneSlotList.get( searchIndex );
						CacheEntry slot = ( CacheEntry )appSlotList.get( slotSearchResult );
						tag.voiceName = slot.voiceName;
					}
				}
			}
                    // Got phone-call
                    else if( tagIdArray[ i ] == 2 )
                    {
                        CacheEntry phoneTag = ( CacheEntry )phoneSlotList.get( searchIndex );
                        // A non-null result means the contact still exists, and only its number is
                        // refreshed.
                        CacheEntry queried = service.app.queryContactTag( service, tagIdArray[ i + 1 ] );

				// Phone still exist
                        if( queried != null )
                            phoneTag.number = queried.number;
				else
				{
                            // Phone not exist
                            if( phoneTag.simFlag )
                            {
                                int[] newPhoneId = new int[ 1 ];
                                newPhoneId[ 0 ] = -1;

                                // Phone maybe on SIM card and we need to re-find the SIM card index.
					// then we re-new the tag
                                phoneTag.hidden = false;

                                // A SIM contact's index can change, so it is looked up again by
                                // name and number. On a match, the engine tag is moved from the
                                // old id to the new one. The entry's slot follows only if
                                // changeTagId returns 0.
                                if( ContactMgr.getSIMPhoneID( service, phoneTag.tagName, phoneTag.number, newPhoneId ) )
                                {
                                    Log2.debug( "This non-exist voice tag is on SIM and we match it with SIM contacts" );
                                    int[] fromTag = new int[ 2 ];
                                    fromTag[ 0 ] = tagIdArray[ i ];
                                    fromTag[ 1 ] = tagIdArray[ i + 1 ];
                                    int[] toTag = new int[ 2 ];
                                    toTag[ 0 ] = tagIdArray[ i ];
                                    toTag[ 1 ] = newPhoneId[ 0 ];

                                    if( service.app.changeTagId( fromTag, toTag ) == 0 )
                                    {
                                        phoneTag.slot = newPhoneId[ 0 ];
                                }
                                else
                                {
                                        Log2.warn( "Fail to change voice tag ID." );
                                    }
                                }
                                else
                                {
                                    Log2.warn( "This non-exist voice tag is on SIM but we can't match it with SIM contacts" );
                                }
                            }
                            else
                            {
                                Log2.warn( "Phone VTG(%s, %s) is not SIM and not exist, so we remove it", phoneTag.tagName, phoneTag.number );
                                phoneSlotList.remove( searchIndex );

						int[] id = new int[ 2 ];
                                id[ 0 ] = tagIdArray[ i ];
                                id[ 1 ] = tagIdArray[ i + 1 ];
						service.app.deleteModel( null, id );
					}
				}
			}
			}
            }
        }

        // We need to save at least voice check status
        synchronized( service.voiceTagStore )
        {
            // The list is written back even when the check stopped early, so the removals made so
            // far are kept.
            service.voiceTagStore.saveObjects( phoneSlotList, 2, true );
        }

        // voiceTagsChecked is set only when no stop was requested during the check.
        if( service.voiceCheckRunning )
            service.voiceTagsChecked = true;

        if( appSlotList != null )
            appSlotList.clear( );

        if( phoneSlotList != null )
            phoneSlotList.clear( );

        final int stopDelay = 30;
        // CHECK_THREAD_FINISH at 5 ms is handled before SERVICE_STOP at 30 ms. If the thread has
        // ended by then, its reference is already cleared when the stop request checks it.
        service.handler.sendMessageDelayed( service.handler.obtainMessage( VSDService.SERVICE_STOP ), stopDelay );
        service.handler.sendMessageDelayed( service.handler.obtainMessage( VSDService.CHECK_THREAD_FINISH ), 5 );
        Log2.debug( "leave Runnable() mReadContact, use %d ms.", SystemClock.elapsedRealtime( ) - startTime );
    }

    final VSDService service;
}

/*
 * Runs on a worker thread to bring the stored application entries (store type 1) in line with the
 * launcher activities the package manager reports. It reads the stored list and its last-modified
 * value under the voiceTagStore lock, then passes the list with the query result to the service's
 * loadAppList. When that reports a change, it restores entries whose package is on external
 * storage, drops entries still hidden, and saves the list back under the same lock.
 * service.appRefreshRunning is checked again between the slow steps, so clearing it stops the work
 * and skips the save. At the end it posts follow-up messages to the service handler.
 */
package com.prilaren.cvsd.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.os.SystemClock;

import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.utility.Log2;

import java.util.ArrayList;
import java.util.List;

/** Loads the launcher application list and merges it into the stored application entries */
final class AppListLoader implements Runnable {
    /**
     * The service whose store, handler and flags this loader reads and writes from its own thread.
     */
    final VSDService service;
    
    AppListLoader(VSDService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        // Sets the thread priority to THREAD_PRIORITY_LESS_FAVORABLE, which is just below the
        // default, so the scan yields somewhat to other threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
        Log2.info("into Runnable() mReadApp");
        long startTime = SystemClock.elapsedRealtime();
        
        long appListVersion;
        ArrayList appListInTagTable;
        
        // The version and the list are read together under the store lock so the version belongs
        // to the list loaded. It is compared with a fresh read near the end to see whether the
        // store was written in the meantime.
        synchronized (service.voiceTagStore) {
            appListVersion = ObjectStore.getLastModified(service, 1);
            appListInTagTable = service.voiceTagStore.loadObjects(1);
        }
        
        // When nothing is stored, the loaded value is null and is replaced by an empty list, so
        // merging and saving need no null checks.
        if (appListInTagTable == null) {
            appListInTagTable = new ArrayList();
        }
        
        Log2.info("Packages in DB = %d", appListInTagTable.size());
        
        List<ResolveInfo> apps = null;
        
        // We need to reload app list.
        if (service.appRefreshRunning) {
            PackageManager pm = service.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            
            // When getPackageManager returns null, apps stays null and the branch below only logs.
            if (pm != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                apps = pm.queryIntentActivities(intent, 1);
            }
            
            if (service.appRefreshRunning) {
                if (apps == null || apps.size() == 0) {
                    // Something wrong, that we can't get application list
                    Log2.debug("Something wrong, that we can't get application list");
                } else {
                    Log2.info("[mReadApp] Package count = %d", apps.size());
                    
                    // The return value of loadAppList decides whether the external-storage pass
                    // and the removal of hidden entries run at all.
                    boolean changed = service.loadAppList(apps, pm, appListInTagTable);
                    
                    if (service.appRefreshRunning && changed) {
                        // These flags widen the query to uninstalled packages that kept their data
                        // and to disabled components, so their external-storage flag can still be
                        // read.
                        List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                        
                        if (applications != null) {
                            for (ApplicationInfo appinfo : applications) {
                                // Entries are unhidden when their package matches, ignoring case,
                                // an application installed on external storage.
                                if ((appinfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                                    // Each external-storage application is compared with every
                                    // stored entry, and a match does not stop the loop, so all
                                    // duplicate entries for one package are unhidden. An
                                    // exception, for example from a null packageName, skips only
                                    // that entry.
                                    for (CacheEntry app : (ArrayList<CacheEntry>) appListInTagTable) {
                                        try {
                                            if (app.packageName.compareToIgnoreCase(appinfo.packageName) == 0) {
                                                app.hidden = false;
                                            }
                                        } catch (Exception e) {
                                            // ignore it
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Drop the apps that stayed hidden: they are gone
                        VSDService.removeHiddenEntries(appListInTagTable);
                        
                        if (service.appRefreshRunning) {
                            long version = ObjectStore.getLastModified(service, 1);
                            
                            // The stored version changed meanwhile, notify the handler
                            if (appListVersion != version) {
                                // AP_REFRESH_START is posted one second later only when the stored
                                // version differs from the one read at the start.
                                Message msg = service.handler.obtainMessage(VSDService.AP_REFRESH_START);
                                service.handler.sendMessageDelayed(msg, 1000);
                            }
                        }
                    }
                }
            }
        }
        
        // The list is saved, and appListLoaded set, only while the refresh is still running;
        // otherwise the merged list is dropped unsaved.
        if (service.appRefreshRunning) {
            synchronized (service.voiceTagStore) {
                service.voiceTagStore.saveObjects(appListInTagTable, 1, true);
            }
            service.appListLoaded = true;
        }
        
        // Both lists are emptied once their contents have been saved or dropped.
        if (appListInTagTable != null) {
            appListInTagTable.clear();
        }
        
        if (apps != null) {
            apps.clear();
        }
        
        // These follow-up messages are posted even when the refresh stopped early: CHECK_START until
        // voice tags are checked, SERVICE_STOP afterwards, then AP_REFRESH_THREAD_FINISH after 5 ms.
        if (!service.voiceTagsChecked) {
            service.handler.sendMessageDelayed(service.handler.obtainMessage(VSDService.CHECK_START), 20);
        } else {
            service.handler.sendMessageDelayed(service.handler.obtainMessage(VSDService.SERVICE_STOP), 20);
        }
        
        // With a 5 ms delay against 20 ms above, AP_REFRESH_THREAD_FINISH is due before
        // CHECK_START or SERVICE_STOP.
        service.handler.sendMessageDelayed(service.handler.obtainMessage(VSDService.AP_REFRESH_THREAD_FINISH), 5);
        
        Log2.info("leave Runnable() mReadApp, use %d ms.", SystemClock.elapsedRealtime() - startTime);
    }
};

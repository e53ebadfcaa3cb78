/*
 * Handles a tap on a FileBrowserView row by reading that row's FileEntry name and choosing which
 * File the browser should show next; browseTo then rebuilds the list.
 */
package com.prilaren.utility;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
* File Browser ListItem Click Listener
*/
final class BrowserItemClickListener implements AdapterView.OnItemClickListener {

    final FileBrowserView browser;

    BrowserItemClickListener(FileBrowserView browserView) {
        browser = browserView;
    }

    public final void onItemClick(AdapterView parent, View v, int position, long id) {

        File file = null;
        // The position indexes browser.items directly, which works because populate hands that
        // same sorted list to the adapter.
        String fileName = ((FileEntry) browser.items.get(position)).getName();

        if (fileName.equals(".")) { // "View" directory
            browser.browseTo(browser.currentDir);
        }
        else if (fileName.equals("..")) { // Up one level
            // At the root getParent() is null, so tapping ".." there does nothing.
            if (browser.currentDir.getParent() != null) {
                browser.browseTo(browser.currentDir.getParentFile());
            }
        } else {
            switch (browser.pathMode) {
                case ABSOLUTE:
                    file = new File(((FileEntry) browser.items.get(position)).getName());
                    break;
                case RELATIVE:
                    // RELATIVE names are relative to currentDir, e.g. currentDir /sdcard and name
                    // music give /sdcard/music.
                    file = new File(browser.currentDir.getAbsolutePath()
                            + "/" + ((FileEntry) browser.items.get(position)).getName());
                    break;
            }

            if (file != null) {
                browser.browseTo(file);    
            }
        }
    }
}

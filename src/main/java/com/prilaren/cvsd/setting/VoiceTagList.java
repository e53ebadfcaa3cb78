/*
 * Lists the voice tags held in ObjectStore store 2 and offers an options menu to import, export or
 * delete all. onCreate installs TagTransferHandler and starts polling with message 81. refreshList
 * loads the store only while the service is listening, and only when its last-modified value
 * differs from lastVersion. The file dialog is a BrowserConfig whose buttons go to
 * ExportImportClickListener. transferTask, a TagTransferTask, does the transfer off the UI thread.
 */
package com.prilaren.cvsd.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.BrowserConfig;
import com.prilaren.utility.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The voice tags tab of SettingTab: every stored tag with play, delete, dial or launch, and a menu
 * to import, export or delete all tags. The activity twin of VoiceTagSettingFragment.
 */
public class VoiceTagList extends BaseListActivity {
    /**
     * Menu.FIRST is 1, so MENU_EXPORT is 1 and MENU_IMPORT is 2, the values that mode holds.
     */
    private static final int MENU_EXPORT = Menu.FIRST;
    private static final int MENU_IMPORT = Menu.FIRST + 1;
    private static final int MENU_DELETE_ALL = Menu.FIRST + 2;
    private static final int DIALOG_FILE_BROWSER = 0;
    private static final int DIALOG_LOADING = 20;
    private static final int DIALOG_VT_DELETEALL = 21;
    
    /** The last chosen menu id: 1 exports, 2 imports */
    int mode = 0;
    /**
     * Rebuilt each time the browser dialog is created, so it always matches the current mode.
     */
    BrowserConfig fileDialog = null;
    /** Dialog 20, shown while the service is not ready */
    ProgressDialog loadingDialog = null;
    Thread workerThread = null;
    /**
     * Both the task and the click listener hold this activity. They are built during field
     * initialization, before onCreate runs.
     */
    Runnable transferTask = new TagTransferTask(this);
    private DialogInterface.OnClickListener clickListener = new ExportImportClickListener(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.info("onCreate");
        
        // This must be set before super.onCreate, which hands the handler to ActionDialog and
        // posts to it.
        handler = new TagTransferHandler(this);
        super.onCreate(savedInstanceState);
        
        // The base layout's query box is hidden here, so this list is never filtered by typing.
        findViewById(R.id.QueryInput).setVisibility(View.GONE);
        
        // Message 81 polls until the service is ready, then loads the list.
        handler.sendMessageDelayed(handler.obtainMessage(81), 10);
    }
    
    @Override
    protected final void refreshList() {
        // Reloads only once the service is ready, and only when store 2 changed since the last load.
        if (app.isServiceListening()) {
            long t = SystemClock.elapsedRealtime();
            // The last-modified value works as a version number. When it equals lastVersion the
            // load is skipped; for example, repeated resumes with no tag changes reload nothing.
            long version = ObjectStore.getLastModified(this, 2);
            
            if (lastVersion != version) {
                items = new ObjectStore(this).loadObjects(2);
                lastVersion = version;
                
                // A null result from loadObjects becomes an empty list, so items is non-null after
                // every load.
                if (items == null) {
                    items = new ArrayList<CacheEntry>();
                }
                // listAdapter is still null on the first call from BaseListActivity.onCreate.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                    updateEmptyView();
                }
                
                Log2.info("UpdateList() use %d ms.", SystemClock.elapsedRealtime() - t);
            }
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_FILE_BROWSER: {
            // Exports and imports share the VoiceSpeedDial folder on external storage. The result
            // of mkdir is ignored, so an existing folder is fine.
            String initialPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
            new File(initialPath).mkdir();
            
            String[] extensionList = { ".vsd" };
            
            // Any mode other than MENU_EXPORT builds the open-mode browser.
            if (mode == MENU_EXPORT) {
                // VSD file name format : YYMMDD_HHMMSS.vsd
                Calendar now = Calendar.getInstance();
                // Calendar months start at zero, hence the +1. The year is reduced modulo 100 so
                // that every field is two zero-padded digits.
                String vsdFile = String.format("%02d%02d%02d_%02d%02d%02d",
                        now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)) + ".vsd";
                // Save mode with vsdFile as the proposed name; the same listener serves both OK
                // and Cancel.
                fileDialog = new BrowserConfig(getWindow(), clickListener, clickListener,
                        getText(R.string.ExportVoiceTag).toString(), getText(android.R.string.ok).toString(),
                        getText(R.string.Cancel).toString(), initialPath, true, vsdFile);
            } else {
                fileDialog = new BrowserConfig(getWindow(), clickListener, clickListener,
                        getText(R.string.ImportVoiceTag).toString(), getText(android.R.string.ok).toString(),
                        getText(R.string.Cancel).toString(), initialPath);
            }
            
            // In both modes the browser lists only files ending in .vsd.
            fileDialog.setFileExtensions(extensionList);
            return fileDialog.createDialog();
        }
        
        case DIALOG_LOADING:
            // The dialog is indeterminate and cancelable, and cancelling goes to
            // VoiceTagListCancelListener.
            loadingDialog = ProgressDialog.show(this, null, getText(R.string.Initializing), true, true,
                    new VoiceTagListCancelListener(this));
            return loadingDialog;
            
        case DIALOG_VT_DELETEALL:
            // Cancel only closes the dialog; OK hands the deletion to VoiceTagListClickListener.
            return new AlertDialog.Builder(this).setTitle(R.string.VoiceTag).setMessage(R.string.DeleteAll_Q)
                    .setNegativeButton(getText(R.string.Cancel), null)
                    .setPositiveButton(getText(R.string.OK), new VoiceTagListClickListener(this)).create();
            
        default:
            return super.onCreateDialog(id);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so its entries follow the current number of
        // items.
        menu.clear();
        
        // Import is always offered, even when the list is empty.
        menu.add(1, MENU_IMPORT, 0, R.string.ImportVoiceTag).setIcon(R.drawable.vtg_import);
        // Export and delete-all are offered only while the list has entries.
        if (items.size() > 0) {
            menu.add(1, MENU_EXPORT, 0, R.string.ExportVoiceTag).setIcon(R.drawable.vtg_export);
            menu.add(2, MENU_DELETE_ALL, 0, R.string.DeleteAll).setIcon(R.drawable.ic_menu_delete);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is stored before any check, so onCreateDialog builds the browser for this choice.
        mode = item.getItemId();
        if (mode == MENU_EXPORT || mode == MENU_IMPORT) {
            // A null result means storage is usable; the boolean tells the check whether this is
            // an export or an import.
            String sdCardMsg = VoiceTagActions.getSdCardErrorMessage(this, mode == MENU_EXPORT);
            // Exporting with no voice tags shows NoVoiceTag instead of any SD card message.
            if (mode == MENU_EXPORT && app.getTrainedTagCount() == 0) {
                sdCardMsg = getText(R.string.NoVoiceTag).toString();
            }
            
            if (sdCardMsg == null) {
                // Removing the cached dialog makes onCreateDialog run again, so the browser
                // matches the mode and gets a fresh export file name.
                removeDialog(DIALOG_FILE_BROWSER);
                showDialog(DIALOG_FILE_BROWSER);
            } else {
                Toast.makeText(this, sdCardMsg, Toast.LENGTH_LONG).show();
            }
        } else if (mode == MENU_DELETE_ALL) {
            showDialog(DIALOG_VT_DELETEALL);
        }
        // Returns true for every item, including unknown ids, so the selection never reaches the
        // base class.
        return true;
    }
    
    /**
     * Runs on TagTransferTask's thread. Replaces the model for entry's type and slot with the
     * bytes read, in a file named by both as eight hex digits each, and loads it into the engine.
     * Sends 13 and returns true on success, or sends 14 and returns false.
     */
    final boolean importVoiceTag(CacheEntry entry, int[] ids, String path, byte[] buffer, int length) {
        // Passes this activity as the context along with its app and handler, so the result
        // messages reach TagTransferHandler.
        return VoiceTagActions.saveVoiceTag(app, this, handler, entry, ids, path, buffer, length);
    }
}

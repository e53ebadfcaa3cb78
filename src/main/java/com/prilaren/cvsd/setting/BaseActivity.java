package com.prilaren.cvsd.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.util.ArrayList;

/**
 * Activity share almost same attributes and utility function, put them in a
 * BaseActivity
 */
public class BaseActivity extends Activity implements OnScrollListener {
    // Handlers
    public Handler handler = null;
    /** Handles long clicks on list items */
    protected AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);
    /** Headset callback bound to this activity */
    HeadsetCallback2 btCallback = new BtCallbackActivity(this);
    // UI
    /** ApplicationList, VoiceTagList, ContactsExpandableList */
    protected int itemType;
    /**
     * Kept so onDestroy can remove the list position view from the window.
     */
    protected WindowManager windowManager;
    /** Application instance */
    protected VSDApplication app = null;
    /** Dialogs */
    protected ActionDialog voiceTagManager = null;
    /** Show dialog title */
    protected String title = null;
    /**
     * The store version seen at the last load. Subclasses compare against it to skip needless
     * reloads.
     */
    protected long lastVersion = 0;
    /** Long-click action dialog */
    protected Dialog dialog = null;
    /** Task to hide list position view */
    protected ActivityTaskRunnable hideListPositionTask = new ActivityTaskRunnable(this);
    /** Show list index */
    protected TextView listPositionView = null;
    /**
     * Tracks visibility so the position view is touched only when its state changes.
     */
    protected boolean listPositionShown;
    /** Show empty message */
    protected TextView emptyView = null;
    /** Search input box */
    protected EditText queryInput = null;
    /** Id of the selected list item */
    protected int itemId;
    /** Current activity resumed */
    protected boolean resumed = false;
    /** List scroll state */
    protected int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    HeadsetVoiceController headsetTask = null;
    boolean waitingBt = false;
    /** Set while the headset is connected */
    volatile boolean headsetConnected = false;
    // Dialogs
    /** Dialog used to show progress message */
    ProgressDialog progressDialog = null;
    /** Used for menu actions */
    Integer[] menuIds = null;
    
    /** Shows the progress dialog now, or schedules it when a delay is given */
    static void showProgress(BaseActivity activity, int delay) {
        // Nothing happens while a dialog is already shown. A delayed show goes through message
        // 1522, which onPause and dismissProgress remove, so a pending show is dropped if either
        // comes first.
        if (activity.progressDialog == null) {
            if (delay > 0) {
                activity.handler.sendMessageDelayed(activity.handler.obtainMessage(1522), delay);
            } else {
                activity.progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.Initializing),
                        true, true, null);
            }
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.info("onCreate");
        
        super.onCreate(savedInstanceState);
        setVolumeControlStream(VSDApplication.volumeStream);
        
        app = (VSDApplication) getApplication();
        // Subclasses must assign handler before calling this method.
        voiceTagManager = new ActionDialog(this, app, handler);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        
        listPositionView = (TextView) layoutInflater.inflate(R.layout.list_position, null);
        
        listPositionView.setVisibility(View.INVISIBLE);
        // post queues the runnable, so it runs after this method has returned.
        handler.post(new ShowOverlayRunnable(this));
    }
    
    @Override
    protected void onResume() {
        Log2.info("onResume");
        resumed = true;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log2.info("onPause");
        // Order matters: the overlay and keyboard are hidden, and resumed is cleared so onScroll
        // stops, before the headset task is cancelled. Cancelling can block for up to 600 ms.
        hideSoftInput();
        hideListPosition();
        resumed = false;
        dismissProgress();
        cancelCursorTask();
        
        handler.removeMessages(1522);
        
        // dismissDialog throws when dialog 1600 was never created; that case is ignored.
        try {
            dismissDialog(1600);
        } catch (Exception e) {
        }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        Log2.info("onDestroy");
        voiceTagManager.stopAction();
        voiceTagManager.releaseWakeLock();
        
        super.onDestroy();
        // removeView throws unless the position view is attached to this window.
        windowManager.removeView(listPositionView);
        resumed = false;
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case 1500: {
            ArrayList names = new ArrayList();
            ArrayList ids = new ArrayList();
            boolean playable = false;
            
            // Play and delete are offered always in VoiceTagList, and otherwise only when
            // isTagTrained returns 0 for the item's type and itemId.
            if (this instanceof VoiceTagList) {
                playable = true;
            } else if (this instanceof ApplicationList) {
                playable = (app.isTagTrained(new int[] { 1, itemId }) == 0);
            } else if (this instanceof ContactsExpandableList) {
                playable = (app.isTagTrained(new int[] { 2, itemId }) == 0);
            } else {
                // Other activity types get no dialog, because break leads to the null return.
                break; // if we can't decide which type to show, ignore this action
            }
            
            if (playable) {
                names.add(getText(R.string.PlayVoiceTag));
                ids.add(1610);
                names.add(getText(R.string.DeleteVoiceTag));
                ids.add(1612);
            }
            
            names.add(getText(R.string.RecordVoiceTag));
            ids.add(1611);
            
            // Launch and Dial share action 90. Only the label depends on itemType.
            if (itemType == 1) {
                names.add(getText(R.string.Launch));
            } else {
                names.add(getText(R.string.Dial));
            }
            ids.add(90);
            
            CharSequence[] items = new CharSequence[names.size()];
            
            // menuIds runs parallel to the item labels, so clicked index i maps to menuIds[i].
            menuIds = new Integer[ids.size()];
            menuIds = (Integer[]) ids.toArray(menuIds);
            
            dialog = new AlertDialog.Builder(this).setTitle(title).setNegativeButton(
                    getText(R.string.Cancel), null).setItems((CharSequence[]) names.toArray(items),
                    new DialogClickListener(this)).create();
            
            return dialog;
        }
        
        case 1502:
            return new AlertDialog.Builder(this).setMessage(R.string.TrialErrorMessage)
                    .setPositiveButton(android.R.string.ok, null).create();
            
        case 1600:
            // The keyboard is hidden before dialog 1600 is built.
            hideSoftInput();
            return voiceTagManager.createDialog();
            
        default:
            break;
        }
        
        return null;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Kept so onScroll shows the position letter only while the list is moving.
        scrollState = state;
        Log2.info("m_nScrollState=" + scrollState);
    }
    
    /** Hide position view */
    protected final void hideListPosition() {
        if (listPositionShown) {
            listPositionShown = false;
            listPositionView.setVisibility(View.INVISIBLE);
        }
    }
    
    void dismissProgress() {
        handler.removeMessages(1522);
        
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    protected final void hideSoftInput() {
        if (queryInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(queryInput.getApplicationWindowToken(), 0);
        }
    }
    
    /**
     * Clears waitingBt, releases the task, then waits while headsetConnected stays set, at most
     * 30 × 20 ms = 600 ms. headsetConnected is volatile so the other thread's write is seen here.
     */
    void cancelCursorTask() {
        if (headsetTask != null) {
            waitingBt = false;
            HeadsetVoiceController.release(headsetTask);
            headsetTask = null;
            
            int i = 0;
            
            // wait until the running task finishes
            while (i++ < 30 && headsetConnected) {
                SystemUtils.sleepMillis(20);
            }
        }
    }
}

/*
 * Holds the state and steps shared by the voice tag list fragments: item menu dialogs, the
 * progress dialog, the position overlay and the headset controller. A subclass must assign handler
 * before calling onCreate, which hands it to ActionDialog and posts ShowListOverlayRunnable to add
 * overlayView to the window; onDestroy removes that view again. createDialog builds the item menu
 * from itemType, itemId and tag state and fills itemCodes so FragmentItemClickListener can map a
 * picked row to a message code. onPause closes the keyboard, overlay, progress, headset controller
 * and voice tag dialog.
 */
package com.prilaren.cvsd.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.ActionDialog;
import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements android.widget.AbsListView.OnScrollListener
{
	/**
	 * This is a one place contains all the common codes and objects for fragments
	 */
	
    // Common flags for dialogs.
	protected static final int DIALOG_TRIAL_ERROR		= 1502;
	/**
	 * DIALOG_MOBILE_LAUNCH_ITEM and MSG_SHOW_DIALOG share 1500, so one number names the menu
	 * dialog and the message that shows it.
	 */
	protected static final int DIALOG_MOBILE_LAUNCH_ITEM = 1500;
	public static final int DIALOG_VOICE_TAG = 1600;
	
	// Message flags for hander.sendMessage()
	public static final int MSG_SHOW_DIALOG = 1500;
	public static final int MSG_SHOW_RECORD_DIALOG = 1521;
	public static final int MSG_SHOW_PROGRESS = 1522;
	public static final int MSG_SHOW_PLAY_DIALOG = 1523;
	public static final int MSG_START_PLAY  = 1610;
	public static final int MSG_START_RECORD = 1611;
	public static final int MSG_START_DELETE = 1612;
	public static final int MSG_CANCEL_TASK = 1613;
	//for inner use
	protected static final int MSG_TASK_CALL = 90;
	
	/**
	 * itemType and itemId name the item the menu acts on; FragmentItemClickListener sends them as
	 * arg1 and arg2.
	 */
	protected int itemType = 0;
	protected int itemId = 0;
	public Handler handler = null;
    protected VSDApplication app = null;
    protected ActionDialog voiceTagManager = null; 	
    protected String itemTitle = null;			
	/**
	 * Store modification time seen at the last list load; refreshList reloads only when it
	 * changes.
	 */
	protected long lastUpdate = 0;
	protected Dialog dialog = null;
	protected RefreshRunnable uiHelper = new RefreshRunnable(this);
	
	protected View rootView = null;
	protected WindowManager windowManager;	
	/**
	 * hideOverlay hides overlayView only while this is true, then clears it.
	 */
	protected boolean overlayPending;	

	protected TextView overlayView = null;	
	protected TextView hintView = null;
	protected EditText searchField = null;
	
	protected boolean overlayShown = false;
	protected int scrollState = SCROLL_STATE_IDLE;

	com.prilaren.utility.HeadsetVoiceController headsetTask = null;
	/**
	 * True while a play or record request waits for the headset. The callbacks act only while it
	 * is set and clear it, so one request yields one dialog message.
	 */
	boolean waitingBt = false;
	/**
	 * volatile so the wait loop in releaseHeadsetTask sees the value the headset callback writes.
	 */
	volatile boolean headsetConnected = false;

	/**
	 * Non-null only while shown; showProgress does nothing while it is set.
	 */
	ProgressDialog progressDialog = null;
	
	// The array of following popup Id in dialogs
	Integer[] itemCodes = null;
	protected AdapterView.OnItemLongClickListener longClickListener = new FragmentItemLongClickListener(this);
    HeadsetCallback2 btCallback = new FragmentBtCallback(this);  

	/**
	 * A positive delay posts MSG_SHOW_PROGRESS instead of showing now. dismissProgress removes
	 * that message, so work that ends within the delay shows no dialog.
	 */
	void showProgress(final int delay) {
		if(progressDialog == null){
			if(delay > 0){
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_PROGRESS), delay);
			}
			else{
				// Indeterminate and cancelable, with the Initializing text.
				progressDialog = ProgressDialog.show(this.getActivity(), null, this.getText(R.string.Initializing), true, true, null);
			}
		}
	}
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		super.onCreate(savedInstanceState);
		app = (VSDApplication) this.getActivity().getApplication();
		// handler is passed here, so the subclass must have set it already.
		voiceTagManager = new ActionDialog(this.getActivity(), app, handler);
		windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);		
		
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = (TextView) inflater.inflate(R.layout.list_position, null);
		overlayView.setVisibility(View.INVISIBLE);
		// The overlay is added to the window later, on the handler's thread, by
		// ShowListOverlayRunnable; onDestroy removes it.
		handler.post(new ShowListOverlayRunnable(this));	
	}
	
	@Override
	public void onResume() {
		Log2.debug("onResume");
		overlayShown = true;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Log2.debug("onPause");		
		hideKeyboard();
		hideOverlay();	
		overlayShown = false;	
		dismissProgress();
		releaseHeadsetTask();
		handler.removeMessages(MSG_SHOW_PROGRESS);		
		// dismissDialog throws when dialog 1600 was never shown; that is ignored.
		try {
			this.getActivity().dismissDialog(DIALOG_VOICE_TAG);
		}
		catch (Exception ignore) {
			
		}
		
		super.onPause();		
	}	

	@Override
	public void onDestroy() {		
		Log2.debug("onDestroy");
		voiceTagManager.stopAction();
		voiceTagManager.releaseWakeLock();
		super.onDestroy();
		windowManager.removeView(overlayView);		
		overlayShown = false;		
	}

	/**
	 * Creates a dialog for popup list
	 * 
	 * @return A dialog object for show
	 */
	public Dialog createDialog(final int id) {
		switch (id) {
			case DIALOG_MOBILE_LAUNCH_ITEM:				
				final ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
				final List<Integer> idList = new ArrayList<Integer>();
				boolean hasTag = false;
		        // VoiceTagSettingFragment always counts as tagged. The app and contact lists ask
		        // isTagTrained with type 1 or 2 and the item id, where 0 means trained. Any other
		        // fragment breaks out and gets null.
		        if(this instanceof VoiceTagSettingFragment){
					hasTag = true;
				}
				else if(this instanceof APListFragment){
					int[] tags = {1, itemId};	//this is app voice tag
					if(app.isTagTrained(tags) == 0){
						hasTag = true;
					}					
				}
				else if(this instanceof ContactsListFragment){
					int tags[] = {2, itemId};	//this is contact voice tag
					if(app.isTagTrained(tags) == 0){
						hasTag = true;
					}					
				}
				else {
					break;
				}

				// Example: a trained app item gives rows Play, Delete, Record, Launch with codes
				// 1610, 1612, 1611, 90; an untrained one gives Record, Launch with 1611, 90.
				if(hasTag){	//voice tag already recorded
					itemList.add(this.getText(R.string.PlayVoiceTag));
					idList.add(MSG_START_PLAY);
							
					itemList.add(this.getText(R.string.DeleteVoiceTag));
					idList.add(MSG_START_DELETE);
				}				
				itemList.add(this.getText(R.string.RecordVoiceTag));
				idList.add(MSG_START_RECORD);
				if (itemType == 1) {
					itemList.add(this.getText(R.string.Launch));
				}
				else {
					itemList.add(this.getText(R.string.Dial));
				}
				idList.add(MSG_TASK_CALL);
				final CharSequence[] items =  new CharSequence[itemList.size()];
				// Prepare the array of following popup id in dialogs
				itemCodes = new Integer[idList.size()];
				// itemCodes stays index-aligned with itemList, which FragmentItemClickListener
				// relies on when it reads itemCodes[which].
				itemCodes = idList.toArray(itemCodes);
				dialog = new AlertDialog.Builder(this.getActivity()).setTitle(itemTitle)
						.setNegativeButton(this.getText(R.string.Cancel), null).setItems(
								itemList.toArray(items), new FragmentItemClickListener(this)).create();
				return dialog;
			case DIALOG_VOICE_TAG:
				this.hideKeyboard();
				return voiceTagManager.createDialog();
			case DIALOG_TRIAL_ERROR:
				return new AlertDialog.Builder(this.getActivity()).setMessage(R.string.TrialErrorMessage).setPositiveButton(
						android.R.string.ok, null).create();
		}
		// Unknown ids return null.
		return null;
	}	
	
	/** Reloads the list data; IndexedListFragment calls it from onResume before the empty hint is updated. */
	protected void refreshList() {}
	
	protected final void hideOverlay() {
		if(overlayPending){			
			overlayPending = false;	
			overlayView.setVisibility(View.INVISIBLE);
		}
	}	
	
	protected final void hideKeyboard() {
		if(searchField != null){
			final InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);
		}
	}	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {			
		this.scrollState = scrollState;
		Log2.debug("m_nScrollState=" + this.scrollState);
	}	

	void dismissProgress() {
		// Removing the pending message first stops a delayed show from appearing after this.
		handler.removeMessages(MSG_SHOW_PROGRESS);
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}	
	
	void releaseHeadsetTask() {
		if(headsetTask != null){
			// waitingBt is cleared before release so callbacks fired during release send no dialog
			// message.
			waitingBt = false;
			com.prilaren.utility.HeadsetVoiceController.release(headsetTask);
			headsetTask = null;
			// Up to 30 × 20 ms = 600 ms waiting for headsetConnected to drop; this blocks the calling
			// thread.
			for (int i = 0; i < 30; ++i) {	//wait for at most 600ms
				if (headsetConnected) {
					SystemUtils.sleepMillis(20);
				}
				else {
					break;
				}
			}			
		}		
	}
	
}

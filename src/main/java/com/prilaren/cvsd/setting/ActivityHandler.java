/*
 * Drives the activity's item menu and voice tag flow on the main thread, keyed by message code. A
 * long press (1500) stores the item and opens its menu, and menu choices arrive as 1610 play, 1611
 * record, 1612 delete or 90 launch or dial. Play and record first try a headset controller, and
 * its callback or a 5000 ms timeout then sends 1523 or 1521 to open the voice tag dialog.
 * waitingBt, itemType, itemId and title on the owner carry state between these messages.
 */
package com.prilaren.cvsd.setting;

import android.os.Handler;
import android.os.Message;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.ContactMgr;

public class ActivityHandler extends Handler {
	final BaseActivity owner;
	
	protected ActivityHandler(BaseActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1500:
			owner.hideSoftInput();
			// msg.obj must be a ListItemLayout; ItemLongClickListener sends only those.
			final ListItemLayout item = (ListItemLayout) msg.obj;
			owner.itemType = item.getItemType();
			owner.itemId = item.getItemId();					
			owner.title = item.getTitleText();					
			if (owner instanceof VoiceTagList) {
				final int type = owner.itemType;
				if (type == 2) {
					final String strDescription = item.getDescriptionText();
					// For a type 2 item the description from its first comma onward is appended:
					// title "A" with description "Mobile, 555" gives "A, 555".
					final int comma = strDescription.indexOf(',');
					owner.title += strDescription.substring(comma);
				}
			}
			else if (owner instanceof ContactsExpandableList) {
				owner.title = ContactMgr.getDisplayName(owner, item.getContactId()) + ", "+ item.getDescriptionText();
			}			
			// removeDialog makes showDialog build the dialog again for the new item instead of
			// reusing the cached one; a failure here is ignored.
			try {
				owner.removeDialog(1500);
			}
			catch (Exception e) {
				
			}
			owner.showDialog(1500);
			break;
			
		case 1521:
			// Clearing waitingBt and removing pending 1521 messages makes this run once, whether
			// it came from the headset callback or the 5000 ms timeout.
			owner.waitingBt = false;
			owner.handler.removeMessages(1521);
			owner.dismissProgress();
			// arg1 is 1 only when the callback reports headset audio connected; the timeout sends
			// 0.
			owner.voiceTagManager.setDialogParams(ActionDialog.RECORD_TAG_DIALOG, owner.itemType,
					owner.itemId, msg.arg1 == 1);
			try {
				owner.removeDialog(1600);
			}
			catch (Exception e) {
				
			}
			owner.showDialog(1600);
			break;
			
		case 1522:
			BaseActivity.showProgress(owner, 0);
			break;
			
		case 1523:
			owner.waitingBt = false;
			owner.handler.removeMessages(1523);
			owner.dismissProgress();
			owner.voiceTagManager.setTagParams(owner.itemType, owner.itemId, msg.arg1 == 1, owner.title);
			try {
				owner.removeDialog(1600);
			}
			catch (Exception e) {
				
			}
			owner.showDialog(1600);
			break;
			
		case 1610:
			// Ignored while a dialog is already showing.
			if ((owner.dialog != null) && (owner.dialog.isShowing())) {
				break;
			}
			BaseActivity.showProgress(owner, 300);
			owner.itemType = msg.arg1;
			owner.itemId = msg.arg2;
			if (msg.obj instanceof ListItemLayout) {
				final ListItemLayout view = (ListItemLayout) msg.obj;
				owner.title = view.getTitleText();
				if (owner instanceof VoiceTagList) {
					final int type = owner.itemType;
					if (type == 2) {
						final String strDescription = view.getDescriptionText();
						final int comma = strDescription.indexOf(',');
						owner.title += strDescription.substring(comma);
					}
				}
				else if (owner instanceof ContactsExpandableList) {
					owner.title = ContactMgr.getDisplayName(owner, view.getContactId()) + ", "+ view.getDescriptionText();
				}
				
			}

			((VSDApplication) owner.getApplication()).releaseBluetooth();	
			owner.cancelCursorTask();
			owner.headsetConnected = false;
			// The controller reports back through btCallback with 1523 as its message code. If it
			// is created, 1523 is also scheduled after 5000 ms as a timeout. Otherwise 1523 is
			// sent at once with arg1 0, without a headset.
			owner.headsetTask = com.prilaren.utility.HeadsetVoiceController.create(
					owner.app.currentActivity, owner.btCallback, 1523);
			if (owner.headsetTask != null) {
				owner.waitingBt = true;					
				owner.handler.sendMessageDelayed(owner.handler.obtainMessage(1523, 0, 0),5000);
			}
			else {
				owner.handler.sendMessage(owner.handler.obtainMessage(1523, 0, 0));
			}
			break;
			
		case 1611:
			if ((owner.dialog != null) && (owner.dialog.isShowing())) {
				break;
			}
			
			final String packageName = owner.getPackageName();
			if(packageName != null){
				// With "trial" in the package name and more than 3 trained tags, dialog 1502 is
				// shown and recording does not start.
				if(packageName.lastIndexOf("trial") >= 0){	//this is trial version
					if(owner.app.getTrainedTagCount() > 3){
						owner.showDialog(1502);
						break;
					}
				}
			}
			
			BaseActivity.showProgress(owner, 300);
			owner.itemType = msg.arg1;
			owner.itemId = msg.arg2;
			owner.cancelCursorTask();
			owner.headsetConnected = false;
			owner.headsetTask = com.prilaren.utility.HeadsetVoiceController.create(
					owner.app.currentActivity, owner.btCallback, 1521);
			if (owner.headsetTask != null) {
				owner.waitingBt = true;					
				owner.handler.sendMessageDelayed(owner.handler.obtainMessage(1521, 0, 0),5000);
			}
			else {
				owner.handler.sendMessage(owner.handler.obtainMessage(1521, 0, 0));
			}			
			break;
			
		case 1612:
			if ((owner.dialog != null) && (owner.dialog.isShowing())) {
				break;
			}
			owner.voiceTagManager.setDialogParams(ActionDialog.DELETE_TAG_DIALOG, msg.arg1,
					msg.arg2, false);
			try {
				owner.removeDialog(1600);
			}
			catch (Exception e) {
				
			}
			owner.showDialog(1600);
			break;
			
		case 1613:
			owner.cancelCursorTask();
			break;
			
		case 90:
			// arg1 is the item type, where 1 launches an app and any other value dials; arg2 is
			// the item id.
			if (msg.arg1 == 1) {
				VoiceTagActions.launchApp(owner, msg.arg2);
			}
			else {
				VoiceTagActions.dialVoiceTag(owner, msg.arg2);	
			}
			break;
			
		default:
			super.handleMessage(msg);
			break;
		}
	}
}

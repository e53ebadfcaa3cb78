/*
 * Runs the list screens' actions as handler messages, keeping all state on the owning
 * BaseFragment: the selected item's type, id and title, the headset task and the waitingBt flag. A
 * row click records the selected row and shows the item menu dialog. Start-play and start-record
 * record the item and hand the matching show-dialog code to a headset controller, also queuing
 * that code after 5000 ms. The show-dialog message then clears the wait and opens the voice tag
 * dialog. Delete opens that dialog directly, and message 1630 closes it and refreshes the list.
 */
package com.prilaren.cvsd.setting;

import android.os.Handler;
import android.os.Message;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.HeadsetVoiceController;

/**
 * Handles list actions: item menus, voice tag dialogs and headset checks.
 */
public class OperationHandler extends Handler {
	/**
	 * Every piece of state this handler reads or changes lives on this fragment.
	 */
	final BaseFragment owner;
	
	protected OperationHandler(BaseFragment host) {
		this.owner = host;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case BaseFragment.MSG_TASK_CALL:
				if (msg.arg1 == 1) {
					// arg1 of 1 launches an application by arg2; any other value dials the voice
					// tag in arg2.
					VoiceTagActions.launchApp(owner.getActivity(), msg.arg2);
				}
				else {
					VoiceTagActions.dialVoiceTag(owner.getActivity(), msg.arg2);
				}
				
				break;
			case BaseFragment.MSG_SHOW_DIALOG:
				owner.hideKeyboard();
				ListItemLayout v = (ListItemLayout) msg.obj;
				owner.itemType = v.getItemType();
				owner.itemId = v.getItemId();
				owner.itemTitle = v.getTitleText();

				if (owner instanceof VoiceTagSettingFragment) {
					if (owner.itemType == 2) {
						String description = v.getDescriptionText();
						// Appends the description from its first comma, e.g. title Ann with
						// "12345, Mobile" becomes "Ann, Mobile"; the description must hold a
						// comma, as the adapters' "number, type" text does.
						owner.itemTitle += description.substring(description.indexOf(','));
					}
				}
				else if (owner instanceof ContactsListFragment) {
					// Contact rows take their title from the contact's display name plus the whole
					// description.
					owner.itemTitle = ContactMgr.getDisplayName(owner.getActivity(), v.getContactId()) + ", " + v.getDescriptionText();
				}
				
				// Removing the managed dialog first makes showDialog build it again for the new
				// item; an exception when none exists is ignored.
				try { owner.getActivity().removeDialog(BaseFragment.DIALOG_MOBILE_LAUNCH_ITEM); } catch (Exception e) { }
				owner.getActivity().showDialog(BaseFragment.DIALOG_MOBILE_LAUNCH_ITEM);
				break;
			case BaseFragment.MSG_SHOW_RECORD_DIALOG:
				// Cancel timeout timer
				owner.waitingBt = false;
				// Whichever copy of this message runs first removes any still-queued copy, so the
				// 5000 ms fallback cannot open the dialog a second time.
				owner.handler.removeMessages(BaseFragment.MSG_SHOW_RECORD_DIALOG);
				owner.dismissProgress();
				
				// An arg1 of 1 is passed as true; the fallback and no-controller messages carry 0,
				// so they pass false.
				owner.voiceTagManager.setDialogParams(ActionDialog.RECORD_TAG_DIALOG,
						owner.itemType, 
						owner.itemId,
						msg.arg1 == 1
				);
		
				try { owner.getActivity().removeDialog(BaseFragment.DIALOG_VOICE_TAG); } catch (Exception e) { }
				owner.getActivity().showDialog(BaseFragment.DIALOG_VOICE_TAG);
				break;
			case BaseFragment.MSG_SHOW_PROGRESS:
				owner.showProgress(0);
				break;
			case BaseFragment.MSG_SHOW_PLAY_DIALOG:
				// Cancel timeout timer
				owner.waitingBt = false;
				owner.handler.removeMessages(BaseFragment.MSG_SHOW_PLAY_DIALOG);
				owner.dismissProgress();
		
				owner.voiceTagManager.setTagParams(owner.itemType, 
						owner.itemId,
						msg.arg1 == 1,
						owner.itemTitle
				);
				try { owner.getActivity().removeDialog(BaseFragment.DIALOG_VOICE_TAG); } catch (Exception e) { }
				owner.getActivity().showDialog(BaseFragment.DIALOG_VOICE_TAG);
				break;
			case BaseFragment.MSG_START_PLAY:
				// Ignored while a dialog is showing, so repeated taps start no second headset
				// request.
				if (owner.dialog != null && owner.dialog.isShowing()) {
					return;
				}
				
				owner.showProgress(300);
				owner.itemType = msg.arg1;
				owner.itemId = msg.arg2;
				
				if (msg.obj instanceof ListItemLayout) {
					ListItemLayout item = (ListItemLayout) msg.obj;
					owner.itemTitle = item.getTitleText();
					if (owner instanceof VoiceTagSettingFragment) {
						if (owner.itemType == 2) {
							String description = item.getDescriptionText();
							owner.itemTitle += description.substring(description.indexOf(','));
						}
					}
					else if (owner instanceof ContactsListFragment) {
						owner.itemTitle = ContactMgr.getDisplayName(owner.getActivity(), item.getContactId()) + ", " + item.getDescriptionText();
					}
				}
				
				VSDApplication app = (VSDApplication) owner.getActivity().getApplication();
				app.releaseBluetooth();
				
				owner.releaseHeadsetTask();
				owner.headsetConnected = false;
				owner.headsetTask = HeadsetVoiceController.create(owner.app.currentActivity, owner.btCallback, BaseFragment.MSG_SHOW_PLAY_DIALOG);
				// With no controller the dialog message is sent at once; otherwise waitingBt is
				// set and the same message is queued 5000 ms later as a timeout.
				if (owner.headsetTask == null) {
					owner.handler.sendMessage(owner.handler.obtainMessage(
						BaseFragment.MSG_SHOW_PLAY_DIALOG, 
						0,
						0
					));
				}
				else {
					owner.waitingBt = true;
					owner.handler.sendMessageDelayed(
						owner.handler.obtainMessage(
							BaseFragment.MSG_SHOW_PLAY_DIALOG, 
							0,
							0
						), 
						5000
					);
				}
				break;
			case BaseFragment.MSG_START_RECORD:
				if (owner.dialog != null && owner.dialog.isShowing()) {
					return;
				}

				String pkgName = owner.getActivity().getPackageName();
				// Trial packages stop at more than three trained tags: with four already trained
				// the trial error dialog appears instead of recording.
				if (pkgName != null && (pkgName.lastIndexOf("trial") >= 0) && (owner.app.getTrainedTagCount() > 3)) {
					owner.getActivity().showDialog(BaseFragment.DIALOG_TRIAL_ERROR);
				}
				else {
					owner.showProgress(300);
					
					owner.itemType = msg.arg1;
					owner.itemId = msg.arg2;
					owner.releaseHeadsetTask();
					owner.headsetConnected = false;
					owner.headsetTask = HeadsetVoiceController.create(owner.app.currentActivity, owner.btCallback, BaseFragment.MSG_SHOW_RECORD_DIALOG);
					if (owner.headsetTask == null) {
						owner.handler.sendMessage(owner.handler.obtainMessage(
							BaseFragment.MSG_SHOW_RECORD_DIALOG, 
							0,
							0
						));
					}
					else {
						owner.waitingBt = true;
						owner.handler.sendMessageDelayed(
							owner.handler.obtainMessage(
								BaseFragment.MSG_SHOW_RECORD_DIALOG, 
								0,
								0
							), 
							5000
						);
					}
				}
				break;
			case BaseFragment.MSG_START_DELETE:
				if (owner.dialog != null && owner.dialog.isShowing()) {
					return;
				}

				// Delete takes type and id from the message itself rather than the stored item,
				// and needs no headset.
				owner.voiceTagManager.setDialogParams(ActionDialog.DELETE_TAG_DIALOG,
						msg.arg1,
						msg.arg2,
						false
				);
	
				try { owner.getActivity().removeDialog(BaseFragment.DIALOG_VOICE_TAG); } catch (Exception e) { }
				owner.getActivity().showDialog(BaseFragment.DIALOG_VOICE_TAG);
				break;
			case BaseFragment.MSG_CANCEL_TASK:
				owner.releaseHeadsetTask();
				break;
			// Reached only from the contacts tab; the other tabs' handlers take 1630 themselves. As
			// in APListHandler, a recorded tag is linked in the stored tag list, here by the phone
			// row id, and the rows are bound again so their tag marks follow record and delete.
			case 1630:
				if (msg.arg1 == 0) {
					owner.getActivity().dismissDialog(BaseFragment.DIALOG_VOICE_TAG);
				}
				// Links are written only when arg2 is 1, the open dialog was a record dialog and
				// isTagTrained returns 0.
				if (msg.arg2 == 1 && owner.voiceTagManager.getDialogType() == ActionDialog.RECORD_TAG_DIALOG) {
					final int[] tags = {owner.voiceTagManager.getObjectType(), owner.voiceTagManager.getSlot()};
					if (owner.app.isTagTrained(tags) == 0) {
						VSDApplication.updateVoiceTagLinks(owner.voiceTagManager.getContext(), tags[0], tags[1]);
					}
				}
				// The list is refreshed whether or not a link was written.
				owner.refreshList();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}

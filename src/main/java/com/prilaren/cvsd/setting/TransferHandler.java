/*
 * Handles messages posted during voice tag setting work and applies their effects to the hosting
 * fragment's dialogs, progress bar and entry list on the handler's thread. Code 81 polls the
 * service until it is listening, so the list loads only after that. Progress codes size and step
 * the fragment's transfer dialog, and the completion code closes it and reports failure. Add and
 * remove codes, and the voice tag dialog result, keep the fragment's items matched by type and
 * slot. Codes not handled here go to OperationHandler.
 */
package com.prilaren.cvsd.setting;

import android.os.Message;
import android.widget.Toast;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

public final class TransferHandler extends OperationHandler {
	final VoiceTagSettingFragment	fragment;
	
	
	public TransferHandler(final VoiceTagSettingFragment host) {
		super(host);
		fragment = host;	
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		CacheEntry entry;
		int i;
		switch (msg.what) {
			// Reposts itself every 200 ms until the service reports it is listening, showing
			// loading dialog 20 once while waiting, then dismisses it and loads the list.
			case 81:
				fragment.app.resetService();
				if (!fragment.app.isServiceListening()) {
					if (null == fragment.loadingDialog) {
						try {
							// removeDialog drops any cached instance of dialog 20 so showDialog
							// builds a fresh one; a failure here is ignored.
							fragment.getActivity().removeDialog(20);
						} catch (Exception e) {
						}
						fragment.getActivity().showDialog(20);
					}
					fragment.handler.sendMessageDelayed(fragment.handler.obtainMessage(81), 200L);
				} else {
					if (null != fragment.loadingDialog) {
						fragment.getActivity().dismissDialog(20);
						fragment.loadingDialog = null;
					}

					fragment.hintView.setText(R.string.NoData);
					fragment.refreshList();
				}	
				break;
			case TransferMessageHandler.MSG_CMD_NUM_VOICETAG:
				if (null != fragment.transferProgressDialog) {
					fragment.transferProgressDialog.setMax(msg.arg1);
				}
				break;
			case TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS:
				if (null != fragment.transferProgressDialog) {
					fragment.transferProgressDialog.incrementProgressBy(1);
				}
				break;
			case TransferMessageHandler.MSG_CMD_INSTALL_COMPLETE:
				// For action 2 the current items are saved to the store under type 2 before the
				// list is refreshed.
				if (fragment.action == 2) {
					ObjectStore store = new ObjectStore(fragment.getActivity());
					store.saveObjects(fragment.items,2,true);	
					fragment.refreshList();
				}
				
				if (null != fragment.transferProgressDialog) {
					fragment.transferProgressDialog.dismiss();
					fragment.transferProgressDialog = null;
				}
				
				// An arg1 of zero means the transfer failed; the toast text depends on whether the
				// action was MENU_EXPORT.
				if (msg.arg1 == 0) {
					int textId = R.string.ImportFileError;
					if (fragment.action == VoiceTagSettingFragment.MENU_EXPORT) {
						textId = R.string.ExportStorageError;
					}
					Toast.makeText(fragment.getActivity(),
					fragment.getText(textId), Toast.LENGTH_LONG).show();
				}
				break;
			case TransferMessageHandler.MSG_CMD_REMOVE_VOICETAG_FROMLIST:
			case TransferMessageHandler.MSG_CMD_ADD_VOICETAG_TOLIST:
				entry = (CacheEntry)msg.obj;
				i = 0;
				// Linear search by type and slot; when nothing matches, i ends equal to the list
				// size.
				for (; i < fragment.items.size(); i++) {
					CacheEntry item = fragment.items.get(i);
					if ((item.type == entry.type) && (item.slot == entry.slot)){
						break;
					}
				}
				
				// An add happens only when the entry is absent and a remove only when it is
				// present, so a repeated add or remove changes nothing.
				if (i >= fragment.items.size())
				{
					if (msg.what == TransferMessageHandler.MSG_CMD_ADD_VOICETAG_TOLIST) {
						fragment.items.add(entry);
						fragment.adapter.notifyDataSetChanged();
						fragment.cancelTask();
					}
				}
				else
				{
					if (msg.what == TransferMessageHandler.MSG_CMD_REMOVE_VOICETAG_FROMLIST) {
						fragment.items.remove(i);
						fragment.adapter.notifyDataSetChanged();
						fragment.cancelTask();
					}
				}
				break;
			// arg1 of zero closes the voice tag dialog; arg2 of 1 applies the dialog's result to
			// the list.
			case 1630:
				if (msg.arg1 == 0) {
					fragment.getActivity().dismissDialog(BaseFragment.DIALOG_VOICE_TAG);
				}
				if (msg.arg2 == 1) {
					int mode = fragment.voiceTagManager.getDialogType();
					int slot = fragment.voiceTagManager.getSlot();
					int type = fragment.voiceTagManager.getObjectType();
					// mode 3: the entry was removed, drop it from the list
					if (mode == ActionDialog.DELETE_TAG_DIALOG) {
						// Removing inside the for-each loop is followed at once by break, so the
						// iterator never advances past the change.
						for (CacheEntry item : fragment.items) {
							if ((item.type == type) && (item.slot == slot)) {
								fragment.lastUpdate = ObjectStore.getLastModified(
										fragment.voiceTagManager.getContext(), 2);
								fragment.items.remove(item);
								fragment.adapter.notifyDataSetChanged();
								fragment.cancelTask();
								break;
							}
						}
					}
				}
				break;
				
			default:
				// Codes not handled here go to OperationHandler.
				super.handleMessage(msg);
		}
	}
}

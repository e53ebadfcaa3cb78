/*
 * Handles message 1630, the end of a voice tag action, for ContactsExpandableList and passes every
 * other message on to ActivityHandler. It reads the dialog type, object type and slot from the
 * list's voiceTagManager, so that state must still describe the finished action when 1630 arrives.
 */
package com.prilaren.cvsd.setting;

import android.os.Message;

import com.prilaren.cvsd.ActionDialog;
import com.prilaren.cvsd.VSDApplication;

/**
 * ActivityHandler of ContactsExpandableList. It adds the end of a voice tag action (1630).
 */
final class ContactsHandler extends ActivityHandler {
	final ContactsExpandableList list;

	ContactsHandler(ContactsExpandableList act) {
		super(act);
		list = act;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// arg1 0 closes dialog 1600. With arg2 1 a recorded number's tag is linked in the stored
			// tag list by its phone row id, as ApplicationListMessageHandler does for apps, and the
			// rows are bound again so their tag marks follow record and delete.
			case 1630:
				if (msg.arg1 == 0) {
					list.dismissDialog(1600);
				}
				if (msg.arg2 == 1) {
					if (list.voiceTagManager.getDialogType() == ActionDialog.RECORD_TAG_DIALOG) {
						// The tag key is object type then slot, the same {type, id} pair that
						// ContactAdapter builds for a number row.
						int[] tags = {list.voiceTagManager.getObjectType(), list.voiceTagManager.getSlot()};
						if (list.app.isTagTrained(tags) == 0) {
							VSDApplication.updateVoiceTagLinks(list.voiceTagManager.getContext(), tags[0], tags[1]);
						}
					}
					if (list.contactAdapter != null) {
						list.contactAdapter.notifyDataSetChanged(false);
					}
				}
				break;
			default:
				super.handleMessage(msg);
		}
	}
}

package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

final class VoiceTagListCancelListener implements DialogInterface.OnCancelListener {
	final VoiceTagList list;
	
	VoiceTagListCancelListener(VoiceTagList l) {
		list = l;
	}

	/**
	 * Cancelling the dialog also cancels the manager's operation in progress.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		list.manager.cancelOperation();
	}
}

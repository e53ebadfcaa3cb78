package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

final class VoiceTagListCancelListener implements DialogInterface.OnCancelListener {
	final VoiceTagList list;
	
	VoiceTagListCancelListener(VoiceTagList owner) {
		list = owner;
	}

	/**
	 * Cancelling the loading dialog closes the settings screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		list.app.finishCurrentActivity();
	}
}

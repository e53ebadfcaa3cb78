/*
 * Cancelling the loading dialog finishes the current activity through the app object, instead of
 * leaving a half-initialised screen.
 */
package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final VoiceTagSettingFragment owner;
	ProgressCancelListener(VoiceTagSettingFragment fragment) {
		owner = fragment;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.app.finishCurrentActivity();
	}
}

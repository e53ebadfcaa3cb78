/*
 * Finishes the activity whenever a dialog using this listener is cancelled.
 */
package com.prilaren.cvsd;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final private VSDActivity activity;
	FinishOnCancelListener(VSDActivity activity){
		this.activity=activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}

}

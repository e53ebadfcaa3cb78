package com.prilaren.cvsd;

import android.content.DialogInterface;

/**	Class for cancel pop up dialog.
 *  While pressed BACK key on dialog. We will close this activity.
 * 	@see android.content.DialogInterface.OnCancelListener
 */
final class CloseOnCancelListener implements DialogInterface.OnCancelListener {
	final private VSDActivity activity;
	/** Constructor */
	CloseOnCancelListener(VSDActivity activity){
		this.activity = activity;
	}

	/**
	 * Called for every cancel of the dialog, including a direct cancel(), so the activity finishes
	 * in each case.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}

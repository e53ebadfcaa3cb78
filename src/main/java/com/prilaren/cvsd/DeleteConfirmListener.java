/*
 * Handles OK on the delete confirmation. It asks the application to delete the owner's model for
 * its current objectType and slot, then posts message 1630 with arg1 0 and arg2 1 to the owner's
 * uiHandler.
 */
package com.prilaren.cvsd;

import android.content.DialogInterface;

// OK button of the delete dialog
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ActionDialog owner;

	DeleteConfirmListener(ActionDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int[] modelData = new int[] { owner.objectType, owner.slot };
		owner.app.deleteModel(owner.context, modelData);
		owner.uiHandler.sendMessage(owner.uiHandler.obtainMessage(1630, 0, 1));
	}
}

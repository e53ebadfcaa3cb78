package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final BaseActivity owner;
	
	DialogClickListener(BaseActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// which indexes menuIds, so menuIds must follow the dialog item order. arg1 is itemType
		// and arg2 is itemId.
		owner.handler.sendMessage(owner.handler.obtainMessage(owner.menuIds[which], owner.itemType, owner.itemId));
	}
	
}

/*
 * Turns a tap on row which of the fragment's menu into a handler message: code itemCodes[which],
 * with itemType and itemId as arg1 and arg2.
 */
package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

final class FragmentItemClickListener implements DialogInterface.OnClickListener {
	final BaseFragment owner;
	
	FragmentItemClickListener(BaseFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		owner.handler.sendMessage(owner.handler.obtainMessage(owner.itemCodes[which], owner.itemType,
				owner.itemId));
	}
	
}

package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

import com.prilaren.cvsd.voicetag.ObjectStore;

final class DeleteAllClickListener implements DialogInterface.OnClickListener
{
	final VoiceSettingsFragment owner;
	
	DeleteAllClickListener(VoiceSettingsFragment owner)
	{
		this.owner = owner;
	}
	
	/**
	 * On confirm, reloads the engine and removes all type-2 entries. Export and delete-all are
	 * then disabled because nothing is left.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		owner.app.reloadEngine();

		new ObjectStore(owner.getActivity()).removeEntries(null, 2, true);

		owner.exportPreference.setEnabled(false);
		owner.deleteAllPreference.setEnabled(false);
	}
}

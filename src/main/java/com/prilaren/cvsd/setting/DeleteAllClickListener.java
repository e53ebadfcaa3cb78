/*
 * Confirms the delete-all dialog, whose host is either a settings fragment or an activity. It
 * reloads the engine, deletes every stored object and then disables the export and delete-all
 * preferences.
 */
package com.prilaren.cvsd.setting;

import android.content.DialogInterface;

import com.prilaren.cvsd.voicetag.ObjectStore;

final class DeleteAllClickListener implements DialogInterface.OnClickListener
{
	/**
	 * Each constructor sets exactly one of owner and activity, and every expression in onClick
	 * picks the fragment when owner is non-null.
	 */
	final VoiceSettingsFragment owner;
	final OthersActivity activity;
	
	DeleteAllClickListener(VoiceSettingsFragment owner)
	{
		this.owner = owner;
		this.activity = null;
	}
	
	DeleteAllClickListener(OthersActivity activity)
	{
		this.owner = null;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		(owner != null ? owner.app : activity.app).reloadEngine();

		new ObjectStore(owner != null ? owner.getActivity() : activity).deleteAll();

		(owner != null ? owner.exportPreference : activity.exportPreference).setEnabled(false);
		(owner != null ? owner.deleteAllPreference : activity.deleteAllPreference).setEnabled(false);
	}
}

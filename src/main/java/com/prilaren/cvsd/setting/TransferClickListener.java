/*
 * Handles clicks in the import/export file browser. On the positive button it checks the storage
 * state, then the chosen path, and when exporting also whether an existing target file is
 * writable. It then starts the fragment's worker thread under a progress dialog that cannot be
 * cancelled. Every failed check shows a long toast and starts nothing.
 */
package com.prilaren.cvsd.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import java.io.File;

final class TransferClickListener implements DialogInterface.OnClickListener
{
	final VoiceSettingsFragment owner;
	
	TransferClickListener(VoiceSettingsFragment owner)
	{
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{

		// Any other button, such as cancel, does nothing here.
		if (which == DialogInterface.BUTTON1)	// Positive button
		{
			String errorMessage = VoiceTagActions.getSdCardErrorMessage(owner.getActivity(), owner.exporting);
			
			if (errorMessage != null)
			{
				Toast.makeText(owner.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				String filePath;
				
				filePath = owner.fileDialog.getSelectedPath();
				
				if (TextUtils.isEmpty(filePath))
				{
					Toast.makeText(owner.getActivity(), owner.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
				}
				else
				{
					if (owner.exporting)
					{
						String fileResult = filePath.toString();
						// Appends .vsd when the chosen name does not already end with it in any case,
						// as the transfer task does.
						if (!fileResult.toLowerCase().endsWith(".vsd"))
						{
							fileResult += ".vsd";
						}
						
						File voiceTagsFile = new File(fileResult);
						// Only an existing file that cannot be written blocks an export; for a new
						// name isFile is false, so it passes.
						if (voiceTagsFile.isFile() && voiceTagsFile.exists() && !voiceTagsFile.canWrite())
						{
							Toast.makeText(owner.getActivity(), owner.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The progress dialog is shown and stored on the owner before start(), so it
					// already exists when the worker runs.
					owner.worker = new Thread(owner.workerTask);
					owner.progressDialog = ProgressDialog.show(owner.getActivity(), 
							owner.exporting ? owner.getText(R.string.ExportVoiceTag) : owner.getText(R.string.ImportVoiceTag), null, false, false, null);
					owner.worker.start();
				}
			}
		}
	}
}

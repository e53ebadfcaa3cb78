package com.prilaren.cvsd.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import java.io.File;

/**
 * OK of OthersActivity's file dialog: checks storage and the chosen path, then starts
 * ExportImportTask on a worker thread.
 */
final class DialogClickHandler implements DialogInterface.OnClickListener {
	final OthersActivity activity;

	DialogClickHandler(OthersActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}

		// Storage may have changed while the file dialog was open.
		String sdCardError = VoiceTagActions.getSdCardErrorMessage(activity, activity.exporting);
		if (sdCardError != null) {
			Toast.makeText(activity, sdCardError, Toast.LENGTH_LONG).show();
			return;
		}

		String path = activity.fileDialog.getSelectedPath();
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(activity, activity.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
			return;
		}

		if (activity.exporting) {
			// The same name ExportImportTask writes: ".vsd" is added unless present in any case.
			if (!path.toLowerCase().endsWith(".vsd")) {
				path += ".vsd";
			}
			File target = new File(path);
			if (target.isFile() && !target.canWrite()) {
				Toast.makeText(activity, activity.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
				return;
			}
		}

		activity.worker = new Thread(activity.pendingTask);
		activity.progressDialog = ProgressDialog.show(activity,
				activity.getText(activity.exporting ? R.string.ExportVoiceTag : R.string.ImportVoiceTag), null, false, false, null);
		activity.worker.start();
	}
}

/*
 * Handles the positive button of OthersActivity's file dialog. It reads the activity's exporting
 * flag, fileDialog, pendingTask, worker and progressDialog fields, so all of them must be set up
 * before the dialog is shown. When a check fails it shows a long toast and starts nothing.
 */
package com.prilaren.cvsd.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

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

		// The thread is created and the non-cancelable progress dialog is shown before start, so
		// both activity fields are already set when pendingTask begins running.
		activity.worker = new Thread(activity.pendingTask);
		activity.progressDialog = ProgressDialog.show(activity,
				activity.getText(activity.exporting ? R.string.ExportVoiceTag : R.string.ImportVoiceTag), null, false, false, null);
		activity.worker.start();
	}
}

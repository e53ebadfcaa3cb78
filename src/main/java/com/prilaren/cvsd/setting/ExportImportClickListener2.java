/*
 * Handles both buttons of the export/import file browser, but acts only on the positive one. It
 * checks the SD card and the selected path. For an export, it also adds the .vsd extension and
 * checks that an existing target is writable. It then runs the fragment's workTask on a new worker
 * thread behind a progress dialog.
 */
package com.prilaren.cvsd.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import java.io.File;

final class ExportImportClickListener2 implements DialogInterface.OnClickListener {
	private final VoiceTagSettingFragment owner;
	ExportImportClickListener2(VoiceTagSettingFragment fragment) {
		owner = fragment;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog_onClick(dialog, which);
	}

	private void dialog_onClick(DialogInterface dialog, int which) {
		// The same listener is passed as both button listeners of the browser, so the negative
		// button ends here.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}

		// The SD card check runs again at confirm time, because the card state may have changed
		// since the menu check.
		String sdCardMsg = VoiceTagActions.getSdCardErrorMessage(owner.getActivity(), owner.action == VoiceTagSettingFragment.MENU_EXPORT);
		if (sdCardMsg != null) {
			Toast.makeText(owner.getActivity(), sdCardMsg, Toast.LENGTH_LONG).show();
			return;
		}

		String vsdFile = owner.fileDialog.getSelectedPath();
		if (TextUtils.isEmpty(vsdFile)) {
			Toast.makeText(owner.getActivity(), owner.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
			return;
		}

		// Check the export target, with the .vsd extension, for write access.
		if (owner.action == VoiceTagSettingFragment.MENU_EXPORT) {
			// The extension check uses a lowercased copy, so "a.VSD" keeps its name while "a"
			// becomes "a.vsd".
			String vsdFileLower = vsdFile.toString();
			vsdFileLower = vsdFileLower.toLowerCase();
			if (!vsdFileLower.endsWith(".vsd")) {
				vsdFile += ".vsd";
			}

			File vsdTarget = new File(vsdFile);

			// Only an existing regular file is checked; a name that does not exist yet passes.
			if (vsdTarget.isFile() && vsdTarget.exists()) {
				if (!vsdTarget.canWrite()) {
					Toast.makeText(owner.getActivity(), owner.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// start import or export.
		owner.worker = new Thread(owner.workTask);
		// The progress dialog is shown with indeterminate and cancelable set to false, so the user
		// cannot dismiss it while the worker runs.
		owner.transferProgressDialog = ProgressDialog.show(owner.getActivity(), 
				owner.action == VoiceTagSettingFragment.MENU_EXPORT ? owner.getText(R.string.ExportVoiceTag) : owner.getText(R.string.ImportVoiceTag), 
				null, false, false, null);

		owner.worker.start();
	}
}

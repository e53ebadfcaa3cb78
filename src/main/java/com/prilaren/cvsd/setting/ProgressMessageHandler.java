/*
 * Handles the transfer task's messages on this handler's thread. A count message sets the progress
 * maximum, and each update adds one step. On completion after an import, it saves
 * activity.voiceTags and enables the export and delete-all preferences only when the list is
 * non-empty. It then dismisses the dialog and shows an error toast if arg1 is 0. Add and remove
 * messages match entries by type and slot, so the list never gains a second entry with the same
 * pair.
 */
package com.prilaren.cvsd.setting;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;

final class ProgressMessageHandler extends Handler {
  final OthersActivity activity;

  ProgressMessageHandler(OthersActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message msg) {
    int index;
    CacheEntry ce;
    switch (msg.what) {
    case TransferMessageHandler.MSG_CMD_NUM_VOICETAG:
      // The dialog is cleared on completion, so later progress messages must check for null.
      if (activity.progressDialog != null) {
        activity.progressDialog.setMax(msg.arg1);
      }
      break;

    case TransferMessageHandler.MSG_CMD_UPDATE_PROGRESS:
      if (activity.progressDialog != null) {
        activity.progressDialog.incrementProgressBy(1);
      }
      break;

    case TransferMessageHandler.MSG_CMD_INSTALL_COMPLETE:
      if (!activity.exporting) {
        ObjectStore os = new ObjectStore(activity);
        os.saveObjects(activity.voiceTags, 2, true);
        activity.exportPreference.setEnabled((activity.voiceTags.size() > 0));
        activity.deleteAllPreference.setEnabled((activity.voiceTags.size() > 0));
      }
      if (activity.progressDialog != null) {
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
      }
      if (msg.arg1 == 0) {
        int textId = activity.exporting ? R.string.ExportStorageError : R.string.ImportFileError;
        Toast.makeText(activity, activity.getText(textId), Toast.LENGTH_LONG).show();
      }
      break;

    case TransferMessageHandler.MSG_CMD_ADD_VOICETAG_TOLIST:
    case TransferMessageHandler.MSG_CMD_REMOVE_VOICETAG_FROMLIST:
      ce = (CacheEntry) msg.obj;
      // A linear search by type and slot; index ends equal to the list size when nothing matches.
      for (index = 0; index < activity.voiceTags.size(); ++index) {
        CacheEntry item = (CacheEntry) activity.voiceTags.get(index);
        if (item.type == ce.type && item.slot == ce.slot) {
          break;
        }
      }
      if (index >= activity.voiceTags.size()) {
        // Adding only when absent and removing only when present makes repeated add or remove
        // messages do nothing.
        if (msg.what == TransferMessageHandler.MSG_CMD_ADD_VOICETAG_TOLIST) {
          activity.voiceTags.add(ce);
        }
      } else if (msg.what == TransferMessageHandler.MSG_CMD_REMOVE_VOICETAG_FROMLIST) {
        activity.voiceTags.remove(index);
      }
      break;

    default:
      super.handleMessage(msg);
      break;
    }
  }
}

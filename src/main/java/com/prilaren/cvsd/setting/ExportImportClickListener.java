/*
 * Handles the confirm button of the export/import file dialog. It asks VoiceTagActions whether
 * storage is usable for the chosen direction, then checks the selected path. For export (mode 1)
 * it also adds a .vsd extension and rejects an existing file it cannot write. It then builds the
 * worker thread around the list's shared transfer task, shows a non-cancelable progress dialog
 * titled for export or import, and starts the thread, so the dialog field is set before any
 * progress message from the worker arrives.
 */
package com.prilaren.cvsd.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.VoiceTagActions;

import java.io.File;

final class ExportImportClickListener implements DialogInterface.OnClickListener
{
    final VoiceTagList tagList;
    
    ExportImportClickListener(VoiceTagList list)
    {
        super();
        tagList = list;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button starts a transfer; any other button does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
        	boolean exporting;
        	// Mode 1 means export; every other mode value is treated as import here.
        	if (tagList.mode == 1)
        		exporting = true;
        	else
        		exporting = false;
            // A non-null message means storage is unusable for this direction; it is shown and no
            // transfer starts.
            String errMsg = VoiceTagActions.getSdCardErrorMessage(tagList, exporting);
            if (errMsg != null)
            	Toast.makeText(tagList, errMsg, Toast.LENGTH_LONG).show();
            else
            {
        		String filename = tagList.fileDialog.getSelectedPath();
	        	if (TextUtils.isEmpty(filename))
	        	{
	        		Toast.makeText(tagList, tagList.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
	        		return;
	        	}
	            if (tagList.mode == 1)
	            {
	        		// The lowercase copy is used only for the extension test, so "Tags.VSD" is
	        		// kept as is while "tags" becomes "tags.vsd".
	        		String lowercase = filename.toString();
	        		lowercase = lowercase.toLowerCase();
	        		if (!lowercase.endsWith(".vsd"))
	        			filename += ".vsd";
	        	
	        		File file = new File(filename);
	        		// Only an existing regular file that cannot be written blocks export; a
	        		// missing file is allowed because the task opens it in "rw" mode, which
	        		// creates it.
	        		if (file.isFile() && file.exists() && !file.canWrite())
	        		{
	        		    Toast.makeText(tagList, tagList.getText(R.string.FileAccessError), Toast.LENGTH_LONG).show();
	        			return;
	        		}
	            }
	            // The task reads the selected path again and adds the extension itself, so the
	            // name built here is not passed to it.
	            tagList.workerThread = new Thread(tagList.transferTask);
	            
	            CharSequence msg;
	            if (tagList.mode == 1)
	            	msg = tagList.getText(R.string.ExportVoiceTag);
	            else
	            	msg = tagList.getText(R.string.ImportVoiceTag);
	            
                tagList.progressDialog = ProgressDialog.show(tagList, msg, null, false, false, null);
                tagList.workerThread.start();
            }
        }
    }
}

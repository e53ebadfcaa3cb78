/*
 * Runs the voice settings screen. It keeps export and delete-all enabled only while stored voice
 * tags exist, and passes two long-press checkbox changes to the application. An import or export
 * click sets the exporting flag and asks the activity for dialog 0. createDialog builds that file
 * browser with TransferClickListener, which runs workerTask on a new thread. Delete-all asks for
 * dialog 21, whose OK button runs DeleteAllClickListener. createDialog reads exporting, so the
 * click must set it before the dialog is built.
 */
package com.prilaren.cvsd.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.BrowserConfig;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class VoiceSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private Preference importPreference;
	Preference exportPreference;
	Preference deleteAllPreference;
	
	VSDApplication app = null;
	
	/**
	 * Replaced by loadObjects(2) on each import or export click, and cleared in onDestroy.
	 */
	ArrayList<CacheEntry> voiceList = new ArrayList<CacheEntry>();
	/**
	 * True for an export and false for an import; read by createDialog and TransferClickListener.
	 */
	boolean exporting;
	/**
	 * Both are set by TransferClickListener when a transfer starts.
	 */
	Thread worker = null;
	ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log2.debug("onCreate");

		super.onCreate(savedInstanceState);

		app = (VSDApplication) getActivity().getApplication();

		addPreferencesFromResource(R.xml.preferences);

		importPreference = findPreference("Import");
		exportPreference = findPreference("Export");
		deleteAllPreference = findPreference("DeleteAll");
		
		// When the SDK version value is 400 or more and the device model does not start with htc
		// in any case, the wired headset long-press option is removed from the launch category.
		if (SystemUtils.getSdkVersion() >= 400 && !Build.MODEL.toString().toLowerCase().startsWith("htc"))
		{
			((PreferenceCategory)findPreference("launch_category")).removePreference(findPreference("Long press wired headset button"));
		}

		((CheckBoxPreference)findPreference("Long press search button")).setEnabled(false);

	    // Registered here and unregistered in onDestroy, so onSharedPreferenceChanged runs only
	    // while the fragment is alive.
	    getPreferenceScreen().getSharedPreferences()
                             .registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy()
	{
	    getPreferenceScreen().getSharedPreferences()
                             .unregisterOnSharedPreferenceChangeListener(this);

	    voiceList.clear();
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		Log2.debug("onResume");

		// The count is read again on each resume, so both entries follow the current store; a
		// count of zero disables both.
		int voiceTagCount = new ObjectStore(getActivity()).getVoiceTagCount();
		exportPreference.setEnabled(voiceTagCount > 0);
		deleteAllPreference.setEnabled(voiceTagCount > 0);

		super.onResume();
	}
	
	/**
	 * Only the two long-press keys are acted on, and their state is read back from the checkbox
	 * preferences.
	 */
	public void onSharedPreferenceChanged (SharedPreferences preference, String key)
	{
		Log2.debug("onSharedPreferenceChanged() Key = " + key);
		
		if (key.equals("Long press wired headset button"))
		{
			CheckBoxPreference longPress = (CheckBoxPreference)findPreference("Long press wired headset button");
			app.setWiredHeadsetLongPress(longPress.isChecked());
		}
		else if (key.equals("Long press camera button"))
		{
			CheckBoxPreference longPress = (CheckBoxPreference)findPreference("Long press camera button");
			app.setCameraLongPress(longPress.isChecked());
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference == importPreference || preference == exportPreference)
		{
			// Reset first so that an import never keeps the flag from an earlier export.
			exporting = false;

			String error = VoiceTagActions.getSdCardErrorMessage(getActivity(), (preference == exportPreference) ? true : false);

			voiceList = new ObjectStore(getActivity()).loadObjects(2);

			if (preference == exportPreference) {
				exporting = true;
				// An export with no trained tags fails even when storage is fine, and this message
				// replaces any storage error.
				if (app.getTrainedTagCount() == 0) {
					error = getText(R.string.NoVoiceTag).toString();
				}
			}
			if (error == null) {
				try {
					// Removing dialog 0 first makes createDialog run again, so the browser uses
					// the current exporting flag and a fresh file name. A failed removal is
					// ignored.
					getActivity().removeDialog(0);
				} 
				catch (Exception x) {}

				getActivity().showDialog(0);
			}
			else
			{
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
		}
		else if (preference == deleteAllPreference)
		{
			// The Voice tags tab shows its own dialog 21 on this activity; removing it first
			// makes this tab's confirmation be built.
			getActivity().removeDialog(21);
			getActivity().showDialog(21);
		}
		
		// Every click still goes on to the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Rebuilt each time dialog 0 is created; TransferClickListener reads the selected path from
	 * it.
	 */
	BrowserConfig fileDialog = null;
	private DialogInterface.OnClickListener dialogClickListener = new TransferClickListener(this);

	/**
	 * Create a dialog
	 * 
	 * @param id	0 for the import/export file dialog, 21 for the delete-all confirmation
	 * @return Dialog, or null if none could be created
	 */
	public final Dialog createDialog(int id)
	{
		switch (id) 
		{
		case 0:
			{
				// Both modes start in a VoiceSpeedDial folder on external storage. The result of
				// mkdir is ignored, so an existing folder is fine.
				String initDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
				File initFolder = new File(initDir);
				initFolder.mkdir();
				
		        String ext[] = {".vsd"};
				if (exporting)
				{
					Calendar cal = Calendar.getInstance();
					
					// The default name is a two-digit year, then month, day, hour, minute and
					// second, each padded to two digits, with .vsd added. The month gets one added
					// because Calendar months start at zero.
					String initFile = String.format("%02d%02d%02d_%02d%02d%02d", cal.get(Calendar.YEAR) % 100, 
							cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
							cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)) + ".vsd";
					// Only the export browser gets the extra arguments, true and the default file
					// name.
					fileDialog = new BrowserConfig(getActivity().getWindow(), dialogClickListener, dialogClickListener, 
							getText(R.string.ExportVoiceTag).toString(), getText(android.R.string.ok).toString(), 
							getText(R.string.Cancel).toString(), initDir, true, initFile);
				}
				else
				{
					fileDialog = new BrowserConfig(getActivity().getWindow(), dialogClickListener, dialogClickListener, 
							getText(R.string.ImportVoiceTag).toString(), getText(android.R.string.ok).toString(), 
							getText(R.string.Cancel).toString(), initDir);
				}

				// Both browsers filter on .vsd and start in initDir.
				fileDialog.setFileExtensions(ext);
				fileDialog.setStartPath(initDir);
				try
				{
					// If building the dialog throws, null is returned.
					return fileDialog.createDialog();
				}
				catch (Exception x)
				{ 
					return null; 
				}
			}
			
		case 21:
		    // Cancel has no listener and only closes the dialog; OK deletes everything through
		    // DeleteAllClickListener.
		    return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.VoiceTag)
		    .setMessage(R.string.DeleteAll_Q)
		    .setNegativeButton(this.getText(R.string.Cancel), null) 
		    .setPositiveButton(this.getText(R.string.OK), new DeleteAllClickListener(this)) 
		    .create();
		}
		// Any other id gives null.
		return null;

	}

	/**
	 * TransferClickListener wraps this runnable in a new Thread for each transfer.
	 */
	Runnable workerTask = new ExportImportTask2(this);

	/**
	 * Write voice model file
	 *
	 * @param 	entry information of this voice tag
	 * @param 	ids temporary buffer
	 * @param 	filePath path of file
	 * @param 	buffer buffer of voice model
	 * @param 	length number of bytes of this voice model in this buffer
	 * @return true if successful, else false
	 */
	final boolean writeVoiceFile(CacheEntry entry, int ids[], String filePath, byte buffer[], int length)
	{
		// Hands the caller's arguments to VoiceTagActions.saveVoiceTag, together with the
		// application, the activity and this fragment's handler.
		return VoiceTagActions.saveVoiceTag(app, getActivity(), handler, entry, ids, filePath, buffer, length);
	}

	/**
	 * Built around this fragment when it is constructed, and passed to saveVoiceTag by
	 * writeVoiceFile.
	 */
	Handler handler = new TransferMessageHandler(this);
}

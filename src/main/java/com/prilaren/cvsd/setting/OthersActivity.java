/*
 * A preference screen for launch options and for importing, exporting and deleting all voice tags.
 * onCreate loads the preferences resource, hides or disables some launch options and registers
 * this activity for preference changes, which onDestroy unregisters. onResume enables export and
 * delete-all only when ObjectStore reports stored tags. Tapping import or export loads the tags,
 * checks the SD card and shows dialog 0, a file browser built in onCreateDialog from the exporting
 * flag; delete-all shows confirmation dialog 21. saveVoiceTag passes this activity's app and
 * messageHandler to VoiceTagActions.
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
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

public class OthersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	VSDApplication app = null;
	private Preference importPreference;
	Preference exportPreference;
	Preference deleteAllPreference;
	/**
	 * Replaced by loadObjects(2) on each import or export tap, and cleared in onDestroy.
	 */
	ArrayList voiceTags = new ArrayList();
	/**
	 * Set in onPreferenceTreeClick and read by onCreateDialog case 0 to pick the export or the
	 * import browser.
	 */
	boolean exporting;
	Thread worker = null;
	
	ProgressDialog progressDialog = null;
	BrowserConfig fileDialog = null;
	/**
	 * These helpers are each built with a reference to this activity.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogClickHandler(this);
	Runnable pendingTask = new ExportImportTask(this);
	Handler messageHandler = new ProgressMessageHandler(this);
	
	public void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		super.onCreate(savedInstanceState);
		setVolumeControlStream(VSDApplication.volumeStream);
		app = (VSDApplication) getApplication();
		addPreferencesFromResource(R.xml.preferences);
		importPreference = findPreference("Import");
		exportPreference = findPreference("Export");
		deleteAllPreference = findPreference("DeleteAll");
		
		// When SystemUtils.getSdkVersion() reports 400 or more and the device model does not start
		// with "htc", the wired headset option is removed from the launch category.
		if ((SystemUtils.getSdkVersion() >= 400) &&
				!Build.MODEL.toString().toLowerCase().startsWith("htc")) {
			PreferenceCategory launchCategory = (PreferenceCategory)findPreference("launch_category");
			Preference headsetPreference = findPreference("Long press wired headset button");
			launchCategory.removePreference(headsetPreference);
		}
		
		// The search option is shown but can't be toggled, so the user cannot change its stored
		// value here.
		CheckBoxPreference checkBoxSearch = (CheckBoxPreference) findPreference("Long press search button");
		checkBoxSearch.setEnabled(false);
		
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		// Paired with the unregister call in onDestroy, so the listener stays active only for this
		// activity's lifetime.
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		voiceTags.clear();
		super.onDestroy();
	}

	protected void onResume() {
		Log2.debug("onResume");
		ObjectStore os = new ObjectStore(this);
		int count = os.getVoiceTagCount();
		// Checked on every resume, so tags added elsewhere while this screen was paused enable the
		// buttons again; with a count of 0, both stay disabled.
		exportPreference.setEnabled(count > 0);
		deleteAllPreference.setEnabled(count > 0);
		super.onResume();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log2.debug("onSharedPreferenceChanged() Key = " + key);
		CheckBoxPreference checkBox;
		// Only these two keys are acted on and any other key is ignored; the checkbox state is
		// read from the preference itself and passed to the application.
		if (key.equals("Long press wired headset button")) {
			checkBox = (CheckBoxPreference) findPreference("Long press wired headset button");
			app.setWiredHeadsetLongPress(checkBox.isChecked());
		
		} else if (key.equals("Long press camera button")) {
			checkBox = (CheckBoxPreference) findPreference("Long press camera button");
			app.setCameraLongPress(checkBox.isChecked());
		}
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference == importPreference || preference == exportPreference) {
			// Reset first, so an import tap always leaves the flag false.
			exporting = false;
			String sdCardError = VoiceTagActions.getSdCardErrorMessage(this, preference == exportPreference);
			ObjectStore os = new ObjectStore(this);
			voiceTags = os.loadObjects(2);
			if (preference == exportPreference) {
				exporting = true;
				// An export with no trained tags shows the NoVoiceTag message instead of the
				// dialog, even when the SD card check passed.
				if (app.getTrainedTagCount() == 0) {
					sdCardError = getText(R.string.NoVoiceTag).toString();
				}
			}
			if (sdCardError == null) {
				// The cached dialog is discarded so onCreateDialog runs again with the current
				// exporting flag and, for export, a new file name; any error from the removal is
				// ignored.
				try { removeDialog(0); } catch (Exception e) { }
				showDialog(0);
			} else {
				Toast.makeText(this, sdCardError, Toast.LENGTH_LONG).show();
			}
		} else if (preference == deleteAllPreference) {
			showDialog(21);
		}

		// The superclass still handles every click, including the ones handled above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0: {
				
				// mkdir just returns false when the folder already exists, and its result is not
				// checked.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
				new File(path).mkdir();	// make sure directory exists
				String exts[] = {".vsd"};
				
				if (exporting) {
					
					Calendar date = Calendar.getInstance();
					// Each field is two digits, zero-padded: the year modulo 100, then month plus
					// 1 because Calendar months start at 0, so MONTH 0 becomes "01", then day,
					// hour, minute and second, e.g. hour 9 gives "09".
					String filename = String.format("%02d%02d%02d_%02d%02d%02d",

							date.get(Calendar.YEAR) % 100, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
							date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND)) + ".vsd";
					
					// The export browser also gets true and the proposed file name; the import
					// browser is built without them.
					fileDialog = new BrowserConfig(getWindow(), dialogClickListener, dialogClickListener,
									getText(R.string.ExportVoiceTag).toString(), 
									getText(android.R.string.ok).toString(), getText(R.string.Cancel).toString(), 
									path, true, filename);

				} else {
					fileDialog = new BrowserConfig(getWindow(), dialogClickListener, dialogClickListener,
									getText(R.string.ImportVoiceTag).toString(), 
									getText(android.R.string.ok).toString(), getText(R.string.Cancel).toString(), path);
				}

				fileDialog.setFileExtensions(exts);
				fileDialog.setStartPath(path);
				// If createDialog throws, the exception is dropped and null is returned for dialog
				// 0.
				try {
					dialog = fileDialog.createDialog();
				} catch (Exception e) { }
				break;
			}
			case 21: {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				// Cancel has no listener, so it only closes the dialog; OK runs
				// DeleteAllClickListener.
				ab.setTitle(R.string.VoiceTag).setMessage(R.string.DeleteAll_Q).
				setNegativeButton(getText(R.string.Cancel), null).
				setPositiveButton(getText(R.string.OK), new DeleteAllClickListener(this));
				dialog = ab.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Forwards to VoiceTagActions with the application and messageHandler added, and returns its
	 * result.
	 */
	final boolean saveVoiceTag(CacheEntry entry, int[] vtgId, String path, byte[] buffer, int bytesRead) {
		return VoiceTagActions.saveVoiceTag(app, this, messageHandler, entry, vtgId, path, buffer, bytesRead);
	}
	
}

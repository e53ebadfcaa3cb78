/*
 * Shows the stored voice-tag entries (store 2) as a list and offers import, export and delete-all
 * through the options menu. Choosing a menu item stores its id in action, and createDialog then
 * builds the matching dialog. Export and import go through the file browser, whose buttons reach
 * ExportImportClickListener2; that listener runs workTask on the worker thread. Delete-all goes
 * through DeleteAllConfirmListener. Both listeners reach back into the package-visible fields
 * here, and both end in refreshList, which reloads the items only when the store's last-modified
 * value has changed.
 */
package com.prilaren.cvsd.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.cvsd.voicetag.VoiceTagActions;
import com.prilaren.utility.BrowserConfig;
import com.prilaren.utility.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class VoiceTagSettingFragment extends IndexedListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);  // This fragment has extra action on menu
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log2.debug("onCreate");
		// The handler is assigned before super.onCreate, and it must exist before onCreateView
		// posts its delayed message.
		handler = new TransferHandler(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		searchField.setVisibility(View.GONE);

		// Load the list shortly after the view has been created.
		handler.sendMessageDelayed(handler.obtainMessage(81), 10);
		return rootView;
	}
	
	/**
	 * The fields below are package-visible because the listeners and the transfer task read or
	 * replace them.
	 */
	ProgressDialog loadingDialog = null;
	Thread worker = null;
	ProgressDialog transferProgressDialog = null;
	BrowserConfig fileDialog = null;
	/**
	 * This holds the last selected menu item id; createDialog and the click listener both use it
	 * to choose between export and import.
	 */
	int action = 0;

	@Override
	public final Dialog createDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FILE_BROWSER:
			{
				// The folder is created if it is missing. An existing folder makes mkdir return
				// false, and that result is ignored.
				String initialPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSpeedDial";
				new File(initialPath).mkdir();

				String[] extensionList = { ".vsd" };

				if (action == MENU_EXPORT) {

					// The year is reduced mod 100 and the zero-based Calendar month is shifted by
					// one; a time of 9:05:03 gives the "_090503" part.
					Calendar now = Calendar.getInstance();
					/*
					 * VSD file name format : YYMMDD_HHMMSS.vsd
					 */
					String vtgFile = String.format("%02d%02d%02d_%02d%02d%02d",
							now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH),
							now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)) + ".vsd";
					// The export browser gets the extra true flag and the generated default file
					// name, while the import browser gets neither.
					fileDialog = new BrowserConfig(getActivity().getWindow(), clickListener, clickListener, getText(R.string.ExportVoiceTag)
							.toString(), getText(android.R.string.ok).toString(), getText(R.string.Cancel).toString(), initialPath, true, vtgFile);
				} else {
					fileDialog = new BrowserConfig(getActivity().getWindow(), clickListener, clickListener, getText(R.string.ImportVoiceTag)
							.toString(), getText(android.R.string.ok).toString(), getText(R.string.Cancel).toString(), initialPath);
				}
		
				fileDialog.setFileExtensions(extensionList);
				fileDialog.setStartPath(initialPath);
				// If building the browser throws, dialog stays null and null is returned.
				try {
					dialog = fileDialog.createDialog();
				} catch (Exception ex) {
				}

				break;
			}
		case DIALOG_LOADING: {
			// The loading dialog is indeterminate and cancelable, and cancelling it leaves the
			// activity.
			loadingDialog = ProgressDialog.show(getActivity(), null, getText(R.string.Initializing), true, true,
					new ProgressCancelListener(this));
			dialog = loadingDialog;
			break;
		}
		case DIALOG_VT_DELETEALL: {
			// The negative button has no listener, so it only dismisses the dialog.
			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.VoiceTag)
				.setMessage(R.string.DeleteAll_Q)
				.setNegativeButton(getText(R.string.Cancel), null)
				.setPositiveButton(getText(R.string.OK),
									new DeleteAllConfirmListener(this)
									).create();
			break;
		}
		default:
			dialog = super.createDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * MENU_EXPORT is package-visible because ExportImportClickListener2 compares action against
	 * it.
	 */
	static final int MENU_EXPORT = Menu.FIRST;
	private static final int MENU_IMPORT = Menu.FIRST + 1;
	private static final int MENU_DELETE_ALL = Menu.FIRST + 2;
	private static final int DIALOG_FILE_BROWSER = 0;
	private static final int DIALOG_LOADING = 20;
	private static final int DIALOG_VT_DELETEALL = 21;
	
	/**
	 * A single listener instance serves both buttons of every file browser this fragment builds.
	 */
	private DialogInterface.OnClickListener clickListener = new ExportImportClickListener2(this);

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from being added twice; export and delete-all appear only
		// when the list has entries.
		menu.clear();

		MenuItem importItem = menu.add(1, MENU_IMPORT, 0, R.string.ImportVoiceTag);
		importItem.setIcon(R.drawable.vtg_import);
		if (items.size() > 0) {
			MenuItem exportItem = menu.add(1, MENU_EXPORT, 0, R.string.ExportVoiceTag);
			exportItem.setIcon(R.drawable.vtg_export);

			MenuItem deleteAllItem = menu.add(2, MENU_DELETE_ALL, 0, R.string.DeleteAll);
			deleteAllItem.setIcon(R.drawable.ic_menu_delete);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		// Rebuild the menu each time so that it follows the list size.
		MenuItem importItem = menu.add(1, MENU_IMPORT, 0, R.string.ImportVoiceTag);
		importItem.setIcon(R.drawable.vtg_import);
		if (items.size() > 0) {
			MenuItem exportItem = menu.add(1, MENU_EXPORT, 0, R.string.ExportVoiceTag);
			exportItem.setIcon(R.drawable.vtg_export);

			MenuItem deleteAllItem = menu.add(2, MENU_DELETE_ALL, 0, R.string.DeleteAll);
			deleteAllItem.setIcon(R.drawable.ic_menu_delete);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id other than export or import falls through to the delete-all confirmation.
		action = item.getItemId();
		if (action == MENU_EXPORT || action == MENU_IMPORT) {
			String sdCardMsg = VoiceTagActions.getSdCardErrorMessage(getActivity(), action == MENU_EXPORT);
			// For export, having no trained tags replaces any SD message, so the browser is never
			// opened for an empty export.
			if (action == MENU_EXPORT && app.getTrainedTagCount() == 0) sdCardMsg = getText(R.string.NoVoiceTag).toString(); 

			if (sdCardMsg == null) {
				try {
					// The old browser is removed so that createDialog runs again with the current
					// action and a fresh timestamped file name.
					getActivity().removeDialog(DIALOG_FILE_BROWSER);
				} catch (Exception e) {
				}
				getActivity().showDialog(DIALOG_FILE_BROWSER);
			} else {
				Toast.makeText(getActivity(), sdCardMsg, Toast.LENGTH_LONG).show();
			}
		} else {
			// The Others tab shows its own dialog 21 on this activity; removing it first makes
			// this tab's confirmation be built.
			getActivity().removeDialog(DIALOG_VT_DELETEALL);
			getActivity().showDialog(DIALOG_VT_DELETEALL);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void refreshList() {
		// The service is reset before the check, and the list reloads only if store 2's
		// last-modified value differs from lastUpdate.
		app.resetService();

		if (app.isServiceListening()) {
			long now = SystemClock.elapsedRealtime();
			long lastMod = ObjectStore.getLastModified(getActivity(), 2);
			if (lastUpdate != lastMod && this.getActivity() != null) {
	
				ObjectStore store = new ObjectStore(getActivity());
				items = store.loadObjects(2);
				// The timestamp is read after loading, so the next call skips the reload until the
				// store changes again.
				lastUpdate = ObjectStore.getLastModified(getActivity(), 2);
	
				// Keep the list non-null.
				if (items == null) items = new ArrayList<CacheEntry>();
				// The adapter is notified and cancelTask runs only once an adapter exists; before
				// that, only items is replaced.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					cancelTask();
				}
				Log2.debug("UpdateList() use %d ms.", SystemClock.elapsedRealtime() - now);
			} 
		}
	}

	/**
	 * Fills ids[0] and ids[1] with the entry's type and slot, so ids needs at least two
	 * elements. Writes the buffer to a file named after both as eight hex digits each. For
	 * example, type 1 and slot 26 give 000000010000001A.vtg. Sends 13 and returns true on success.
	 * Sends 14 and returns false if the write or the engine save fails.
	 */
	final boolean saveVoiceTag(CacheEntry entry, int[] ids, String targetFolder, final byte[] vtgBuffer, int vtgLength) {
		// Everything is delegated to VoiceTagActions together with the app, the activity and this
		// fragment's handler, which receives the result messages.
		return VoiceTagActions.saveVoiceTag(app, getActivity(), handler, entry, ids, targetFolder, vtgBuffer, vtgLength);
	}
	
	/**
	 * A single Runnable is shared by every transfer, and each confirm wraps it in a new Thread.
	 */
	Runnable workTask = new VsdTransferTask(this);
}

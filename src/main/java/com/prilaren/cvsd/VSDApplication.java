/*
 * Holds application-wide state for the voice tag app: live references to the main, current and
 * about activities and the background service, the button trigger preferences, and one native
 * engine handle. Engine calls that use the handle synchronize on the engineHandle array, so calls
 * from different threads run one at a time. A multi-step session such as training is only locked
 * per call. Deleting models and relinking tags also rewrite the tag cache kept as list 2 in an
 * ObjectStore. Bluetooth fields hold the headset controller and its callback objects.
 */
package com.prilaren.cvsd;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prilaren.cvsd.service.VSDService;
import com.prilaren.cvsd.setting.SettingTab;
import com.prilaren.cvsd.setting.SettingTab3;
import com.prilaren.cvsd.voicetag.CacheEntry;
import com.prilaren.cvsd.voicetag.ObjectStore;
import com.prilaren.engine.VsrSD;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.util.ArrayList;

public class VSDApplication extends Application {
	public volatile VSDActivity mainActivity = null;
	public volatile Activity currentActivity = null;
	public volatile About aboutActivity = null;
	public volatile VSDService service = null;
	/**
	 * True only when both long-press options are off. It is recomputed in onCreate and in both
	 * setters; for example, wired on and camera off gives false.
	 */
	public volatile boolean useButtonTrigger = false;
	/**
	 * This single-element array serves both as the lock and as the handle holder. The array itself
	 * is never replaced, only slot 0 changes, and 0 there means no engine is loaded.
	 */
	private volatile int[] engineHandle = { 0 };

	// Wired headset/camera button state
	private volatile boolean wiredHeadsetLongPress = true;
	private volatile boolean cameraLongPress = false;

	/**
	 * It is static so ActionDialog can read it without an instance, and onCreate may switch it to
	 * STREAM_MUSIC.
	 */
	public static int volumeStream = AudioManager.STREAM_SYSTEM;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("VSDApplication", "onCreate");

		// With readAgain false, defaults from the preferences XML are written only the first time,
		// so stored user choices survive.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		wiredHeadsetLongPress = mPreference.getBoolean("Long press wired headset button", false);
		cameraLongPress = mPreference.getBoolean("Long press camera button", false);
		useButtonTrigger = (!wiredHeadsetLongPress && !cameraLongPress);
		LogStateReceiver.loadLogState(this);
		// Debug logging is turned on when the engine's property 6 reads 0; the query uses whatever
		// handle is stored at this point.
		if (getEngineProperty() == 0) {
			Log2.setLevel(Log.DEBUG);
		}

		// Force to use media volume in Android 4.0 above
		if (SystemUtils.getSdkVersion() >= 400) {
			volumeStream = AudioManager.STREAM_MUSIC;
		}
	}

	@Override
	public void onTerminate() {
		Log.d("VSDApplication", "onTerminate");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		Log.d("VSDApplication", "onLowMemory");
		super.onLowMemory();
	}

	/**
	 * Reports whether the main activity is resumed, not whether it exists; hasMainActivity checks
	 * existence.
	 */
	public final boolean isActivityBusy() {
		return mainActivity != null ? mainActivity.isResumed() : false;
	}

	public final boolean hasMainActivity() {
		return mainActivity != null;
	}

	public final boolean hasCurrentActivity() {
		return currentActivity != null;
	}

	/**
	 * Expects service to be set. The flag and useButtonTrigger are updated before the service is
	 * told.
	 */
	public final void setWiredHeadsetLongPress(boolean bEnabled) {
		wiredHeadsetLongPress = bEnabled;
		useButtonTrigger = (!wiredHeadsetLongPress && !cameraLongPress);
		service.setHotkeyEnabled(bEnabled);
	}

	public final void setCameraLongPress(boolean bEnabled) {
		cameraLongPress = bEnabled;
		useButtonTrigger = (!wiredHeadsetLongPress && !cameraLongPress);
		service.setCameraKeyEnabled(bEnabled);
	}

	public final boolean isWiredHeadsetLongPress() {
		return wiredHeadsetLongPress;
	}

	public final boolean isCameraLongPress() {
		return cameraLongPress;
	}

	/**
	 * Any exception from finish is dropped.
	 */
	public final void finishMainActivity() {
		if (mainActivity != null) {
			try {
				mainActivity.finish();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * These three methods only forward to the main activity and do nothing when it is absent.
	 */
	public final void pauseMainActivity() {
		if (mainActivity != null) {
			mainActivity.startRecognizer();
		}
	}

	public final void resumeMainActivity() {
		if (mainActivity != null) {
			mainActivity.stopRecognizer();
		}
	}

	public final void stopMainActivity() {
		if (mainActivity != null) {
			mainActivity.pauseRecognizer();
		}
	}

	/**
	 * True only for a SettingTab or SettingTab3 that is resumed; any other current activity gives
	 * false.
	 */
	public final boolean isSettingTabEnabled() {
		if (currentActivity != null) {
			if (currentActivity instanceof SettingTab) {
				SettingTab tab = (SettingTab) currentActivity;
				return tab.isResumed();
			} else if (currentActivity instanceof SettingTab3) {
				SettingTab3 tab = (SettingTab3) currentActivity;
				return tab.isResumed();
			}
		}
		return false;
	}

	public final void finishCurrentActivity() {
		if (currentActivity != null) {
			currentActivity.finish();
		}
	}

	public final boolean isAboutActive() {
		return aboutActivity != null ? aboutActivity.isResumed() : false;
	}

	public final void finishAbout() {
		if (aboutActivity != null) {
			aboutActivity.finish();
		}
	}

	public final boolean hasService() {
		return service != null;
	}

	public final boolean isServiceBusy() {
		return service != null ? service.isWorking() : false;
	}

	public final boolean isServiceListening() {
		return service != null ? service.isReady() : false;
	}

	public final void stopServiceAction() {
		if (service != null) {
			service.requestStop();
		}
	}

	public final void resetService() {
		if (service != null) {
			service.requestCheck();
		}
	}

	// Engine
	public final void initEngine() {
		// Does nothing when a handle is already stored, so repeated calls keep the same engine.
		synchronized (engineHandle) {
			if (engineHandle[0] == 0) {
				int[] handle = new int[1];
				String filePath = getFilesDir().getAbsolutePath() + "/VTG";
				// The result of mkdir is ignored; it returns false when the folder already exists.
				new File(filePath).mkdir();
				// Init fills handle[0]. A result of 0 or more counts as success, while a negative
				// one leaves the stored handle at 0.
				int nRet = VsrSD.Init(this, handle, filePath);
				if (nRet >= 0) {
					engineHandle[0] = handle[0];
					Log2.info("VSD engine init ok, voice tag count = " + nRet); // nRet = voice tag count
				} else {
					Log2.error("VSD engine init fail, nRet = " + nRet);
				}
			}
		}
	}

	/**
	 * Resetting slot 0 makes isEngineReady false and lets initEngine create a new engine.
	 */
	public final void releaseEngine() {
		synchronized (engineHandle) {
			if (engineHandle[0] != 0) {
				VsrSD.Release(engineHandle[0]);
				engineHandle[0] = 0;
			}
		}
	}

	/**
	 * Unlike initEngine, this always rebuilds. It releases any engine, deletes the saved model
	 * files, then initialises on the emptied folder.
	 */
	public final void reloadEngine() {
		synchronized (engineHandle) {
			if (engineHandle[0] != 0) {
				VsrSD.Release(engineHandle[0]);
				engineHandle[0] = 0;
			}
			String filePath = getFilesDir().getAbsolutePath() + "/VTG";
			File mFile = new File(filePath);
			if (mFile.exists() && mFile.isDirectory()) {
				File[] mFiles = mFile.listFiles();
				for (int i = 0; i < mFiles.length; i++) {
					// Only plain files whose lower-cased name ends in .vtg are deleted, so "A.VTG"
					// is removed while subfolders and other files stay.
					if (mFiles[i].isFile()) {
						String sFullName = mFiles[i].getName();
						sFullName = sFullName.toLowerCase();
						if (sFullName.endsWith(".vtg")) {
							mFiles[i].delete();
						}
					}
				}
			}

			int[] handle = new int[1];
			int nRet = VsrSD.Init(this, handle, filePath);
			if (nRet >= 0) {
				engineHandle[0] = handle[0];
				Log2.error("VSD engine init OK, voice tag count = " + nRet);
			} else {
				Log2.error("VSD engine init fail, nRet = " + nRet);
			}
		}
	}

	public final boolean isEngineReady() {
		boolean bReady = false;
		synchronized (engineHandle) {
			if (engineHandle[0] != 0) {
				bReady = true;
			}
		}
		return bReady;
	}

	/**
	 * Queries property 6 with the stored handle, which is 0 if no engine is loaded.
	 */
	public final int getEngineProperty() {
		synchronized (engineHandle) {
			return VsrSD.GetProperty(engineHandle[0], 6);
		}
	}

	/**
	 * Deletes in the engine under the lock, then updates the cache outside it. modelData holds the
	 * type at index 0 and the slot at index 1, as DeleteConfirmListener builds it. With a null
	 * context only the engine changes. The engine's result is returned whatever happens to the
	 * cache.
	 */
	public final int deleteModel(Context context, int[] modelData) {
		int nRet;
		synchronized (engineHandle) {
			nRet = VsrSD.DelModel(engineHandle[0], modelData);
		}
		if (context != null) {
			ObjectStore store = new ObjectStore(context);
			ArrayList<CacheEntry> cacheTags = store.loadObjects(2);
			if (null == cacheTags) {
				cacheTags = new ArrayList<CacheEntry>();
			}
			// Only the first matching entry is removed. Breaking right after remove keeps the
			// enhanced for loop from stepping over the changed list.
			for (CacheEntry entry : cacheTags) {
				if (entry.type == modelData[0] && entry.slot == modelData[1]) {
					cacheTags.remove(entry);
					break;
				}
			}
			// The list is saved even when nothing matched.
			store.saveObjects(cacheTags, 2, true);
		}
		return nRet;
	}

	/**
	 * Each wrapper below locks only for its own call and passes the current handle, which is 0
	 * when no engine is loaded.
	 */
	public final int isTagTrained(int[] modelData) {
		synchronized (engineHandle) {
			return VsrSD.IsTagTrained(engineHandle[0], modelData);
		}
	}

	public final int getTrainedTags(int[] tags) {
		synchronized (engineHandle) {
			return VsrSD.GetTrainedTags(engineHandle[0], tags);
		}
	}

	public final int getTrainedTagCount() {
		synchronized (engineHandle) {
			return VsrSD.GetTrainedTagsCount(engineHandle[0]);
		}
	}

	/**
	 * Training runs startTraining, then addTrainSample, then releaseTraining, and other threads
	 * may make engine calls in between.
	 */
	public final int startTraining(int[] modelData) {
		synchronized (engineHandle) {
			return VsrSD.TrainInit(engineHandle[0], 1, modelData);
		}
	}

	public final int addTrainSample(short[] waveData) {
		synchronized (engineHandle) {
			return VsrSD.TrainAddSample(engineHandle[0], waveData);
		}
	}

	public final int releaseTraining() {
		synchronized (engineHandle) {
			return VsrSD.TrainRelease(engineHandle[0]);
		}
	}

	public final int startRecognition() {
		synchronized (engineHandle) {
			return VsrSD.RecognitionInit(engineHandle[0], 1);
		}
	}

	/**
	 * Recognition and wave reading follow the same pattern: start once, add or read frames, then
	 * release.
	 */
	public final int addRecognitionSample(short[] waveData, int[] modelData) {
		synchronized (engineHandle) {
			return VsrSD.RecognitionAddSample(engineHandle[0], waveData, modelData);
		}
	}

	public final int releaseRecognition() {
		synchronized (engineHandle) {
			return VsrSD.RecognitionRelease(engineHandle[0]);
		}
	}

	public final int initWave(int[] modelData) {
		synchronized (engineHandle) {
			return VsrSD.GetWaveInit(engineHandle[0], modelData);
		}
	}

	public final int getWaveFrame(short[] waveData) {
		synchronized (engineHandle) {
			return VsrSD.GetWaveNextFrame(engineHandle[0], waveData);
		}
	}

	public final int releaseWave() {
		synchronized (engineHandle) {
			return VsrSD.GetWaveRelease(engineHandle[0]);
		}
	}

	/**
	 * These static calls use no handle and take no lock.
	 */
	public static int getMaxModelNum() {
		return VsrSD.GetMaxModelNum();
	}

	public static int getWaveFrameSize() {
		return VsrSD.GetWaveFrameSize();
	}

	/**
	 * True only when the engine returns exactly 0.
	 */
	public final boolean addModelFromFile(int[] modelData) {
		boolean bRet = false;
		synchronized (engineHandle) {
			if (VsrSD.AddModelFromFile(engineHandle[0], modelData) == 0) {
				bRet = true;
			}
		}
		return bRet;
	}

	public final int changeTagId(int[] oldModel, int[] newModel) {
		synchronized (engineHandle) {
			return VsrSD.ChangeVoiceTagID(engineHandle[0], oldModel, newModel);
		}
	}

	// Type 1 entries are taken from list 1, type 2 entries from the contacts
	public static void updateVoiceTagLinks(Context context, int tagType, int modelIndex) {
		// The cache is rewritten in every case; for a tagType other than 1 or 2 it is saved
		// unchanged.
		ObjectStore store = new ObjectStore(context);
		ArrayList<CacheEntry> cacheTags = store.loadObjects(2);
		if (null == cacheTags) {
			cacheTags = new ArrayList<CacheEntry>();
		}

		// For type 1, the old cached entry for this slot is removed, then the matching entry from
		// list 1 is copied in. If list 1 has none, the slot simply loses its cache entry.
		if (tagType == 1) {
			ArrayList<CacheEntry> apps = store.loadObjects(1);
			if (null == apps) {
				apps = new ArrayList<CacheEntry>();
			}
			for (CacheEntry entry : cacheTags) {
				if (entry.type == tagType && entry.slot == modelIndex) {
					cacheTags.remove(entry);
					break;
				}
			}
			for (CacheEntry app : apps) {
				if (app.type == tagType && app.slot == modelIndex) {
					cacheTags.add(app);
					break;
				}
			}
		} else if (tagType == 2) {
			// For type 2, the cache is touched only when the contact lookup succeeds. Any old
			// entry for the phone id is then replaced by the fresh one, added at the end.
			CacheEntry entry = queryContactTag(context, modelIndex);
			if (entry != null) {
				for (CacheEntry cacheEntry : cacheTags) {
					if (cacheEntry.type == tagType && cacheEntry.slot == modelIndex) {
						cacheTags.remove(cacheEntry);
						break;
					}
				}
				cacheTags.add(entry);
			}
		}
		store.saveObjects(cacheTags, 2, true);
	}

	/**
	 * Returns null when the phone row is missing, when either query throws, or when the display
	 * name lookup fails. phoneId is appended to the phones URI as the row id, and the phone type
	 * is kept in priority.
	 */
	public static CacheEntry queryContactTag(Context context, int phoneId) {
		Cursor cursor = null;
		try {
			// The phone row is read first to get the number, the type and the owning contact id.
			cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactMgr.getPhonesContentUri(), Long.toString(phoneId)),
					phoneProjection, null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return null;
			}

			CacheEntry cEntry = new CacheEntry();
			cEntry.type = 2;
			cEntry.slot = phoneId;

			cursor.moveToFirst();
			int numberColumn = cursor.getColumnIndex(ContactMgr.getPhonesFieldNumber());
			int typeColumn = cursor.getColumnIndex(ContactMgr.getPhonesFieldType());
			int contactIdColumn = cursor.getColumnIndex(ContactMgr.getPhonesFieldContactID());

			// A missing column gives index -1; the resulting exception from the getter falls to
			// the outer catch, and the method returns null.
			cEntry.priority = cursor.getInt(typeColumn);
			cEntry.number = cursor.getString(numberColumn);
			int contactId = cursor.getInt(contactIdColumn);

			// The SIM flag is looked up only for mobile numbers; otherwise it keeps its default.
			if (cEntry.priority == ContactMgr.getPhoneTypeMobile()) {
				cEntry.simFlag = ContactMgr.isSIM(context, contactId);
			}

			Uri contactUri = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), contactId);
			Cursor pCursor = null;
			try {
				pCursor = context.getContentResolver().query(contactUri, peopleProjection, null, null, null);
				// A null people cursor throws here and is handled like any other failure of this
				// inner query.
				pCursor.moveToFirst();
				int nameColumn = pCursor.getColumnIndex(ContactMgr.getPeopleFieldDisplayName());
				cEntry.tagName = pCursor.getString(nameColumn);

			} catch (Exception e) {
				Log2.error("Query people information fail : " + e.toString());
				// Clearing cEntry makes the method return null, while the outer finally still
				// closes the phone cursor.
				cEntry = null;
			} finally {
				if (pCursor != null) {
					pCursor.close();
				}
			}

			return cEntry;
		} catch (Exception e) {
			Log2.error("Query phone information fail : " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// Bluetooth Headset

	int counter = 0;
	/**
	 * releaseBluetooth hands this to HeadsetVoiceController.release and then clears it.
	 */
	HeadsetVoiceController bluetooth = null;
	boolean waitingBtCallback = false;
	public Handler handler = new BtConnectHandler(this);
	HeadsetCallback2 bluetoothListener = new AppBtCallback(this);

	/**
	 * Static column lists for the two contact queries, filled from ContactMgr when the class
	 * loads.
	 */
	private static String[] phoneProjection = { ContactMgr.getPhonesFieldNumber(), ContactMgr.getPhonesFieldType(),
			ContactMgr.getPhonesFieldContactID() };

	private static String[] peopleProjection = { ContactMgr.getPeopleFieldDisplayName() };

	/**
	 * Clears waitingBtCallback before releasing. It does nothing when no controller is held, so
	 * repeated calls have no effect.
	 */
	public final void releaseBluetooth() {
		if (bluetooth != null) {
			Log2.info("releaseBluetooth()");
			waitingBtCallback = false;
			HeadsetVoiceController.release(bluetooth);
			bluetooth = null;
		}
	}
}

/*
 * Turns stored entries into actions: launching an app by slot, placing a call for a voice tag,
 * starting the voice service and saving a model file. launchApp and dialVoiceTag read the binary
 * stores through ObjectStore, type 1 for apps and type 2 for tags. saveVoiceTag reports its result
 * both as a return value and as a message posted to the given handler.
 */
package com.prilaren.cvsd.voicetag;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;

import com.prilaren.cvsd.R;
import com.prilaren.cvsd.VSDApplication;
import com.prilaren.cvsd.service.VSDService;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log2;
import com.prilaren.utility.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class VoiceTagActions
{
	/**
	 * Only the first app entry whose slot matches is launched. A missing store counts as empty,
	 * and a failed start is logged without trying later matches.
	 */
	public static void launchApp(Context context, int slot_id)
	{
		ArrayList objList = (new ObjectStore(context)).loadObjects(1);
		if (objList == null)
		{
			objList = new ArrayList();
		}

		for (int i = 0; i < objList.size(); i++)
		{
			CacheEntry obj = (CacheEntry)objList.get(i);
			if (obj.slot != slot_id)
			{
				continue;
			}

			try
			{
				Intent main = new Intent(Intent.ACTION_MAIN);
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				final ComponentName cn = new ComponentName(obj.packageName, obj.className);
				main.setComponent(cn);
				// NEW_TASK is needed because the context may not be an activity, and starting an
				// activity from another kind of context without it throws.
				main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(main);
			}
			catch (Exception e)
			{
				Log2.error("Fail to start application : %s", e, obj.packageName);
			}

			break;
		}
	}

	/**
	 * Status 0 gives null, 1 gives the read-only message, and any other value gives the
	 * access-failure message.
	 */
	public static String getSdCardErrorMessage(Context context, boolean isUpdate)
	{
		String msg = null;

		int result = SystemUtils.getExternalStorageStatus(isUpdate);
		switch (result)
		{
		case 0:
			// return null
			break;
			
		case 1:
			msg = context.getText(R.string.SDReadOnly).toString();
			break;
			
		default:
			msg = context.getText(R.string.SDAccessFail).toString();
			break;
		}

		return msg;
	}

	/**
	 * tagSlot is used as the row id of a phone entry. If that lookup yields no number, the tag
	 * file is searched for a type 2 entry with the same slot. Returns true once any call attempt
	 * starts an activity.
	 */
	public static boolean dialVoiceTag(Context context, int tagSlot)
	{
		boolean launched = false;

		//---- Query phone number
		Uri uri = ContentUris.withAppendedId(ContactMgr.getPhonesContentUri(), tagSlot);
		String[] proj = { ContactMgr.getPhonesFieldNumber() };

		Cursor cursor = null;
		String num = null;
		Exception queryError = null;
		try
		{
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null)
			{
				// The result of moveToFirst is not checked. On an empty cursor getString throws,
				// which is caught below and leaves num null, so the fallback search runs.
				cursor.moveToFirst();
				num = cursor.getString(cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldNumber()));
			}
		}
		catch (Exception e)
		{
			queryError = e;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (num == null)
		{
			Log2.warn("Query phone failed: Uri = \"%s\", Col = \"%s\"", queryError, uri, proj[0]);

			//---- Find platform number in voice tag database
			ObjectStore objStore = new ObjectStore(context);
			ArrayList objList = objStore.loadObjects(2);
			if (objList != null)
			{
				Iterator iter = objList.iterator();
				while (iter.hasNext())
				{
					CacheEntry obj = (CacheEntry)iter.next();
					if ((obj.type == 2) && (obj.slot == tagSlot))
					{
						num = obj.number;
						uri = Uri.fromParts("tel", num, null);
						break;
					}
				}
			}
			else
			{
				Log2.warn("No voice tag database.");
			}
		}

		if (num != null)
		{
			Build.MODEL.toString().toLowerCase();

			// In a tel: URI a '#' would start a fragment and cut off the rest of the number, so
			// such numbers are called through the phone row URI instead.
			if (num.contains("#"))
			{
				uri = ContentUris.withAppendedId(ContactMgr.getPhonesContentUri(), tagSlot);
			}
			else
			{
				uri = Uri.parse("tel:" + num);
			}

			// Emergency numbers use the privileged call action, since the plain call action does
			// not place emergency calls.
			Intent intent = new Intent(PhoneNumberUtils.isEmergencyNumber(num) ? "android.intent.action.CALL_PRIVILEGED" : Intent.ACTION_CALL);
			intent.setData(uri);
			intent.setFlags(0);
			
			try
			{
				context.startActivity(intent);
				launched = true;
			}
			catch (SecurityException se)
			{
				//---- Cannot call by URI, try call by DIAL action
				Log2.warn("Privileded call by URI fail: %s", se, intent.getData());
				// A SecurityException falls back to ACTION_DIAL, which only opens the dialer with
				// the number and does not place the call.
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + num));
				intent.setFlags(0);
				
				try
				{
					context.startActivity(intent);
					launched = true;
				}
				catch (Exception e)
				{
					Log2.warn("Dial by number fail: %s", e, intent.getData());
					launched = false;
				}
			}
			catch (Exception ex)
			{
				//---- Cannot call by URI, try call
				Log2.warn("Call by URI fail: %s", ex, intent.getData());
				// Any other failure retries ACTION_CALL with a plain tel: URI, which also replaces
				// the phone row URI used for numbers with '#'.
				intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + num));
				intent.setFlags(0);
				
				try
				{
					context.startActivity(intent);
					launched = true;
				}
				catch (Exception e)
				{
					Log2.warn("Call by number fail: %s", e, intent.getData());
					launched = false;
				}
			}
		}
		else
		{
			Log2.warn("Can't query phone number from voice tag database.");
		}

		return launched;
	}

	/**
	 * A null service starts the service with no action; the extra CVSD = 1 is always attached.
	 */
	public static void startVoiceService(Context context, String service)
	{
		Intent intent = new Intent(context, VSDService.class);
		if (service != null)
		{
			intent.setAction(service);
		}

		intent.putExtra("CVSD", 1);
		context.startService(intent);
	}

	/**
	 * Replaces the model for entry.type/slot with the bytes in buffer. ids is an output holding
	 * {type, slot}. The old model is deleted before the write, so if the write fails that slot is
	 * left without a model. The file name is two 8-digit uppercase hex values: type 1, slot 26
	 * gives "000000010000001A.vtg". Message 13 (success) or 14 (failure) is posted with the entry
	 * either way, and false is returned on failure.
	 */
	public static boolean saveVoiceTag(VSDApplication app, Context context, Handler handler, CacheEntry entry, int[] ids, String path, byte[] buffer, int length)
	{
		ids[0] = entry.type;
		ids[1] = entry.slot;
		app.deleteModel(context, ids);
		File vtgFile = new File(String.format("%s/%08X%08X.vtg", path, entry.type, entry.slot));
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(vtgFile);
			fos.write(buffer, 0, length);
			fos.flush();
		}
		catch (Exception e)
		{
			Log2.error(e.toString());
			// nothing usable was written
			length = 0;
		}
		finally
		{
			if (fos != null)
			{
				// A close failure is only logged and does not change the result.
				try { fos.close(); } catch (IOException e) {
					Log2.error("Failed ", e);
				}
			}
		}
		// length doubles as the success flag, so a caller passing length 0 also gets false and
		// message 14, and the model is not added.
		if (length != 0 && app.addModelFromFile(ids))
		{
			handler.sendMessage(handler.obtainMessage(13, entry));
			return true;
		}
		handler.sendMessage(handler.obtainMessage(14, entry));
		return false;
	}
}

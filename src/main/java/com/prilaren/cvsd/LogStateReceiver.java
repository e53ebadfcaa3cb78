/*
 * Toggles verbose logging when a secret-code broadcast with a matching host arrives, and persists
 * the choice as one byte in the private file logstate.bin. The broadcast action name is read once
 * by reflection from a platform class and cached in a static field. onReceive flips the stored
 * byte and applies it to the Log2 level and dump flag. loadLogState applies the stored byte once
 * per process. Both methods touch the file under the class lock.
 */
package com.prilaren.cvsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.prilaren.utility.Log2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * BroadcastReceiver that toggles the log state when a secret code is
 * received.
 * 
 */
public class LogStateReceiver extends BroadcastReceiver
{
	/**
	 * Null until reflection succeeds; a failure leaves it null, so the next broadcast tries the
	 * lookup again.
	 */
	private static String secretCodeAction = null;

	private static boolean logStateLoaded = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String host = null;

		if (intent.getData() != null)
		{
			host = intent.getData().getHost();
		}

		if (!loadSecretCodeAction())
		{
			Log2.info("Load class fail");
			return;
		}
		if (!secretCodeAction.equalsIgnoreCase(intent.getAction()))
		{
			Log2.info("Unsupported action: %s", intent.getAction());
			return;
		}

		// A broadcast without a data URI leaves host null, which fails this check and ends the
		// call.
		if (!"2873".equals(host))
		{
			return;
		}

		// Stays 0 if the file cannot be opened or read; then no toggle happens and 0 is written
		// back, which switches logging off. An empty file also reads as 0, but that case is
		// toggled to 1.
		byte[] states = { 0 };

		synchronized (LogStateReceiver.class)
		{
			FileInputStream in = null;

			try
			{
				in = context.openFileInput("logstate.bin");
				in.read(states);
				// Toggle the stored state
				if (states[0] > 0)
				{
					states[0] = 0;
				}
				else
				{
					states[0] = 1;
				}
			}
			catch (Exception e)
			{
				Log2.warn("Load log setting failed", e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			FileOutputStream out = null;

			try
			{
				out = context.openFileOutput("logstate.bin", Context.MODE_PRIVATE);
				out.write(states);
				out.flush();
			}
			catch (Exception e)
			{
				Log2.warn("Save log setting failed", e);
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		String message;

		// Any positive byte means enabled, with DEBUG level and dumps on; zero or a negative byte
		// means INFO with dumps off.
		Log2.setDumpEnabled(states[0] > 0);

		if (states[0] > 0)
		{
			Log2.setLevel(Log.DEBUG);
			message = "The VoiceSpeedDial log is enable.";
		}
		else
		{
			Log2.setLevel(Log.INFO);
			message = "The VoiceSpeedDial log is disable.";
		}

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private static boolean loadSecretCodeAction()
	{
		if (secretCodeAction == null)
		{
			try
			{
				Class<?> clazz = Class
						.forName("android.provider.Telephony$Intents");
				if (clazz != null)
				{
					Field field = clazz.getDeclaredField("SECRET_CODE_ACTION");
					if (field != null)
					{
						// get(null) reads a static field; an instance field would throw here and
						// end up in the catch below.
						secretCodeAction = field.get(null).toString();
					}
				}
			}
			catch (Exception e)
			{
				Log2.error(
						"Load android.provider.Telephony.Intents.g_sSecretCodeAction failed",
						e);
			}
		}

		return secretCodeAction != null;
	}

	public static void loadLogState(Context context)
	{
		synchronized (LogStateReceiver.class)
		{
			if (!logStateLoaded && context != null)
			{
				FileInputStream in = null;
				byte[] states = { 0 };

				try
				{
					in = context.openFileInput("logstate.bin");
					in.read(states);
				}
				catch (Exception e)
				{
					Log2.warn("Load log setting failed", e);
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
					}
				}

				if (states[0] > 0)
				{
					Log2.setLevel(Log.DEBUG);
				}
				else
				{
					Log2.setLevel(Log.INFO);
				}

				Log2.setDumpEnabled(states[0] > 0);
			}

			// Set even when context is null, so after the first call every later call does
			// nothing.
			logStateLoaded = true;
		}
	}
}

/*
 * Static helpers that read device state: the SDK level mapped to a version number, the external
 * storage mount state, mobile or Wi-Fi connectivity and the call state, plus a sleep that logs any
 * exception instead of throwing it.
 */
package com.prilaren.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

/**
 * System utility
 */
public final class SystemUtils {

    /**
     * Integer.MAX_VALUE means not yet mapped; a level outside 1 to 16 leaves it there, so each
     * call reads and logs again and returns Integer.MAX_VALUE.
     */
    private static int sdkVersion = Integer.MAX_VALUE;
    
    /**
     * Get the Android version as a number (such as 400 for 4.0).
     * The result is cached once a known SDK level has been mapped.
     */
    public final static int getSdkVersion() {
        if (sdkVersion == Integer.MAX_VALUE)
        {
            // SDK_INT is used if the SDK string does not parse as an integer.
            int n = Build.VERSION.SDK_INT;
            try
            {
                n = Integer.valueOf(Build.VERSION.SDK);
            }
            catch(Exception e)
            {
                Log2.warn(e.toString());
            }
            Log2.debug("getOSVer = " + Build.VERSION.SDK +", n=" + n);
            // Levels map to major*100 + minor*10 + patch, e.g. level 10 gives 233 and level 14
            // gives 400.
            switch (n)
            {
                case 1:
                    sdkVersion = 100;
                    break;
                case 2:
                    sdkVersion = 110;
                    break;
                case 3:
                    sdkVersion = 150;
                    break;
                case 4:
                    sdkVersion = 160;
                    break;
                case 5:
                    sdkVersion = 200;
                    break;
                case 6:
                    sdkVersion = 201;
                    break;
                case 7:
                    sdkVersion = 210;
                    break;
                case 8:
                    sdkVersion = 220;
                    break;
                case 9:
                    sdkVersion = 230;
                    break;
                case 10:
                    sdkVersion = 233;
                    break;
                case 11:
                    sdkVersion = 300;
                    break;
                case 12:
                    sdkVersion = 310;
                    break;
                case 13:
                    sdkVersion = 320;
                    break;
                case 14:
                    sdkVersion = 400;
                    break;
                case 15:
                    sdkVersion = 403;
                    break;
                 case 16:
                    sdkVersion = 410;
                    break;
                default:
                    Log2.warn("Newer SDK version: " + n);
                    break;
            }
        }
        return sdkVersion;
    }
    
    /**
     * Get external storage status
     * @param isReadable true: report a read-only mount as 1
     * @return 0 if mounted (or mounted read-only and not reported), 1 if mounted read-only, -1 otherwise
     */
    public static int getExternalStorageStatus(boolean isReadable) {
        int status = 0;
        String state = Environment.getExternalStorageState();
        // Any state other than mounted or mounted read-only, such as removed or unmounted, gives
        // -1 whatever isReadable is.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                if (isReadable)
                {
                    status = 1;    //1: mounted read-only
                }
            } else {
                //-1 means other
                status = -1;
            }
        }
        
        return status;
    }
    
    /**
     * Sleep(Delay) msec
     */
    public static void sleepMillis(int aTime) {
        try {
            // An InterruptedException is logged and swallowed, so the sleep can end early with the
            // interrupt flag cleared; a negative aTime makes Thread.sleep throw
            // IllegalArgumentException, which is caught and logged too.
            Thread.sleep(aTime);
        } catch (Exception e) {
            Log2.error("", e);
        }
    }

    /**
     * Network connected
     */
    public static boolean isNetworkConnected(Context context){
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        try {
            
            // Mobile is checked first and returns at once when connected; Wi-Fi is only queried
            // otherwise, and other network types are never checked.
            NetworkInfo[] networkInfo = new NetworkInfo[2]; 

            networkInfo[0] = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo[0] != null && networkInfo[0].isConnected()) {
                return true;
            }
            
            networkInfo[1] = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo[1] != null && networkInfo[1].isConnected()) {
                return true;
            }
        } catch (Exception e) {
            // Any exception from the queries is logged and reported as not connected.
            Log2.warn(e.toString());
        }
        
        return false;
    }

    public static boolean isInCall(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Ringing and off-hook both count as in a call; only the idle state returns false.
        if(telMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)
            return false;
        else
            return true;
    }
}

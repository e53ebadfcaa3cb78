/*
 * Returns the name of a BluetoothDevice, and an empty string for null or any other object.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;

public final class DeviceNameHelper {
    public static String getDeviceName(Object s_oDev) {
        return 
        	(s_oDev instanceof BluetoothDevice) 
        		? ((BluetoothDevice)s_oDev).getName()
        			: "";
    }
}

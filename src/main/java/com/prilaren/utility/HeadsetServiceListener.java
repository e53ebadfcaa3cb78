/*
 * Receives the headset profile proxy for a BluetoothHeadsetController and stores it as
 * manager.headset. It then sets the device, tag and host.connected from the first
 * already-connected device and reports the result through the host's callback. Storing the proxy
 * is what lets HeadsetEventReceiver start handling broadcasts, and clearing it on service loss
 * makes that receiver ignore them again.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

/**
 * Implementation of android.bluetooth.BluetoothProfile.ServiceListener.
 * 实现BluetoothProfile.ServiceListener接口，用于接收BluetoothHeadset的代理对象
 */
final class HeadsetServiceListener implements BluetoothProfile.ServiceListener{
    final BluetoothHeadsetController manager;

    HeadsetServiceListener(BluetoothHeadsetController headsetController){
        manager = headsetController;
    }

    @Override
    /**
     * 当BluetoothHeadset的实例化好了之后就会回调该函数
     * 这个函数是将BluetoothHeadset的代理对象传入进来
     */
    public final void onServiceConnected(int profile, BluetoothProfile theProxy) {
        Log2.debug("Bluetooth profile id = %d", profile);

        // Without a host there is nothing to notify, so the proxy is not stored and
        // manager.headset stays null.
        if(manager.host==null)
        {
			Log2.debug("m_oBtHeadset is null.");
			return;
        }
        
        manager.headset = (BluetoothHeadset)theProxy;
        List<BluetoothDevice> list=manager.headset.getConnectedDevices();
        // With no connected devices only onDisconnected is sent, and host.connected and
        // manager.device are left as they were.
        if(list!=null && list.size()>0)
        {	
            // Assume BluetoothDevice is first one.
        	/**
             * 这里只是假设BluetoothDevice是第一个
        	 */
            manager.device=list.get(0);	
            manager.tag=manager.device.getName();
            Log2.debug("Assume BluetoothDevice is first one : " + manager.tag);
            /**
             * STATE_CONNECTED  = 2
             */
            if(manager.headset.getConnectionState(manager.device) == BluetoothProfile.STATE_CONNECTED)
            {
                Log2.debug("It is connected.");
                manager.host.connected=true;
                if (manager.host.callback!=null){
                    manager.host.callback.onConnected(manager.host);
                }
            }
            else
            {
                Log2.debug("It is NOT connected.");
                manager.host.connected=false;
                if (manager.host.callback!=null){
                	manager.host.callback.onDisconnected(manager.host.id);
                }
            }
          
            // 如果蓝牙设备（Headset）超过一个，则打印出各个设备的名字和Object ToString
            if(list.size()>1){
				Log2.warn("More than 2 headset devices:");
				for (BluetoothDevice device:list){
					Log2.warn(device.getName()+" : "+device.toString());
				}
            }
            
        }else{
            // 没有已连接的设备
            if (manager.host.callback!=null){
				manager.host.callback.onDisconnected(manager.host.id);
            }
            
        }
    }

    @Override
    /**
     * 当headset服务断开连接的时候就回调此函数
     */
    public final void onServiceDisconnected(int profile) {
        Log2.debug("Bluetooth profile id = %d", profile);
        // Dropping the proxy first means later broadcasts are ignored until onServiceConnected
        // runs again.
        manager.headset = null;
        if(manager.host!=null){
        	manager.host.connected=false;
			if (manager.host.callback!=null){
				manager.host.callback.onDisconnected(manager.host.id);
			}
        }
    }
}

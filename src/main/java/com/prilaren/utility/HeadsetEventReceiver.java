package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * blue-tooth广播接收器
 * 广播Intent中包含的主要的action有如下2个：
 * BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
 * BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
 */
final class HeadsetEventReceiver extends BroadcastReceiver {
    final BluetoothHeadsetController manager;
    
    HeadsetEventReceiver(BluetoothHeadsetController ooMng) {
        manager = ooMng;
    }
    
    @Override
    /**
     * 广播接收器接收的参数一个是Context s_oContext，另外一个是android.content.Intent
     * 接收到广播之后就去处理广播事件
     */
    public final void onReceive(Context s_oContext, Intent s_oIntent) {
        String s_sAction = s_oIntent.getAction();
        // Every broadcast is ignored until the headset service's proxy has arrived, so
        // connection changes that arrive before that are lost.
        if(s_sAction==null || 
           manager.host==null || manager.headset==null)
        {
			Log2.debug("Get action %s at no headset service connection.", s_sAction);
			return;
        }
        // bluetooth connect or disconnect action event
        if(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(s_sAction))
        {
            // android.bluetooth.BluetoothDevice 类  跟手机的device相关联的变量
			BluetoothDevice bluetoothDevice=s_oIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A missing EXTRA_STATE reads as -1 and falls into the disconnected branch; the
			// connecting and disconnecting states in between change nothing.
			int s_nNewState=s_oIntent.getIntExtra(android.bluetooth.BluetoothHeadset.EXTRA_STATE, -1);
			Log2.debug("ACTION_CONNECTION_STATE_CHANGED, BluetoothDevice is : "+bluetoothDevice.getName());
			// host.connected, manager.device and the callback follow the broadcast.
			if(s_nNewState == android.bluetooth.BluetoothHeadset.STATE_CONNECTED)
			{
			    manager.device=bluetoothDevice;
			    manager.host.connected=true;
				if (manager.host.callback!=null){
					manager.host.callback.onConnected(manager.host);					
				}
				Log2.debug("It is connected.");
			}
			else if(s_nNewState != android.bluetooth.BluetoothHeadset.STATE_CONNECTING
					&& s_nNewState != android.bluetooth.BluetoothHeadset.STATE_DISCONNECTING)
			{
                manager.device=null;
                manager.host.connected=false;
                if (manager.host.callback!=null){
					manager.host.callback.onDisconnected(manager.host.id);					
				}
                Log2.debug("It is NOT connected.");
			}
        }
        // bluetooth audio input connect or disconnect state changed event
        else if( android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(s_sAction))
        {
			int nAudioState = s_oIntent.getIntExtra(
				android.bluetooth.BluetoothHeadset.EXTRA_STATE, -1);
            int nAudioPrevState= s_oIntent.getIntExtra(
				android.bluetooth.BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
            Log2.debug("ACTION_AUDIO_STATE_CHANGED, nAudioState = %d, nAudioPrevState = %d", nAudioState, nAudioPrevState);
            // audioConnected is set before the callback, so the callback already sees true.
            if(nAudioState== android.bluetooth.BluetoothHeadset.STATE_AUDIO_CONNECTED)
            {
				manager.host.audioConnected= true;
                if (manager.host.callback!=null){
					manager.host.callback.onAudioConnected(manager.host.id);
				}
            }else if( nAudioState==android.bluetooth.BluetoothHeadset.STATE_AUDIO_DISCONNECTED && manager.host.audioConnected){
				if (manager.host.callback!=null){
					manager.host.callback.onAudioDisconnected(manager.host.id);
				}
				manager.host.audioConnected=false;
			}
        }
    }
}

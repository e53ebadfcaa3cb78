/*
 * Creates and tracks Bluetooth headset controllers that report connection and audio state to a
 * HeadsetCallback2 and start or stop voice recognition on the headset. create checks the context,
 * platform version, voice-dialing setting and adapter, then connect picks one of two paths by
 * SystemUtils.getSdkVersion. At 0x12C and above it delegates to BluetoothHeadsetController; below
 * that it builds BluetoothHeadset through reflection with a ServiceListenerProxy listener and an
 * AudioStateReceiver. Those helpers write connected and audioConnected back into the instance.
 * Static state holds the reflected classes, methods and constants, loaded once by
 * loadBluetoothApi, plus the list of live controllers kept by create and release.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.InvocationHandler;

/**
 * BlueTooth Headset的控制器（控制开始监听和结束监听）
 */
public final class HeadsetVoiceController {
    /**
     * Defaults used until loadBluetoothApi reads the real values from BluetoothHeadset and
     * AudioManager on the reflection path. At 0x12C and above they keep these defaults, so
     * getScoStreamType returns 6 there.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_DISCONNECTED = 0;		// 常量值是 0
    public static int STATE_CONNECTING = 1;	
    public static int STATE_CONNECTED = 2;
    public static int STREAM_BLUETOOTH_SCO = 6;
    public static int AUDIO_STATE_DISCONNECTED = 0;
    public static int AUDIO_STATE_CONNECTED = 1;
    public static String ACTION_AUDIO_STATE_CHANGED = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
    public static String ACTION_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    public static String EXTRA_AUDIO_STATE = "android.bluetooth.headset.extra.AUDIO_STATE";
    public static String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
    
    /**
     * Reflection handles, filled only when loading runs for versions from 0xDC (220) up to below
     * 0x12C (300).
     */
    private static java.lang.Class bluetoothDeviceClass = null; // android.bluetooth.BluetoothDevice 这个类其实是表示一个远程的设备
    private static java.lang.Class bluetoothHeadsetClass = null;// android.bluetooth.BluetoothHeadset
    private static java.lang.Class serviceListenerClass = null;// android.bluetooth.BluetoothHeadset$ServiceListener
    // Methods.
    private static java.lang.reflect.Method closeMethod = null;
    private static java.lang.reflect.Method getStateMethod = null;
    private static java.lang.reflect.Method getStateWithDeviceMethod = null;
    private static java.lang.reflect.Method getCurrentHeadsetMethod = null;
    private static java.lang.reflect.Method isVoiceDialingEnabledMethod = null;
    private static java.lang.reflect.Method startVoiceRecognitionMethod = null;
    private static java.lang.reflect.Method stopVoiceRecognitionMethod = null;
    
    // ServiceListener的方法2个，供代理对象比较调用的是哪个方法
    static java.lang.reflect.Method onServiceConnectedMethod = null;
    static java.lang.reflect.Method onServiceDisconnectedMethod = null;
    
    // Constructors.
    private static java.lang.reflect.Constructor headsetConstructor = null;// android.bluetooth.BluetoothHeadset的构造函数
    
    /**
     * Set once loading succeeds, or when loading is skipped at 0x12C and above. While it is false,
     * each call to loadBluetoothApi retries the whole load.
     */
    private static boolean reflectionLoaded = false;
    // 表示活着的HeadsetVoiceController链表
    private static java.util.ArrayList activeControllers = new java.util.ArrayList(2);
    /**
     * Refreshed by getState from the headset's current device; empty when that device is not a
     * BluetoothDevice.
     */
    public String currentHeadsetName;

    public Context context = null;
    /**
     * headset事件的回调接口
     */
    public HeadsetCallback2 callback = null;
    
    /**
     * Written by the listener and receiver helpers and read by isAnyConnected and
     * stopVoiceRecognition. It must be true before AudioStateReceiver reports any audio change.
     */
    public boolean connected = false;
    public boolean audioConnected = false;
    public int id = 0;		// identification passed to callbacks
    /**
     * Set only on the reflection path. While it is null, getState returns STATE_ERROR and the
     * voice recognition calls return false.
     */
    private Object headset = null;			// object instance of android.bluetooth.BlueToothHeadset
    private AudioStateReceiver audioReceiver = null;
	/**
	 * Set only on the path for 0x12C and above, from connect until disconnect.
	 */
	private BluetoothHeadsetController manager=null; 
    
	/**
	 * private 表示这个构造函数是一个私有的构造函数，只能通过create()函数来进行实例化
	 * 创建控制Bluetooth的类，这里需要传递下列3个参数
	 * 		context：用于创建BluetoothHeadset和注册广播接收器
	 * 		callback：这个是HeadsetVoiceController控制的回调接口
	 * 		id：回调时传回的标识
	 */
    private HeadsetVoiceController(Context s_oContext,
                                   HeadsetCallback2 s_oCallback,
                                   int s_nId) {
        context = s_oContext;
    	callback = s_oCallback;
        id = s_nId;
    }
    
    /**
     * 生成BlueTooth listening的实例
     * 1. 检查context和系统版本
     * 2. 加载蓝牙API，检查是否允许蓝牙语音识别以及蓝牙是否开启，如果不满足，返回NULL，代表出错
     * 3. 实例化（connect）listening
     */
    public static HeadsetVoiceController create(Context s_oContext,
                                                HeadsetCallback2 s_oCallback,
                                                int s_nId) {
        // Stays null, which is the failure result, for a null context, a platform below FROYO, a
        // failed API load, disabled voice dialing, a missing or disabled adapter, or a failed
        // connect.
        HeadsetVoiceController s_oHsvc = null;

        if (s_oContext == null) {
			Log2.error("Context is null");
        } else if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < android.os.Build.VERSION_CODES.FROYO) {
           	// SDK version <  2.2
			Log2.info("Component not supported on this device");
        } else {
        	/**
        	 * 这种方式是采用反射机制来的，这个蓝牙headset属于非标准的库函数，因此，如果需要引用，则需要采用反射机制
        	 */
			if(loadBluetoothApi()){
				// When voice dialing cannot be queried this check passes, since
				// isVoiceDialingEnabled then returns true.
				if(isVoiceDialingEnabled(s_oContext)){
					BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
					if(defaultAdapter==null || defaultAdapter.isEnabled()==false){
						Log2.info("Blue-tooth not enabled");
					}
					else
					{
						s_oHsvc = new HeadsetVoiceController(s_oContext, s_oCallback, s_nId);
						// Only a connected controller is added to the active list; a failed one is
						// dropped and null is returned.
						if (s_oHsvc.connect() == false) {
							s_oHsvc = null;
						} else {
							registerController(s_oHsvc);
						}
					}
				}
				else
				{
					Log2.info("Blue-tooth recognizing not enabled");
				}
			}		
        }

        return s_oHsvc;
    }
    
    /**
     * disConnect headset of blue tooth
     */
    public static void release(HeadsetVoiceController s_oHsvc) {
        // Null is ignored. The headset is torn down before the controller leaves the active list.
        if (s_oHsvc != null) {
            s_oHsvc.disconnect();
            unregisterController(s_oHsvc);
        }
    }
    
    /**
     * 将控制器加入活动列表
     */
	private static final int registerController(HeadsetVoiceController controller){
	    synchronized(activeControllers){
	        // Duplicates are skipped, so registering twice leaves one entry; the returned size
	        // counts live controllers.
	        if(controller!=null && !activeControllers.contains(controller)){
            	activeControllers.add(controller);
            }
            return activeControllers.size();
	    }
	}
	
	/**
	 * 从活动列表中移除控制器
	 */
	private static final int unregisterController(HeadsetVoiceController controller){
		synchronized(activeControllers){
			// remove drops the first matching entry, which is the only one because registration
			// skips duplicates.
			if(controller!=null) activeControllers.remove(controller);
			return activeControllers.size();
		}
	}
	
	/**
	 * 判断最后加入的控制器是否已连接
	 */
	public static final boolean isAnyConnected(){
		synchronized(activeControllers){
			int s_nSize=activeControllers.size();
			// Only the most recently registered controller is checked. With A registered before B,
			// A connected and B not, this returns false; an empty list also gives false.
			return s_nSize>0 && ((HeadsetVoiceController)activeControllers.get(s_nSize-1)).connected;
		}
	}
    
    /**
     * Load blue tooth method
     * 通过反射加载BluetoothHeadset相关的类、常量、构造函数和方法
     */
    private static boolean loadBluetoothApi() {
    	// Versions below 0xDC return false and leave all defaults; from 0x12C up nothing is loaded
    	// and the flag is simply set. In between, classes, fields, constructor and methods are
    	// loaded in that order. Any failure returns false but keeps the steps already done, and
    	// the next call starts again from the classes.
    	if(reflectionLoaded==false && SystemUtils.getSdkVersion()>=0x000000DC){
    		if(SystemUtils.getSdkVersion()>=0x0000012C){
    			// 直接采用一个标记来表示即可，并不需要有什么具体的动作
				reflectionLoaded=true;
    		}else{
            	try {
                    /**
                     * 尝试加载"android.bluetooth.BluetoothDevice"等类，失败则输出错误并返回
                     */
					bluetoothDeviceClass = java.lang.Class.forName("android.bluetooth.BluetoothDevice");
					bluetoothHeadsetClass = java.lang.Class.forName("android.bluetooth.BluetoothHeadset");
					serviceListenerClass = java.lang.Class.forName(
									"android.bluetooth.BluetoothHeadset$ServiceListener");
                } catch(java.lang.ClassNotFoundException e) {
                	Log2.error("Load class failed", e);
                   	return reflectionLoaded;
                }
                
                // getDeclaredField throws when a field is absent, so a single missing constant
                // fails the whole load. Values read before that point stay assigned.
                try {
                    /**
                     * 用getDeclaredField(公有和私有属性)来直接获取bluetoothheadSet的常量
                     */
					java.lang.reflect.Field s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("STATE_CONNECTED");
                    if (s_oFld != null) {
						STATE_CONNECTED = s_oFld.getInt(null);
                    }
					s_oFld = bluetoothHeadsetClass.getDeclaredField("STATE_DISCONNECTED");
                    if (s_oFld != null) {
						STATE_DISCONNECTED=s_oFld.getInt(null);   
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("STATE_CONNECTING");
                    if (s_oFld != null) {
						STATE_CONNECTING=s_oFld.getInt(null);
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("STATE_ERROR");
                    if (s_oFld != null) {
						STATE_ERROR=s_oFld.getInt(null);
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("ACTION_AUDIO_STATE_CHANGED");
                    if (s_oFld != null) {
						ACTION_AUDIO_STATE_CHANGED=s_oFld.get(null).toString();
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("AUDIO_STATE_CONNECTED");
                    if (s_oFld != null) {
						AUDIO_STATE_CONNECTED=s_oFld.getInt(null);
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("AUDIO_STATE_DISCONNECTED");
                    if (s_oFld != null) {
						AUDIO_STATE_DISCONNECTED=s_oFld.getInt(null);
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("EXTRA_AUDIO_STATE");
                    if (s_oFld != null) {
						EXTRA_AUDIO_STATE=s_oFld.get(null).toString();
                    }
					// This constant comes from AudioManager rather than BluetoothHeadset.
					s_oFld = 
							AudioManager.class.getDeclaredField("STREAM_BLUETOOTH_SCO");
                    if (s_oFld != null) {
						STREAM_BLUETOOTH_SCO=s_oFld.getInt(null);
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("EXTRA_STATE"); 
                    if (s_oFld != null) {
						EXTRA_STATE=s_oFld.get(null).toString();
                    }
					s_oFld = 
							bluetoothHeadsetClass.getDeclaredField("ACTION_STATE_CHANGED");
                    if (s_oFld != null) {
						ACTION_STATE_CHANGED=s_oFld.get(null).toString();
                    }
                } catch (java.lang.Exception e) {
                	Log2.error("Load field failed", e);
                    return reflectionLoaded;
                }

                try {
					// The constructor takes a Context and an object implementing the reflected
					// ServiceListener interface, which connect supplies as a dynamic proxy.
					headsetConstructor = bluetoothHeadsetClass.
						getConstructor(Context.class, serviceListenerClass);
				} catch (java.lang.Exception e) {
					Log2.error("Load constructor failed", e);
                    return reflectionLoaded;
				}
				try {
					closeMethod = bluetoothHeadsetClass.getDeclaredMethod("close");
					// At exactly 220 getState takes no argument. Above 220 it takes the device
					// returned by getCurrentHeadset, and the getState method below follows the
					// same split.
					if (SystemUtils.getSdkVersion() == 220) {
						getStateMethod = 
								bluetoothHeadsetClass.getDeclaredMethod("getState");
						getCurrentHeadsetMethod =
								bluetoothHeadsetClass.getDeclaredMethod("getCurrentHeadset");
					} else {
						getStateWithDeviceMethod = 
								bluetoothHeadsetClass.
									getDeclaredMethod("getState", bluetoothDeviceClass);
						getCurrentHeadsetMethod =
								bluetoothHeadsetClass.getDeclaredMethod("getCurrentHeadset");
					}
					startVoiceRecognitionMethod = 
							bluetoothHeadsetClass.getDeclaredMethod("startVoiceRecognition");
					stopVoiceRecognitionMethod = 
							bluetoothHeadsetClass.getDeclaredMethod("stopVoiceRecognition");
					onServiceConnectedMethod = 
							serviceListenerClass.getDeclaredMethod("onServiceConnected");
					onServiceDisconnectedMethod =
							serviceListenerClass.getDeclaredMethod("onServiceDisconnected");

					// A missing voice-dialing query also fails the whole load, even though
					// isVoiceDialingEnabled can handle a null method.
					try{
						isVoiceDialingEnabledMethod = bluetoothHeadsetClass.
								getDeclaredMethod("isBluetoothVoiceDialingEnabled", Context.class);
					}catch(Exception e){
						Log2.warn("Load m_oMet_IsBtVoiceDialingEnable failed", e);
						return reflectionLoaded;
					}
				} catch (java.lang.Exception e) {
					Log2.warn("Load method failed", e);
					return reflectionLoaded;
				}

				reflectionLoaded = true;
    		}			
		}
        return reflectionLoaded;
    }
    
    /**
     * 获得streamtype
     */
    public static int getScoStreamType(){
		// Loading first lets the reflected AudioManager value replace the default. If loading
		// fails, the default or a value set earlier is returned.
		loadBluetoothApi();// load bluetooth API
        return STREAM_BLUETOOTH_SCO;
    }

	/**
	 * Static call on the reflected method. It returns false only when that call yields false, and
	 * true when the API is not loaded, the method is absent, or the call throws or returns null.
	 */
	private static boolean isVoiceDialingEnabled(Context context){
		if (loadBluetoothApi()) {
			Boolean result=null;
			try{
				if (isVoiceDialingEnabledMethod != null) {
					result = (Boolean) isVoiceDialingEnabledMethod.invoke(null,context);
				}
			} catch (java.lang.Exception e) {
			}
			if (result != null) {	
				return result.booleanValue();
            }
		}
		return true;
	}

    /**
     * 连接Bluetooth Headset
     * 根据系统版本选择BluetoothHeadsetController或通过反射创建BluetoothHeadset
     */
    private boolean connect() {
    	// This must run after loadBluetoothApi, because the reflection branch uses the cached
    	// constructor and the possibly updated ACTION_AUDIO_STATE_CHANGED.
    	if(SystemUtils.getSdkVersion()>=0x0000012C){
    		manager=new BluetoothHeadsetController();
    		if(!manager.init(this)){
    			manager=null;
    			return false;
    		}
    	}else{
    		/**
    		 * bluetooth call back程序 
    		 */
			try {
				InvocationHandler s_oHdl = new ServiceListenerProxy(this);
				/**
				 * 通过Proxy在运行时动态创建一个实现BluetoothHeadset$ServiceListener接口的对象，
				 * 方法调用会分发给s_oHdl，再把这个对象传给BluetoothHeadset的构造函数
				 */
				Object s_oDlg = java.lang.reflect.Proxy.newProxyInstance(
					serviceListenerClass.getClassLoader(),
						new Class[] { serviceListenerClass }, s_oHdl);
				headset = headsetConstructor.newInstance(context, s_oDlg);// create an object instance of bluetooth object

			} catch (java.lang.Exception e) {
				Log2.error("Create BluetoothHeadset failed", e);
				// At this point audioReceiver is still null, so disconnect only attempts stop and
				// close, and closeHeadset just logs when headset is null.
				disconnect();
				return false;
			}
			/**
			 * 注册广播接收器来处理audio状态变化
			 */
			audioReceiver = new AudioStateReceiver(this);
			// The receiver is registered only after the headset object exists, so a failed
			// construction leaves nothing to unregister.
			IntentFilter s_oFlt = new IntentFilter();
			s_oFlt.addAction(ACTION_AUDIO_STATE_CHANGED);
			context.registerReceiver(audioReceiver, s_oFlt);
    	}

        return true;
    }

    /**
     * 断开Bluetooth连接
     * 1.停止监听
     * 2.释放连接
     */
    private void disconnect() {
    	// Each branch undoes its own connect path. On the reflection path, recognition is stopped
    	// before close because stopVoiceRecognition needs headset to be set, and headset is
    	// cleared last.
    	if(SystemUtils.getSdkVersion()>=0x0000012C){
			if(manager!=null){
				manager.stopVoiceRecognition();
				manager.release();
				manager=null;
			}
    	}else{
			stopVoiceRecognition();
			closeHeadset();
			if(audioReceiver != null) context.unregisterReceiver(audioReceiver);
			headset = null;
    	}	
    }

    /**
     * Close headset
     * synchronized保证同一时间只有一个线程执行这个函数
     */
    private synchronized void closeHeadset() {
        if (headset == null) {
			Log2.error("BluetoothHeadset is null");
        } else {
            try {
				Log2.debug("BluetoothHeadset.close()");
                closeMethod.invoke(headset);
            } catch (java.lang.Exception e) {
				Log2.error("Launch BluetoothHeadset.close() failed", e);
            }
        }
    }

    /**
     * Returns the headset's connection state, or STATE_ERROR when headset is null or the reflected
     * call fails, and updates currentHeadsetName as a side effect. ServiceListenerProxy calls it
     * to decide whether the controller is connected.
     */
    public final int getState() {
		int nState = STATE_ERROR;

        if (headset == null) {
			Log2.error("BluetoothHeadset is null");
        } else {
            Integer nRes = null;
            try {
                Object s_Headset = null;
                Object s_CurrentHeadset = null;
				Log2.debug("BluetoothHeadset.getState()");
				if (SystemUtils.getSdkVersion() == 220) {
                	nRes = (Integer)getStateMethod.invoke(headset);
                	s_Headset = getCurrentHeadsetMethod.invoke(headset);
                	currentHeadsetName = DeviceNameHelper.getDeviceName(s_Headset);
            	} else {
            		s_CurrentHeadset = getCurrentHeadsetMethod.invoke(headset);
            		nRes = (java.lang.Integer)getStateWithDeviceMethod.invoke(headset, s_CurrentHeadset);
            		currentHeadsetName = DeviceNameHelper.getDeviceName(s_CurrentHeadset);
                }

				Log2.debug("BluetoothHeadset.getCurrentHeadset().getName() = " + currentHeadsetName);
            } catch (java.lang.Exception e) {
				Log2.error("Launch BluetoothHeadset.getState() failed", e);
            }

            // A null or failed result keeps STATE_ERROR.
            nState = (nRes != null) ? nRes.intValue() : nState;
        }

        return nState;
    }
    
    /**
     * 开始蓝牙语音识别
     */
    public final boolean startVoiceRecognition() {
        boolean s_bDoIt = false;
    	// On the delegating path the result comes from BluetoothHeadsetController, or is false
    	// when there is no manager.
    	if(SystemUtils.getSdkVersion()>=0x0000012C){
    		if(manager!=null) s_bDoIt = manager.startVoiceRecognition();
    	}else if (headset == null) {
			Log2.error("BluetoothHeadset is null");
        } else {
            Boolean bRes = null;
            try {
				Log2.debug("Launch BluetoothHeadset.startVoiceRecognition()");
                bRes = (Boolean)startVoiceRecognitionMethod.invoke(headset);
            } catch (java.lang.Exception e) {
				Log2.error("Launch BluetoothHeadset.startVoiceRecognition() failed", e);
            }

            // A failed or null invocation leaves the result false; only a false return from the
            // headset is logged as a failure.
            if (bRes != null) {
                s_bDoIt = bRes.booleanValue();

                if (s_bDoIt == false) {
				Log2.error("startVoiceRecognition() failed");
                }
            }
        }

        return s_bDoIt;
    }

    private boolean stopVoiceRecognition() {
        boolean s_bDoIt = false;
    	if(SystemUtils.getSdkVersion()>=0x0000012C){
    		if(manager!=null) s_bDoIt = manager.stopVoiceRecognition();
    	}else if (headset == null) {
			Log2.error("BluetoothHeadset is null");
        } else {
            Boolean bRes = null;
            try {
				Log2.debug("Launch BluetoothHeadset.stopVoiceRecognition()");
                bRes = (Boolean)stopVoiceRecognitionMethod.invoke(headset);
            } catch (java.lang.Exception e) {
				Log2.error("Launch BluetoothHeadset.stopVoiceRecognition() failed", e);
            }

            // Even when the headset call succeeds, false is returned unless connected is true; the
            // call itself is made either way.
            if (connected != false && bRes != null) {
                s_bDoIt = bRes.booleanValue();

                if (s_bDoIt == false) {
					Log2.error("stopVoiceRecognition() failed");
                }
            }
        }

        return s_bDoIt;
    }
}

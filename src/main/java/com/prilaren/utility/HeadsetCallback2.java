package com.prilaren.utility;

/**
 * blue tooth headset控制器反馈机制接口
 */
public interface HeadsetCallback2
{
	/**
	 * 连接好blue tooth之后会调用的函数，函数的参数就是HeadsetVoiceController这个控制器
	 */
    public void onConnected(HeadsetVoiceController s_oHsvc);

    /**
     * Receives only the id given to HeadsetVoiceController.create, not the controller.
     */
    public void onDisconnected(int s_nId);

    /**
     * The headset micro connected.
     */
    public void onAudioConnected(int s_nId);

    /**
     * The headset micro disconnected.
     */
    public void onAudioDisconnected(int s_nId);
}

/*
 * Forwards headset events to a BaseFragment. onConnected marks the headset connected and starts
 * voice recognition if a request is waiting. While waitingBt is set, each other callback clears
 * it, drops pending messages with the given code and sends that code once more. arg1 is 1, after a
 * 300 ms delay, when audio connected, and 0 otherwise.
 */
package com.prilaren.cvsd.setting;

import com.prilaren.utility.HeadsetCallback2;
import com.prilaren.utility.HeadsetVoiceController;
import com.prilaren.utility.Log2;

final class FragmentBtCallback implements HeadsetCallback2 {
	final BaseFragment owner;
	
	FragmentBtCallback(BaseFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onConnected(final HeadsetVoiceController task) {
		Log2.debug("m_bWaitBTCallback = " + owner.waitingBt);
		// True while the headset is connected; releaseHeadsetTask waits for it to turn false.
		owner.headsetConnected = true;
		if (owner.waitingBt) {
			task.startVoiceRecognition();
		}
	}
	
	@Override
	public final void onDisconnected(final int what) {
		Log2.debug("m_bWaitBTCallback = " + owner.waitingBt);
		owner.headsetConnected = false;
		if (owner.waitingBt) {
			owner.waitingBt = false;
			// Drops the pending timeout message for this code, so only this result reaches the
			// handler.
			owner.handler.removeMessages(what);
			owner.handler.sendMessage(owner.handler.obtainMessage(what, 0, 0));
		}
	}
	
	@Override
	public final void onAudioConnected(int what) {
		Log2.debug("m_bWaitBTCallback = " + owner.waitingBt);
		if (owner.waitingBt) {
			owner.waitingBt = false;
			owner.handler.removeMessages(what);
			// arg1 1 marks that headset audio is up.
			owner.handler.sendMessageDelayed(owner.handler.obtainMessage(what, 1, 0),300);
		}
	}
	
	@Override
	public final void onAudioDisconnected(int what) {
		Log2.debug("m_bWaitBTCallback = " + owner.waitingBt);
		if (owner.waitingBt) {
			owner.waitingBt = false;
			owner.handler.removeMessages(what);
			owner.handler.sendMessage(owner.handler.obtainMessage(what, 0, 0));
		}
	}
	
}

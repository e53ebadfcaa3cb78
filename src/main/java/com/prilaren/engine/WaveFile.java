/*
 * Native bindings that create a wave file, append 16-bit sample buffers to it, and close it, all
 * by integer handle.
 */
package com.prilaren.engine;

public class WaveFile {
	
	static{
		System.loadLibrary("VsrSD");
	}
	
	public static native int Create(String pathname, int numChannels, int bits, int sampleRate);
	public static native int Write(int handle, short[] buffer);
	public static native void Close(int handle);
}

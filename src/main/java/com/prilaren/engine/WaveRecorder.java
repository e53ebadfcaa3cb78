/*
 * Wraps a WaveFile handle for mono 16-bit recording: open must come before write, and close, which
 * finalize also runs, resets the handle to zero.
 */
package com.prilaren.engine;

public final class WaveRecorder 
{

	protected int handle = 0;
	
	public final int open(String pathname, int sampleRate){
		handle = WaveFile.Create(pathname, 1, 16, sampleRate);
		return handle;
	}
	
	
	public final void close(){
		WaveFile.Close(handle);
		handle = 0;
	}
	
	@Override
	protected final void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	public final int write(short[] buffer){
		return WaveFile.Write(handle, buffer);
	}
}

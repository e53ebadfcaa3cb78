/*
 * Exposes a native speech engine as static methods bound to the VsrSD library, grouped into setup
 * and release, model handling, wave retrieval, recognition and training. No state is kept in Java,
 * so the engine handle obtained from Init is what ties the other calls together.
 */
package com.prilaren.engine;

import android.content.Context;

public class VsrSD {

	static{
		// Loads the library when the class is initialized, before any native method here can run.
		System.loadLibrary("VsrSD");
	}

	//base (VsrSD)
	public static native int GetMaxModelNum();
	public static native int GetProperty(int engineHandle, int parameterID);
	/**
	 * Every other call takes the handle as a plain int, and only here is it an int array, the slot
	 * through which the caller gets it.
	 */
	public static native int Init(Context sysContext, int[] engineHandle, String password);
	public static native int Release(int engineHandle);

	//model (VsrSD)
	public static native int AddModelFromFile(int engineHandle, int[] dstVoiceTagID);
	public static native int ChangeVoiceTagID(int engineHandle, int[] srcVoiceTagID, int[] dstVoiceTagID);
	public static native int DelModel(int engineHandle, int[] removeVoiceID);

	//get wave (VsrSD)
	public static native int GetWaveFrameSize();
	public static native int GetWaveInit(int engineHandle, int[] voiceTagID);
	public static native int GetWaveNextFrame(int engineHandle, short[] wavebuffer);
	public static native int GetWaveRelease(int engineHandle);

	//recognition (VsrSD)
	public static native int RecognitionAddSample(int engineHandle, short[] waveBuffer, int[] recognizedVoiceTagID);
	public static native int RecognitionInit(int engineHandle, int isTestMode);
	public static native int RecognitionRelease(int engineHandle);

	//train (VsrSD)
	public static native int TrainAddSample(int engineHandle, short[] waveBuffer);
	public static native int TrainInit(int engineHandle, int isTestMode, int[] voiceTagID);
	public static native int TrainRelease(int engineHandle);

	public static native int GetTrainedTags(int engineHandle, int[] buffer);
	public static native int GetTrainedTagsCount(int engineHandle);
	public static native int IsTagTrained(int engineHandle, int[] voiceTagID);
	
}

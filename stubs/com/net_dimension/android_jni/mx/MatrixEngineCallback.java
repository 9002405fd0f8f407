/*
 * Stand-in for the callback interface of the commercial native 3D engine, which can't be had
 * here: each callback that MxEngActivity implements. See README, "Stand-ins".
 */
package com.net_dimension.android_jni.mx;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface MatrixEngineCallback<T> {
	void contentsFinished(T p, int err);

	int embeddedGetByteString(T p, int command, byte[] value);
	boolean embeddedGetFloat(T p, int command, float[] value);
	int embeddedSetFloatArray(T p, int command, float[] values);
	int embeddedGetFloatArray(T p, int command, float[] values);
	int embeddedGetIntArray(T p, int command, int[] values);
	boolean embeddedGetState(T p, int command, int[] value);
	boolean embeddedSetFloat(T p, int command, float value);
	int embeddedSetIntArray(T p, int command, int[] value);
	boolean embeddedSetState(T p, int command, int value);
	boolean embeddedSetString(T p, int command, byte[] byteStr);
	boolean embeddedGetString(T p, int command, byte[][] byteStr);
	int embeddedSetStringArray(T p, int command, byte[][] byteStr);
	int embeddedGetStringArray(T p, int command, byte[][] stringArray);

	void onEnterDrawFrame(T p, GL10 gl);
	void onExitDrawFrame(T p, GL10 gl);
	void onSurfaceChanged(T p, GL10 gl, int width, int height);
	void onSurfaceCreated(T p, GL10 gl, EGLConfig config);
}

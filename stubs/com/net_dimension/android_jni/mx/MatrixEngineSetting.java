/*
 * Stand-in for the settings class of the commercial native 3D engine, which can't be had here:
 * the fields that MxEngActivity sets. See README, "Stand-ins".
 */
package com.net_dimension.android_jni.mx;

public class MatrixEngineSetting {
	public String filename;
	public MatrixEngineCallback<MatrixEngineView> callback;
	public int scalingMode;
	public int maxMultiTouch;
	public int textMode;
	public int textureRestoreMode;
}

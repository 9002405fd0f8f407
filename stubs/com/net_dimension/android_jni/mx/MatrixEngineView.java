/*
 * Stand-in for the view of the commercial native 3D engine, which can't be had here. It loads
 * no content and draws nothing: on resume it reports its surface, then calls the frame callbacks
 * on the main looper 15 times a second until paused. See README, "Stand-ins".
 */
package com.net_dimension.android_jni.mx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineView extends FrameLayout {

	private static final int FRAME_INTERVAL_MS = 1000 / 15;

	private final MatrixEngineSetting mSetting;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<Long, Integer> mTextureIds = new HashMap<Long, Integer>();
	private boolean mRunning = false;
	private boolean mDebug = false;
	private int mKeyCode = -1;

	/** A GL that does nothing: every call returns 0, which for glGetError is GL_NO_ERROR. */
	private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (type == int.class) return 0;
				if (type == boolean.class) return false;
				if (type == String.class) return "GL10 stand-in";
				return null;
			});

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) return;
			mSetting.callback.onEnterDrawFrame(MatrixEngineView.this, mGL);
			mSetting.callback.onExitDrawFrame(MatrixEngineView.this, mGL);
			mHandler.postDelayed(this, FRAME_INTERVAL_MS);
		}
	};

	public MatrixEngineView(Context context, MatrixEngineSetting setting) {
		super(context);
		mSetting = setting;
	}

	/** Like the engine's drawing surface, it takes all the room it is given. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void onResume() {
		if (mRunning) return;
		mRunning = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mRunning) return;
				mSetting.callback.onSurfaceCreated(MatrixEngineView.this, mGL, null);
				mSetting.callback.onSurfaceChanged(MatrixEngineView.this, mGL, getWidth(), getHeight());
				mFrame.run();
			}
		});
	}

	public void onPause() {
		mRunning = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	public GL10 getCurrentGL() {
		return mGL;
	}

	/** One non-zero texture name per cast (type and number), the same each time. */
	public int getTextureId(int type, int num) {
		long key = ((long) type << 32) | (num & 0xFFFFFFFFL);
		Integer id = mTextureIds.get(key);
		if (id == null) {
			id = mTextureIds.size() + 1;
			mTextureIds.put(key, id);
		}
		return id;
	}

	public void eventKeyDown(int keyCode, int meta) {
		mKeyCode = keyCode;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	/** The key code the last eventKeyDown got, -1 before any. */
	public int getEventKeyCode() {
		return mKeyCode;
	}

	public boolean isRunning() {
		return mRunning;
	}
}

/*
 * Forwards each GLSurfaceView renderer callback to native code. Surface creation sets up the
 * native side, sound and resource loading, waits until the surface view knows the device size,
 * then passes the display size on. Each frame renders, updates sound and sleeps out the rest of a
 * fixed frame budget. The constructor's context is kept in a static field, which other classes use
 * to start activities.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	public static Context mContext=null;
	/**
	 * Integer division gives 55 ms, so the real cap is about 18.2 frames per second rather than
	 * exactly FPS.
	 */
	public static final int FRAME_TIME = 1000 / 18;		// 55  ms
	public static final int FPS = 18;
	public static final boolean LIMIT_FPS = true;
	public static final boolean DEBUG = false;
	
	public GameRenderer(Context c) {
		mContext = c;

	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) { 
		nativeGetJNIEnv();	
		GLMediaPlayer.init();
		GLResLoader.init();
		HeroOfSparta.nativeInit(0);

        // wait until the surface view knows the device size
        while (GameGLSurfaceView.mDevice_W == -1 || GameGLSurfaceView.mDevice_H == -1) {
        
    		try {
                Thread.sleep(50);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
        }

		// Reached only once GameGLSurfaceView has moved both device dimensions off -1; the 50 ms
		// poll above has no timeout.
		Display display  = HeroOfSparta.m_sInstance.getWindowManager().getDefaultDisplay(); 
		
		int width = display.getWidth();
		int height = display.getHeight();
		
		nativeInit(1, width, height);
    
	}
	

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {	
		long frameStartTime = System.currentTimeMillis();
		nativeRender();
		GLMediaPlayer.updateSound();
		if (LIMIT_FPS)
		{
				// Example: a frame whose render and sound update take 20 ms leaves 55 - 20 = 35 ms
				// of sleep, while a frame taking 55 ms or more sleeps not at all.
				long timeLeft = FRAME_TIME - (System.currentTimeMillis() - frameStartTime);
				if (timeLeft > 0)
				{
					try {
						Thread.sleep(timeLeft);
					} catch (Exception e) {};
				}
		}
	}

	private native void nativeGetJNIEnv();

	private static native void nativeInit(int flag, int width, int height);

	private static native void nativeResize(int width, int height);

	private static native void nativeRender(); 
	
	private static native void nativeDone(); 
}

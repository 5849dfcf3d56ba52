/*
 * OpenGL view that runs GameRenderer. On each window focus change it stops all sounds and tells
 * native code to resume or pause. It records its size in static fields that stay -1 until the
 * first size change.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GameGLSurfaceView extends GLSurfaceView {
	GameRenderer mRenderer;
	
	public static int mDevice_W = -1;
	public static int mDevice_H = -1;

	public GameGLSurfaceView(Context context) {
		super(context);
		mRenderer = new GameRenderer(context);
		setRenderer(mRenderer);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		if (hasFocus) {
			GLMediaPlayer.stopAllSounds();
			nativeResume();
		} else {
			GLMediaPlayer.stopAllSounds();
			nativePause();
		}
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
		mDevice_W =  w;
		mDevice_H = h;
	}	
	private native void nativeResume();
	private native void nativePause();
}

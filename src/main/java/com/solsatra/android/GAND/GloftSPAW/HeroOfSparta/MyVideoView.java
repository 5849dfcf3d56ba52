package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the movie named by the extra "video_name" from the installer's data folder, full screen,
 * and finishes when it ends.
 */
public class MyVideoView extends Activity {
	VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		mVideoView.setVideoPath(GameInstaller.DATA_PATH + getIntent().getStringExtra("video_name"));
		mVideoView.start();
	}
}

package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (mvn -Pstart test): launches the app as Android would, from the manifest's launcher
 * activity, under Robolectric at 800x480 landscape, on a phone with a Wi-Fi network and mounted
 * storage with free space, its data folder (GameInstaller.DATA_PATH) being target/start-data.
 * Each time the installer's state changes it prints the state and the title and saves what the
 * screen shows under target/start/. It ends when a screen waits for a tap or the game has started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final List<Integer> WAITS_FOR_TAP = Arrays.asList(GameInstaller.STATE_NO_WIFI, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION,
			GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, GameInstaller.STATE_ERROR, GameInstaller.STATE_EXIT_QUESTION,
			GameInstaller.STATE_SOLVE_ERROR, GameInstaller.STATE_NO_DATA_CONNECTION_FOUND, GameInstaller.STATE_CONFIRM_3G,
			GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI, GameInstaller.STATE_WATTING_FOR_WIFI,
			GameInstaller.STATE_ERROR_WIFI_SECURITY, GameInstaller.STATE_AIRPLANE_MODE_ENABLE);

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File shots = new File("target/start");
		shots.mkdirs();
		GameInstaller.DATA_PATH = new File("target/start-data").getAbsolutePath() + "/";
		Phone.network(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.freeBlocks(1 << 20);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Launching " + launch.getComponent().getClassName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		int shown = -2;
		for (int n = 0; ; ) {
			Phone.idle(20);
			int state = GameInstaller.mState;
			if (state != shown) {
				shown = state;
				Phone.idle(80);
				Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
				GameInstaller.mView.draw(new Canvas(bitmap));
				File png = new File(shots, String.format("%02d-state-%d.png", n++, state));
				try (FileOutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("state " + state + ": " + GameInstaller.mTitleString + " -> " + png);
			}
			Intent started = shadowOf(activity).peekNextStartedActivity();
			if (started != null) {
				System.out.println("started " + started.getComponent().getClassName());
				return;
			}
			if (WAITS_FOR_TAP.contains(state)) {
				System.out.println("waiting for a tap");
				return;
			}
		}
	}
}

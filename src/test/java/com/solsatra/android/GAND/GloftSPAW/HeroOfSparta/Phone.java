package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import server.DownloadServer;

/** The phone that tests run the app on: network, storage, data folder, download server, engine log. */
public class Phone {
	public static File data, served;
	public static DownloadServer server;

	public static void setUp(TemporaryFolder tmp) throws Exception {
		data = tmp.newFolder("data");
		served = tmp.newFolder("served");
		GameInstaller.DATA_PATH = data + "/";
		if (server != null)
			server.stop();
		server = new DownloadServer(served, 0);
		server.useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeBlocks(1 << 20);
		network(ConnectivityManager.TYPE_WIFI);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Free 4 KB blocks on the external storage. */
	public static void freeBlocks(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, blocks, blocks);
	}

	/** The active network, none when type is -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The file that the download server serves for the URL SERVER_URL + name. */
	public static File servedFile(String name) throws Exception {
		File f = new File(served, new URL(GameInstaller.SERVER_URL + name).getPath());
		f.getParentFile().mkdirs();
		return f;
	}

	/** Everything the engine stand-in received so far, a line a call. */
	public static String engineLog() throws Exception {
		File log = new File(System.getenv("ENGINE_LOG"));
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	public static void idle(int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}
}

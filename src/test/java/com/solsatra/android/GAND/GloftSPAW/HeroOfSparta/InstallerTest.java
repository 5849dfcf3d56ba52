/*
 * Drives the installer activity through Robolectric against a local HTTP server and a faked phone,
 * tapping its screens and checking its states, titles, files and started activities. GameInstaller
 * keeps its state in statics (mState, mTitleString, the download counters), which the tests read
 * directly and must reset between runs. Each test prepares the data folder and network, starts the
 * activity, then alternates waitFor on a state with tap on a button centre. The installer's own
 * thread moves the states, so every check first waits for the state and idles the main looper.
 * Helpers at the end call the sizing, text and language methods directly.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import static com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.GameInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The 800x480 landscape screen is what the button centres below are measured on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InstallerTest {
	// Button centres: two-button screens, the no-Wi-Fi screen's three, the waiting screen's one
	static final int[] YES = { 275, 405 }, NO = { 545, 405 };
	/**
	 * WAIT_CANCEL shares its centre with G3, since the waiting screen's single button sits in the
	 * middle.
	 */
	static final int[] WIFI = { 205, 405 }, G3 = { 405, 405 }, CANCEL = { 605, 405 }, WAIT_CANCEL = { 405, 405 };

	/**
	 * Gives each test fresh data and served folders, which Phone.setUp takes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<GameInstaller> controller;
	GameInstaller installer;
	Application app;

	@Before
	public void setUp() throws Exception {
		// Must run before the activity is built, as it sets DATA_PATH, the proxy, free storage and
		// a Wi-Fi network.
		Phone.setUp(tmp);
		app = Phone.app();
		controller = Robolectric.buildActivity(GameInstaller.class);
		installer = controller.get();
		// Statics outlive each activity, so the touch and the language are reset; LANG_EN lets
		// tests compare English strings.
		cleanTouch();
		mCurrentLang = LANG_EN;
	}

	@After
	public void tearDown() throws Exception {
		// The state is set to STATE_FINALIZE with launchGame off and 200 ms allowed to pass before
		// the activity is torn down; wifiStep and netLookupRetry are statics cleared for the next
		// test.
		mState = STATE_FINALIZE;
		launchGame = false;
		Phone.idle(200);
		controller.pause().stop().destroy();
		wifiStep = 0;
		netLookupRetry = 0;
	}

	/** Creates every listed file at its size (holding zeros), but the missing ones. */
	void present(int... missing) throws Exception {
		// Every file is first made at its exact size, which also resizes a file already there, and
		// only then are the missing ones deleted.
		for (int i = 0; i < installer.mResourcesFiles.length; i++) {
			try (RandomAccessFile f = new RandomAccessFile(Phone.data + "/" + installer.mResourcesFiles[i], "rw")) {
				f.setLength(installer.mResourcesFilesSize[i]);
			}
		}
		for (int i : missing)
			new File(Phone.data, installer.mResourcesFiles[i]).delete();
	}

	/** Starts the installer with those files missing, up to the download question. */
	void askToDownload(int... missing) throws Exception {
		present(missing);
		controller.setup();
		waitFor(STATE_DOWNLOAD_FILES_QUESTION);
	}

	/**
	 * Each byte is file*7 + i%251 + 1, so file 2 starts 15, 16, 17; files differ from each other
	 * and from the zero-filled files present makes.
	 */
	byte[] content(int file) {
		byte[] b = new byte[installer.mResourcesFilesSize[file]];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (file * 7 + i % 251 + 1);
		return b;
	}

	/** Serves a master file holding the listed files 0 to last, zlib-compressed in list order. */
	void serveMaster(int last) throws Exception {
		// One zlib stream with the files back to back, so the installer must split it by the
		// listed sizes; files it doesn't need are still in it.
		try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(Phone.servedFile(SERVER_RESOURCE)))) {
			for (int i = 0; i <= last; i++)
				out.write(content(i));
		}
	}

	byte[] read(int file) throws Exception {
		return Files.readAllBytes(new File(Phone.data, installer.mResourcesFiles[file]).toPath());
	}

	String text(int id) {
		return app.getString(id);
	}

	void waitFor(int state) throws Exception {
		// At most 3000 rounds of at least 10 ms, so a state gets over 30 seconds before the
		// assertion fails.
		for (int i = 0; i < 3000 && mState != state; i++)
			Phone.idle(10);
		assertEquals(state, mState);
		Phone.idle(GameInstaller.FRAME_TIME); // the installer's thread sets mState before the rest of its pass
	}

	void tap(int[] at) throws Exception {
		Phone.idle(50);
		synchronized (installer) { // between two of the installer's passes, which clean the touch after reading it
			// A down then an up at the same point forms one tap.
			installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
			installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
		}
	}

	Intent started() throws Exception {
		// Gives the installer time to start an activity; the peek is null if it started none.
		Phone.idle(300);
		return shadowOf(installer).peekNextStartedActivity();
	}

	void assertQuitsWithoutGame() throws Exception {
		waitFor(STATE_FINALIZE);
		assertNull(started());
		assertTrue(installer.isFinishing());
	}

	void assertStartsGame() throws Exception {
		Intent game = started();
		assertEquals(GAME_ACTIVITY, game.getComponent().getClassName());
	}

	@Test
	public void startsTheGameAtOnceWhenEveryFileIsPresent() throws Exception {
		// No file missing, so the installer goes straight to its final state, starts the game and
		// creates .nomedia in the data folder.
		present();
		controller.setup();
		waitFor(STATE_FINALIZE);
		assertStartsGame();
		assertTrue(new File(Phone.data, ".nomedia").exists());
	}

	@Test
	public void downloadQuestionNoAsksToQuit() throws Exception {
		askToDownload(0);
		assertEquals(text(R.string.DOWNLOAD_FILES), mTitleString);
		// NO on the download question asks to quit; NO there returns to the question, and YES
		// there quits.
		tap(NO);
		waitFor(STATE_EXIT_QUESTION);
		assertEquals(text(R.string.CLOSE_APPLICATION), mTitleString);
		tap(NO);
		waitFor(STATE_DOWNLOAD_FILES_QUESTION);
		tap(NO);
		waitFor(STATE_EXIT_QUESTION);
		tap(YES);
		assertQuitsWithoutGame();
	}

	@Test
	public void downloadsOnlyMissingOrWrongSizedFilesThenStartsTheGame() throws Exception {
		// Files 0 and 2 are missing and file 4 is 10 bytes long, while 1 and 3 keep their zero
		// bytes at the right size and must not be replaced.
		present(0, 2);
		Files.write(new File(Phone.data, installer.mResourcesFiles[4]).toPath(), new byte[10]);
		serveMaster(4);
		controller.setup();
		waitFor(STATE_DOWNLOAD_FILES_QUESTION);
		tap(YES);
		waitFor(STATE_DOWNLOAD_FILES);
		// The title gives the size in whole kilobytes: 17202 bytes / 1024 is 16 after truncation.
		assertTrue(mTitleString, mTitleString.contains("16KB") && mTitleString.contains(text(R.string.WIFI)));
		waitFor(STATE_DOWNLOAD_FILES_SUCCESFUL);
		for (int i : new int[] { 0, 2, 4 })
			assertArrayEquals(content(i), read(i));
		assertArrayEquals(new byte[installer.mResourcesFilesSize[1]], read(1));
		assertArrayEquals(new byte[installer.mResourcesFilesSize[3]], read(3));
		assertEquals(4517 + 7208 + 5477, m_iTotalDownload);
		assertEquals(m_iTotalDownload, m_iDownloaded);
		// A finished download waits for another YES before the game starts.
		assertNull(started());
		tap(YES);
		assertStartsGame();
	}

	@Test
	public void withoutWifiDownloadsOverMobileAfterShowingTheSize() throws Exception {
		// Only a mobile network, so after YES the installer offers Wi-Fi, mobile data or cancel.
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		serveMaster(0);
		askToDownload(0);
		tap(YES);
		waitFor(STATE_NO_WIFI);
		assertEquals(text(R.string.DOWNLOAD_NO_WIFI), mTitleString);
		tap(G3);
		waitFor(STATE_CONFIRM_3G);
		// With only file 0 needed, "%" becomes 4KB.
		assertEquals(text(R.string.DOWNLOAD_CONFIRM_3G).replace("%", "4KB"), mTitleString);
		tap(YES);
		waitFor(STATE_DOWNLOAD_FILES);
		assertTrue(mTitleString, mTitleString.contains(text(R.string.CARRIER_NETWORK)));
		// Downloading over mobile leaves Wi-Fi off.
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		waitFor(STATE_DOWNLOAD_FILES_SUCCESFUL);
		assertArrayEquals(content(0), read(0));
	}

	@Test
	public void withoutMobileDataShowsTheNoDataScreen() throws Exception {
		// No network at all, so accepting mobile data leads to the no-data screen, whose NO quits.
		Phone.network(-1);
		askToDownload(0);
		tap(YES);
		waitFor(STATE_NO_WIFI);
		tap(G3);
		waitFor(STATE_CONFIRM_3G);
		tap(YES);
		waitFor(STATE_NO_DATA_CONNECTION_FOUND);
		assertEquals(text(R.string.DOWNLOAD_NO_DATA_NET), mTitleString);
		tap(NO);
		assertQuitsWithoutGame();
	}

	/** Wi-Fi off and no network: looking for Wi-Fi fails, then the app waits for it in the background. */
	void lookForWifiInVain() throws Exception {
		// Wi-Fi is off here; the installer must turn it on and hold its lock, checked below.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Phone.network(-1);
		askToDownload(0);
		tap(YES);
		waitFor(STATE_NO_WIFI);
		tap(WIFI);
		waitFor(STATE_FIND_WIFI);
		assertEquals(text(R.string.DOWNLOAD_WAIT_WIFI), mTitleString);
		waitFor(STATE_CONFIRM_WATTING_FOR_WIFI);
		assertEquals(text(R.string.NO_WIFI_DETECTED), mTitleString);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(mWifiLock.isHeld());
		tap(YES);
		waitFor(STATE_WATTING_FOR_WIFI);
		assertEquals(text(R.string.SEARCHING_WIFI), mTitleString);
		Phone.idle(200);
		// While waiting, the task goes to the back and a receiver for network-state changes is
		// registered.
		assertTrue(shadowOf(installer).isTaskMovedToBack());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
	}

	@Test
	public void waitingForWifiDownloadsWhenTheBroadcastBringsIt() throws Exception {
		lookForWifiInVain();
		serveMaster(0);
		long start = System.currentTimeMillis();
		// Sent while there is still no network, so the lookup must not hold the main thread; the
		// timing check below asserts this.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		Phone.idle(10);
		assertTrue("the lookup keeps to its own thread", System.currentTimeMillis() - start < 1000);
		// Only now does Wi-Fi connect; the download then finishes and the receiver is removed.
		Phone.network(ConnectivityManager.TYPE_WIFI);
		waitFor(STATE_DOWNLOAD_FILES_SUCCESFUL);
		assertArrayEquals(content(0), read(0));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
	}

	@Test
	public void cancelWhileWaitingForWifiGoesBackThenCancelQuits() throws Exception {
		lookForWifiInVain();
		// Cancel on the waiting screen returns to the no-Wi-Fi choice, where CANCEL quits.
		tap(WAIT_CANCEL);
		waitFor(STATE_NO_WIFI);
		assertEquals(text(R.string.DOWNLOAD_NO_WIFI), mTitleString);
		tap(CANCEL);
		assertQuitsWithoutGame();
	}

	@Test
	public void destroyedWhileRunningItsThreadEndsAndARecreatedInstallerStartsAgain() throws Exception {
		Throwable[] crash = { null };
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Records any exception escaping a thread, such as the installer's thread after the
		// activity is gone; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			askToDownload(0);
			controller.pause().stop().destroy();
			Phone.idle(200);
			assertNull(crash[0]);
			assertNull(started());
			// The static state survives the old activity, so it is cleared to make the next
			// waitFor prove the new installer got there itself.
			mState = -1;
			controller = Robolectric.buildActivity(GameInstaller.class);
			installer = controller.get();
			controller.setup();
			waitFor(STATE_DOWNLOAD_FILES_QUESTION);
			tap(NO);
			waitFor(STATE_EXIT_QUESTION);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void downloadErrorRetriesAndCancels() throws Exception {
		// Nothing is served, so the request gets a 404 and the installer reaches STATE_ERROR; YES
		// retries through STATE_DOWNLOAD_FILES to the error again.
		askToDownload(0);
		tap(YES);
		waitFor(STATE_ERROR);
		assertEquals(text(R.string.DOWNLOADING_ERROR_RETRY), mTitleString);
		tap(YES);
		waitFor(STATE_DOWNLOAD_FILES);
		waitFor(STATE_ERROR);
		tap(NO);
		assertQuitsWithoutGame();
	}

	@Test
	public void tooLittleStorageShowsTheMegabytesNeededAndGoesOnOnceThereIsSpace() throws Exception {
		present(0, 2);
		// No free blocks, so the installer stops at STATE_SOLVE_ERROR with "$" replaced by 1 in
		// its message.
		Phone.freeBlocks(0);
		controller.setup();
		waitFor(STATE_SOLVE_ERROR);
		assertEquals(text(R.string.DOWNLOAD_NO_EXTERNAL_STORAGE).replace("$", "1"), mTitleString);
		tap(YES);
		// YES while space is still missing keeps the same state.
		Phone.idle(300);
		assertEquals(STATE_SOLVE_ERROR, mState);
		// 1 << 20 free 4 KB blocks give about 4 GB, after which YES moves on to the download
		// question.
		Phone.freeBlocks(1 << 20);
		tap(YES);
		waitFor(STATE_DOWNLOAD_FILES_QUESTION);
		assertEquals(text(R.string.DOWNLOAD_FILES), mTitleString);
	}

	@Test
	public void airplaneModeShowsItsScreen() throws Exception {
		// Airplane mode on shows its own screen before the question, and NO there asks to quit.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		present(0);
		controller.setup();
		waitFor(STATE_AIRPLANE_MODE_ENABLE);
		assertEquals(text(R.string.AIRPLANE_MODE_ENABLE), mTitleString);
		tap(NO);
		waitFor(STATE_EXIT_QUESTION);
	}

	@Test
	public void textsAreInThePhonesLanguage() throws Exception {
		// A French default locale makes the installer pick the _FR strings.
		Locale.setDefault(Locale.FRANCE);
		askToDownload(0);
		assertEquals(text(R.string.DOWNLOAD_FILES_FR), mTitleString);
		tap(NO);
		waitFor(STATE_EXIT_QUESTION);
		assertEquals(text(R.string.CLOSE_APPLICATION_FR), mTitleString);
	}

	@Test
	public void menuMusicAndEffectsPlayAndAreReleasedWhenFocusIsLost() throws Exception {
		// Every media source gets a 500 ms duration so the shadow players can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		askToDownload(0);
		// A copy is kept because the static array is set to null when focus goes; players 0, 1 and
		// 2 are checked playing at the question, after a tap and at the error.
		MediaPlayer[] players = InstallerView.m_mediaPlayer.clone();
		assertTrue(players[0].isPlaying() && players[0].isLooping());
		tap(NO);
		waitFor(STATE_EXIT_QUESTION);
		assertTrue(players[1].isPlaying());
		tap(NO);
		waitFor(STATE_DOWNLOAD_FILES_QUESTION);
		tap(YES);
		waitFor(STATE_ERROR);
		assertTrue(players[1].isPlaying() && players[2].isPlaying());
		controller.windowFocusChanged(false);
		// Losing focus clears the array and releases all players, each ending in State.END.
		assertNull(InstallerView.m_mediaPlayer);
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void requiredFilesAreTheMissingOrWrongSizedOnes() throws Exception {
		present(1, 5);
		Files.write(new File(Phone.data, installer.mResourcesFiles[7]).toPath(), new byte[3]);
		// validateFiles is private, so it is called through reflection; it returns 1 when a file
		// is needed and 0 when none is.
		Method validate = GameInstaller.class.getDeclaredMethod("validateFiles");
		validate.setAccessible(true);
		assertEquals(1, validate.invoke(installer));
		// Files 1 and 5 are missing and 7 is 3 bytes, listed in ascending order with their sizes
		// summed into mRequiredSize.
		assertEquals("[1, 5, 7]", installer.mRequiredResources.toString());
		assertEquals(4504 + 12904 + 7289, installer.mRequiredSize);
		// present() restores every file at its size, including file 7, so nothing stays required.
		present();
		assertEquals(0, validate.invoke(installer));
		assertTrue(installer.mRequiredResources.isEmpty());
	}

	@Test
	public void downloadingTextGivesTheSizeInBytesKilobytesOrMegabytesAndTheConnection() throws Exception {
		// "%" takes the size and "@" the network: currentNetUsed 1 gives the Wi-Fi text, 0 the
		// carrier one; 1000 stays 1000B, 5000 / 1024 gives 4KB, and 3 MB plus 5 bytes gives 3MB.
		installer.mRequiredSize = 1000;
		currentNetUsed = 1;
		assertEquals(text(R.string.DOWNLOADING).replace("%", "1000B").replace("@", text(R.string.WIFI)), installer.getMessage(R.string.DOWNLOADING));
		installer.mRequiredSize = 5000;
		currentNetUsed = 0;
		assertEquals(text(R.string.DOWNLOADING).replace("%", "4KB").replace("@", text(R.string.CARRIER_NETWORK)), installer.getMessage(R.string.DOWNLOADING));
		installer.mRequiredSize = 3 * 1048576 + 5;
		assertTrue(installer.getMessage(R.string.DOWNLOADING).contains("3MB"));
	}

	@Test
	public void languagesAndTheirStrings() {
		// Three-letter language and country codes; Portuguese depends on the country, BRA and PRT
		// having their own strings and AGO, like Japanese and Korean, falling back to English.
		String[][] cases = { { "eng", "USA" }, { "fra", "FRA" }, { "deu", "DEU" }, { "spa", "ESP" }, { "ita", "ITA" },
				{ "jpn", "JPN" }, { "por", "BRA" }, { "por", "PRT" }, { "por", "AGO" }, { "kor", "KOR" } };
		int[] expected = { LANG_EN, LANG_FR, LANG_DE, LANG_SP, LANG_IT, LANG_EN, LANG_BR, LANG_PT, LANG_EN, LANG_EN };
		int[] yes = { R.string.YES, R.string.YES_FR, R.string.YES_DE, R.string.YES_SP, R.string.YES_IT, R.string.YES,
				R.string.YES_BR, R.string.YES_PT, R.string.YES, R.string.YES };
		for (int i = 0; i < cases.length; i++) {
			mCurrentLang = installer.getLanguage(cases[i][0], cases[i][1]);
			assertEquals(cases[i][0] + cases[i][1], expected[i], mCurrentLang);
			assertEquals(yes[i], getLangStringIndex(R.string.YES));
		}
		// Each language's strings sit at the same distance from the English ones, so
		// AIRPLANE_MODE_ENABLE_PT is as far from AIRPLANE_MODE_ENABLE as YES_PT is from YES.
		assertEquals(R.string.AIRPLANE_MODE_ENABLE_PT - R.string.AIRPLANE_MODE_ENABLE + R.string.YES_PT - R.string.YES,
				2 * (R.string.YES_PT - R.string.YES));
		// An id outside the translated strings maps to -1.
		assertEquals(-1, getLangStringIndex(R.string.YES - 1));
	}
}

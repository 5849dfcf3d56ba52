/*
 * Robolectric tests of the game activity at 800x480 landscape. setUp prepares the phone through
 * Phone, makes every media source last 400 ms and launches HeroOfSparta. Each test then drives
 * input, lifecycle, renderer, settings, sound, movie or resource calls and checks what reached the
 * engine. engine() returns the engine calls logged since its last call, and call() reaches static,
 * often private, methods by name.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<HeroOfSparta> controller;
	HeroOfSparta game;
	GameGLSurfaceView view;
	/**
	 * Length of the engine log already returned by engine(), so each call yields only newer lines.
	 */
	int mark;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(tmp);
		// Every media source reports a 400 ms duration, which getSoundDuration returns and which a
		// 500 ms idle outlasts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		start();
	}

	void start() {
		// setup() runs the lifecycle through resume, and the content view's first child is the
		// game's GL view.
		controller = Robolectric.buildActivity(HeroOfSparta.class, new Intent().setClassName(GameInstaller.GAME_PACKAGE, GameInstaller.GAME_ACTIVITY)).setup();
		game = controller.get();
		view = (GameGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the engine received since the last call. */
	String engine() throws Exception {
		String log = Phone.engineLog();
		// Relies on the log only growing, and mark then points past what was returned.
		String since = log.substring(mark);
		mark = log.length();
		return since;
	}

	/**
	 * Invokes the first declared method with that name and argument count on no instance, so only
	 * static methods work, private ones included through setAccessible. Overloads sharing a count
	 * resolve to whichever getDeclaredMethods lists first.
	 */
	static Object call(Class<?> c, String name, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object media(String name, Object... args) throws Exception {
		return call(GLMediaPlayer.class, name, args);
	}

	static MotionEvent touch(int action, int... xy) {
		return touch(new int[] { 0, 1 }, action, xy);
	}

	/** A touch event whose pointers have those ids. */
	static MotionEvent touch(int[] id, int action, int... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = id[i];
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// The pointer count n is half the coordinates, x and y precision are 1, and all other
		// fields are zero.
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startsFullScreenWithTheGlViewAndStoresThePlayMode() {
		assertSame(game, HeroOfSparta.m_sInstance);
		assertNotNull(view.mRenderer);
		assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(HeroOfSparta.MODE_DEMO, game.getSharedPreferences(HeroOfSparta.PREFS_NAME, 0).getInt("playMode", -1));
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception {
		engine();
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		// Each engine line is pointer id, action, x and y. By these lines, down is 1, move is 2
		// and up is 0, and a pointer down or up reports only the pointer at the index in the
		// action.
		assertEquals("HeroOfSparta.nativeOnTouch 0 1 10 20\nHeroOfSparta.nativeOnTouch 1 1 30 40\n"
				+ "HeroOfSparta.nativeOnTouch 0 2 11 21\nHeroOfSparta.nativeOnTouch 1 2 31 41\n"
				+ "HeroOfSparta.nativeOnTouch 1 0 31 41\nHeroOfSparta.nativeOnTouch 0 0 12 22\n", engine());
		// fingers 0, 1 and 2 down, then 1 up: lifting finger 2, now the second pointer, releases touch 2
		game.dispatchTouchEvent(touch(new int[] { 0, 2 }, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 50, 60));
		// The reported id is the pointer's id, 2, not its index, 1.
		assertEquals("HeroOfSparta.nativeOnTouch 2 0 50 60\n", engine());
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null));
		// Volume and camera keys still reach the engine as codes 24 and 27 but return false, which
		// leaves them to the system, while the D-pad's 21 returns true.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertFalse(game.onKeyUp(KeyEvent.KEYCODE_CAMERA, null));
		assertEquals("HeroOfSparta.nativeSetOnKeyDown 21\nHeroOfSparta.nativeSetOnKeyUp 21\n"
				+ "HeroOfSparta.nativeSetOnKeyDown 24\nHeroOfSparta.nativeSetOnKeyUp 27\n", engine());
	}

	@Test
	public void pauseStopsSoundsAndFocusPausesAndResumesTheEngine() throws Exception {
		GLMediaPlayer.init();
		// playSound does nothing until a sound volume is set, as the next test shows.
		media("setSoundVolume", 0, 1f);
		GLMediaPlayer.playSound(3, 1);
		engine();
		// Pausing the activity stops playing sounds and tells the engine it may be interrupted.
		controller.pause();
		assertEquals(GLMediaPlayer.STATE_STOPPED, GLMediaPlayer.mSoundsStates[3]);
		assertEquals("HeroOfSparta.nativeCanInterrupt\n", engine());
		controller.resume();
		controller.windowFocusChanged(false);
		String got = engine();
		// Both calls are required, but their order is not checked.
		assertTrue(got, got.contains("GameGLSurfaceView.nativePause\n") && got.contains("HeroOfSparta.nativeCanInterrupt\n"));
		controller.windowFocusChanged(true);
		assertEquals("GameGLSurfaceView.nativeResume\n", engine());
	}

	@Test
	public void rendererInitialisesTheEngineSoundAndResourcesThenResizesAndKeeps18Fps() throws Exception {
		GameRenderer renderer = view.mRenderer;
		engine();
		renderer.onSurfaceCreated(null, null);
		// The expected order is the engine environment, then the media player with its sound and
		// music counts, the resource loader, the game, and last the renderer with the 800x480
		// screen from the test configuration.
		assertEquals("GameRenderer.nativeGetJNIEnv\nGLMediaPlayer.nativeInit 0\nGLMediaPlayer.nativeGetTotalSounds\n"
				+ "GLMediaPlayer.nativeGetTotalMusics\nGLResLoader.nativeInit 0\nHeroOfSparta.nativeInit 0\n"
				+ "GameRenderer.nativeInit 1 800 480\n", engine());
		assertEquals(95, GLMediaPlayer.mSounds.length);
		assertNotNull(GLResLoader.mRes);
		// A later surface change passes its new size straight to the engine.
		renderer.onSurfaceChanged(null, 640, 360);
		assertEquals("GameRenderer.nativeResize 640 360\n", engine());
		long start = System.currentTimeMillis();
		renderer.onDrawFrame(null);
		// onDrawFrame spends at least GameRenderer.FRAME_TIME milliseconds per frame, which caps
		// the frame rate.
		assertTrue(System.currentTimeMillis() - start >= GameRenderer.FRAME_TIME);
		assertEquals("GameRenderer.nativeRender\n", engine());
	}

	@Test
	public void settingsAreKeptAcrossARestart() {
		HeroOfSparta.loadConfig();
		assertEquals(0, HeroOfSparta.m_lastNumOfLaunchs);
		HeroOfSparta.updateNumLaunch();
		assertEquals(2, HeroOfSparta.getNumLaunch());
		assertEquals(HeroOfSparta.MODE_DEMO, HeroOfSparta.getVersionMode());
		HeroOfSparta.unlockDemo();
		assertEquals(HeroOfSparta.MODE_FULL, HeroOfSparta.getVersionMode());
		assertFalse(HeroOfSparta.isCompleteDemo());
		HeroOfSparta.setStateCompleteDemo(true);
		// The launch count and the finished-demo flag must survive a full destroy and a new
		// activity.
		controller.pause().stop().destroy();
		start();
		assertEquals(2, HeroOfSparta.getNumLaunch());
		assertTrue(HeroOfSparta.isCompleteDemo());
		// the licence check on the new start stores the play mode again
		assertEquals(HeroOfSparta.MODE_DEMO, HeroOfSparta.getVersionMode());
	}

	@Test
	public void phoneLanguageForTheEngine() {
		// Locales map to engine language numbers: English 0, French 1, German 2, Italian 3,
		// Spanish 4 and Japanese 5, and Korean also gives 0.
		Locale[] locales = { Locale.US, Locale.FRANCE, Locale.GERMANY, Locale.ITALY, new Locale("es", "ES"), Locale.JAPAN, Locale.KOREA };
		int[] expected = { 0, 1, 2, 3, 4, 5, 0 };
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			assertEquals(locales[i].toString(), expected[i], HeroOfSparta.detectPhoneLang());
		}
	}

	@Test
	public void openBrowserPauseAndExit() {
		// Null and empty links start nothing, while a real link starts an ACTION_VIEW intent with
		// that URI.
		HeroOfSparta.openBrowser(null);
		HeroOfSparta.openBrowser("");
		assertNull(shadowOf(game).getNextStartedActivity());
		HeroOfSparta.openBrowser("http://example.com/hero");
		Intent web = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://example.com/hero"), web.getData());
		HeroOfSparta.Pause();
		assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException carrying its status, so the test JVM survives
		// Exit. checkPermission allows everything else, including restoring the old manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			HeroOfSparta.Exit();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// m_sInstance is already null although exit threw, so Exit clears it before calling
		// System.exit.
		assertNull(HeroOfSparta.m_sInstance);
	}

	@Test
	public void soundsAndMusicsFromTheDataFolderAsTheEngineCallsThem() throws Exception {
		GLMediaPlayer.init();
		media("setSoundVolume", 0, 0.5f);
		media("loadSound", 3);
		// Sound n loads from the data folder as n.ogg and music n as m_n.ogg, and DataSource
		// compares the resolved URIs.
		assertEquals(DataSource.toDataSource(game, Uri.fromFile(new File("/sdcard/solsatra/hos/3.ogg"))),
				shadowOf(GLMediaPlayer.mSounds[3]).getDataSource());
		assertEquals(GLMediaPlayer.STATE_PREPARED, media("getSoundStatus", 3));
		// A second argument of 1 makes the sound loop.
		GLMediaPlayer.playSound(3, 1);
		assertEquals(1, media("isMediaPlaying", 3));
		assertTrue(GLMediaPlayer.mSounds[3].isLooping());
		assertEquals(400, media("getSoundDuration", 3));
		media("pauseSound", 3);
		assertEquals(GLMediaPlayer.STATE_PAUSED, media("getSoundStatus", 3));
		media("resumeSound", 3);
		assertEquals(1, media("isSoundLoaded", 3));
		media("stopSound", 3);
		assertEquals(GLMediaPlayer.STATE_STOPPED, media("getSoundStatus", 3));
		media("unloadSound", 3);
		assertNull(GLMediaPlayer.mSounds[3]);

		media("loadMusic", 2);
		assertEquals(DataSource.toDataSource(game, Uri.fromFile(new File("/sdcard/solsatra/hos/m_2.ogg"))),
				shadowOf(GLMediaPlayer.mMusics[2]).getDataSource());
		GLMediaPlayer.playMusic(2, 1);
		assertEquals(1, media("isMusicPlaying", 2));
		media("pauseMusic", 2);
		assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mMusicsStates[2]);
		media("resumeMusic", 2);
		media("setMusicVolume", 0.3f);
		assertEquals(1, media("isMusicPlaying", 2));
		media("stopMusic", 2);
		assertEquals(0, media("isMusicPlaying", 2));
		media("unloadMusic", 2);
		assertNull(GLMediaPlayer.mMusics[2]);

		// The movie is not played here: loadMovie starts MyVideoView with the file name as its
		// extra.
		media("loadMovie", "intro.mp4");
		Intent movie = shadowOf(game).getNextStartedActivity();
		assertEquals(MyVideoView.class.getName(), movie.getComponent().getClassName());
		assertEquals("intro.mp4", movie.getStringExtra("video_name"));
	}

	@Test
	public void soundRulesKeptSoundsSilentRingerAndStateChecks() throws Exception {
		GLMediaPlayer.init();
		// -1 marks that no volume is set yet, so playSound creates no player.
		GLMediaPlayer.m_sfxVol = -1f;
		GLMediaPlayer.playSound(7, 0);
		assertNull("no volume set yet", GLMediaPlayer.mSounds[7]);
		media("setSoundVolume", 0, 1f);
		// Sounds 7 and 4 play once. After 500 ms both 400 ms sounds have ended, and updateSound
		// releases 7 but keeps 4 loaded, which stopSound then lets play again.
		GLMediaPlayer.playSound(7, 0);
		GLMediaPlayer.playSound(4, 0);
		media("resumeSound", 7);
		assertEquals(GLMediaPlayer.STATE_STARTED, GLMediaPlayer.mSoundsStates[7]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		GLMediaPlayer.updateSound();
		assertNull("finished sound released", GLMediaPlayer.mSounds[7]);
		assertNotNull("sound 4 stays loaded", GLMediaPlayer.mSounds[4]);
		media("stopSound", 4);
		GLMediaPlayer.playSound(4, 0);
		assertEquals(1, media("isMediaPlaying", 4));

		((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With the ringer silent, setting the sound volume stores 0 and playSound loads nothing.
		media("setSoundVolume", 0, 1f);
		assertEquals(0f, GLMediaPlayer.m_sfxVol, 0);
		GLMediaPlayer.playSound(9, 0);
		assertNull(GLMediaPlayer.mSounds[9]);
	}

	@Test
	public void movieFromTheDataFolderPlaysFullScreenAndFinishesAtItsEnd() {
		MyVideoView movie = Robolectric.buildActivity(MyVideoView.class,
				new Intent(game, MyVideoView.class).putExtra("video_name", "intro.mp4")).setup().get();
		ShadowVideoView video = shadowOf(movie.mVideoView);
		assertEquals(GameInstaller.DATA_PATH + "intro.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertNotEquals(0, movie.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Calling the completion listener directly plays the part of the movie ending.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(movie.isFinishing());
	}

	@Test
	public void resourcesByNameFromDrawablesOrAssetsByIdAndStrings() throws Exception {
		GLResLoader.init();
		// Names match regardless of case and with "./" dropped, so "./Sample.bin" resolves to the
		// drawable res_sample, while a name with a folder is read from assets.
		assertEquals("drawable res_sample: 0123456789", new String(GLResLoader.getResourceFull("./Sample.bin")));
		assertEquals("asset sprites/sample.bin: 0123456789", new String(GLResLoader.getResourceFull("sprites/sample.bin")));
		assertNull(GLResLoader.getResourceFull("missing.bin"));
		// The lengths match the contents: "drawable res_sample: 0123456789" is 31 bytes and "asset
		// sprites/sample.bin: 0123456789" is 36. A missing name gives length 0 and a null body.
		assertEquals(31, call(GLResLoader.class, "getResourceLength", ".//SAMPLE.BIN"));
		assertEquals(36, call(GLResLoader.class, "getResourceLength", "sprites/sample.bin"));
		assertEquals(0, call(GLResLoader.class, "getResourceLength", "missing.bin"));
		// getResourceBytes takes an offset and a length: offset 9, length 10 picks "res_sample"
		// from the drawable text, and offset 6, length 7 picks "sprites" from the asset text.
		assertEquals("res_sample", new String((byte[]) call(GLResLoader.class, "getResourceBytes", "sample.bin", 9, 10)));
		assertEquals("sprites", new String((byte[]) call(GLResLoader.class, "getResourceBytes", "sprites/sample.bin", 6, 7)));
		byte[] font = Files.readAllBytes(new File("src/main/res/raw/font_menu.txt").toPath());
		// An integer id reads the raw resource itself, byte for byte the file under
		// src/main/res/raw.
		assertArrayEquals(font, GLResLoader.getResourceFull(R.raw.font_menu));
		assertArrayEquals(font, GLResLoader.getRawResource(R.raw.font_menu, game));
		assertEquals("Yes", GLResLoader.getString(R.string.YES, game));
	}
}

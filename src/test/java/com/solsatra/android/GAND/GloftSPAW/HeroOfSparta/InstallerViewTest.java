/*
 * Renders single frames of the installer into an 800x480 bitmap and checks chosen pixels. setUp
 * builds the activity so GameInstaller.mView exists and loads menus 0, 1 and 100; each check then
 * sets the static state and title and calls draw directly. Pixel colours and positions show the
 * loading bar's fill, the button frames and centred words, and how many lines the title wraps to.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The installer's screens as InstallerView draws them through ASprite (its thread not started). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallerViewTest {
	/**
	 * Exact ARGB colours expected for the bar's fill, a plain button and a highlighted one.
	 */
	static final int FILL = 0xff2ecc40, BUTTON = 0xff8b1a1a, HIGHLIGHTED = 0xff1f618d;
	InstallerView view;
	Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() {
		Robolectric.buildActivity(GameInstaller.class).create().visible();
		view = GameInstaller.mView;
		view.loadMenu(0);
		view.loadMenu(1);
		view.loadMenu(100);
	}

	void draw(int state, String title) {
		// The view reads its screen and title from GameInstaller's statics, so those are set
		// before each draw.
		GameInstaller.mState = state;
		GameInstaller.mTitleString = title;
		view.draw(new Canvas(screen));
	}

	/** Right end of the bar's fill, checking that none shows left of the bar. */
	int fillEnd() {
		// Stays -1 when row 428 has no fill pixel.
		int end = -1;
		for (int x = 0; x < 800; x++)
			if (screen.getPixel(x, 428) == FILL) {
				assertTrue(x >= 205);
				end = x;
			}
		return end;
	}

	@Test
	public void loadingBarFillFollowsTheDownloadNeverShrinksAndIsHeldToItsClip() {
		// 250 of 1000 bytes fills 390 * 250 / 1000 = 97 pixels, ending at x 301; dropping to 100
		// keeps 97, and 1000 fills all 390, ending at x 594.
		GameInstaller.mSubstate = GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;
		GameInstaller.m_iTotalDownload = 1000;
		GameInstaller.m_iDownloaded = 250;
		draw(GameInstaller.STATE_DOWNLOAD_FILES, "Downloading");
		assertEquals(205 + 97 - 1, fillEnd());
		GameInstaller.m_iDownloaded = 100;
		draw(GameInstaller.STATE_DOWNLOAD_FILES, "Downloading");
		assertEquals(205 + 97 - 1, fillEnd());
		GameInstaller.m_iDownloaded = 1000;
		draw(GameInstaller.STATE_DOWNLOAD_FILES, "Downloading");
		assertEquals(205 + 390 - 1, fillEnd());
	}

	@Test
	public void highlightedButtonPaintsItsOtherFrameAndWordsAreCentredOnButtons() {
		// The highlighted YES shows the other colour at (190, 390) while NO at (460, 390) stays
		// plain.
		view.isYesButtonHighlighted = true;
		draw(GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, "Download?");
		assertEquals(HIGHLIGHTED, screen.getPixel(190, 390));
		assertEquals(BUTTON, screen.getPixel(460, 390));
		int left = 800, right = 0;
		for (int x = 185; x < 365; x++)
			for (int y = 385; y < 425; y++)
				if (screen.getPixel(x, y) == 0xffffffff) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		// The white pixels of the word span the YES button, and their midpoint must lie within 3
		// pixels of x 275.
		assertEquals(275, (left + right) / 2, 3);
	}

	/** Rows of text on the lid: bands of rows holding white pixels, all within the wrap width. */
	int titleLines(String title) {
		draw(GameInstaller.STATE_EXIT_QUESTION, title);
		int lines = 0;
		boolean inLine = false;
		// Rows 162 to 361 are scanned; a pixel whose red exceeds 200 counts as text and must fall
		// between x 200 and 600.
		for (int y = 162; y < 362; y++) {
			boolean text = false;
			for (int x = 165; x < 635; x++)
				if (Color.red(screen.getPixel(x, y)) > 200) {
					assertTrue(x >= 200 && x <= 600);
					text = true;
				}
			// A new line is counted where a text row follows a row without text.
			if (text && !inLine)
				lines++;
			inLine = text;
		}
		return lines;
	}

	@Test
	public void titleLongerThanTheWidthWrapsOntoSeveralLines() {
		assertEquals(1, titleLines("Do you want to quit?"));
		assertTrue(1 < titleLines("Not enough free space on the SD card: 150 MB are needed. Free some space and retry, or cancel."));
	}
}

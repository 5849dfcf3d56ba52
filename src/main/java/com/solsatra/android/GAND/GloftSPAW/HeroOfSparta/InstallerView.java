/*
 * Draws a full-screen installer UI and turns touches on it into action codes. onDraw chooses what
 * to paint from the static GameInstaller.mState. updateMenu hit-tests the same button rectangles
 * that drawBackGround paints and returns a GameInstaller action. Sprites are loaded one step at a
 * time through loadMenu, and the view size comes from onSizeChanged into static fields that both
 * drawing and hit testing read. Three static MediaPlayers are built when the window gains focus
 * and released when it loses focus, and repaint posts to a Handler so that invalidate runs on the
 * view's thread.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Vector;

public class InstallerView extends View
{
	/**
	 * Static so the static sound methods can pass it to MediaPlayer.create; the constructor sets
	 * it and freeResources clears it.
	 */
	public static GameInstaller mContext;
	private ASprite m_solsatra_logo; 
	private ASprite m_interface_menu = null;
	private ASprite m_font_menu;
	private Paint mPaint;
	/**
	 * Written only by onSizeChanged; every position in drawing and hit testing is derived from
	 * these, so they stay 0 until the first layout.
	 */
	public static int mWidth;
	public static int mHeight;
	/**
	 * Filled from frame 8 of the interface sprite by loadMenu(100); they stay 0 until then, and
	 * hit rectangles use them as button size.
	 */
	public static int button_width = 0, button_height = 0;
	/**
	 * Set by updateMenu and read by drawBackGround, which paints frame 9 instead of frame 8 for a
	 * highlighted button.
	 */
	public boolean isYesButtonHighlighted = false;
	public boolean isNoButtonHighlighted = false;
	public boolean isCancelButtonHighlighted = false;

	/**
	 * Scratch output for GetFrameRect in drawLoadingBar, where rect[2] is taken as the full bar
	 * length.
	 */
	int[] rect = new int[4];
	/**
	 * Highest fill width drawn so far; only the constructor resets it, so it carries across every
	 * download shown by this view.
	 */
	int m_PrevFillLevel;

	public InstallerView(GameInstaller context) 
	{
		super(context);
		mContext = context;
		setFocusable(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(5.0f);
		mPaint.setTypeface(Typeface.SERIF);
		m_PrevFillLevel = 0;
	}

	public void loadSolsatraLogo()
	{
		m_solsatra_logo = new ASprite();
		m_solsatra_logo.Load(R.raw.solsatra_logo) ;
	}

	/**
	 * Loads one resource per call: 0 interface sprite, 1 font sprite, 2 sounds. It returns true
	 * only for 100, and unlisted values do nothing and return false.
	 */
	public boolean loadMenu(int element)
	{
		switch(element)
		{
			case 0:	
				m_interface_menu = new ASprite();
				m_interface_menu.Load(R.raw.interface_menu);
				break;

			case 1:
				m_font_menu = new ASprite();
				m_font_menu.Load(R.raw.font_menu);
				break;
			case 2: 
				loadSounds();
				break;
			case 100:
				// Reads m_interface_menu without a null check, so element 0 must have been loaded
				// before 100.
				button_width = m_interface_menu.GetFrameWidth(8);
				button_height = m_interface_menu.GetFrameHeight(8);
				return true;
		}
		return false;
	}

	/**
	 * Returns ACTION_YES, ACTION_NO or ACTION_CANCEL only on a release over a button, and
	 * NO_ACTION while hovering or away from all buttons. Each accepted release plays a sound and
	 * calls cleanTouch.
	 */
	public int updateMenu() 
	{

		if (GameInstaller.mState == GameInstaller.STATE_WATTING_FOR_WIFI)
		{
			// Hit rectangles must match the button positions in drawBackGround for the same state.
			// STATE_WATTING_FOR_WIFI shows one button, labelled CANCEL, at centre minus 85.
			if (GameInstaller.isTouchOver(((mWidth >> 1) - 85), ((mHeight >> 1) + 145), button_width, button_height))
			{
				isNoButtonHighlighted = true;

				if (GameInstaller.isTouchReleased())
				{
					playSound(1);
					GameInstaller.cleanTouch();
					return GameInstaller.ACTION_CANCEL;
				}
			}
			else
			{
				isYesButtonHighlighted = false;
				isNoButtonHighlighted = false;
				isCancelButtonHighlighted = false;
			}
		}
		else if(GameInstaller.mState == GameInstaller.STATE_NO_WIFI)
		{
			// STATE_NO_WIFI has three buttons at centre minus 285, minus 85 and plus 115. The else-if
			// order means only the first matching button is highlighted.
			if (GameInstaller.isTouchOver(((mWidth >> 1) - 285), ((mHeight >> 1) + 145), button_width, button_height))
			{
				isYesButtonHighlighted = true;

				if (GameInstaller.isTouchReleased())
				{
					playSound(2);
					GameInstaller.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_YES");
					return GameInstaller.ACTION_YES;
				}
			}
			else if (GameInstaller.isTouchOver(((mWidth >> 1) - 85), ((mHeight >> 1) + 145), button_width, button_height))
			{
				isNoButtonHighlighted = true;

				if (GameInstaller.isTouchReleased())
				{
					playSound(2);
					GameInstaller.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_NO");
					return GameInstaller.ACTION_NO;
				}
			}
			else if (GameInstaller.isTouchOver(((mWidth >> 1) + 115), ((mHeight >> 1) + 145), button_width, button_height))
			{
				isCancelButtonHighlighted = true;

				if (GameInstaller.isTouchReleased())
				{
					playSound(1);
					GameInstaller.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_CANCEL");
					return GameInstaller.ACTION_CANCEL;
				}
			}
			else
			{
				isYesButtonHighlighted = false;
				isNoButtonHighlighted = false;
				isCancelButtonHighlighted = false;
			}
		}
		else if (GameInstaller.isTouchOver((((mWidth >> 2) - 35) + 20), ((mHeight >> 1) + 145), button_width, button_height))
		{
			// Layout used by every other state: YES at quarter width minus 15 and NO at half width
			// plus 55, matching the last branch of drawBackGround. For example, a 1280 wide view
			// puts them at x 305 and 695.
			isYesButtonHighlighted = true;

			if (GameInstaller.isTouchReleased())
			{
				playSound(2);
				GameInstaller.cleanTouch();
				GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_YES");
				return GameInstaller.ACTION_YES;
			}
		}
		else if (GameInstaller.isTouchOver(((mWidth >> 1) + 55), ((mHeight >> 1) + 145), button_width, button_height))
		{
			isNoButtonHighlighted = true;

			if (GameInstaller.isTouchReleased())
			{
				playSound(1);
				GameInstaller.cleanTouch();
				GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_NO");
				return GameInstaller.ACTION_NO;
			}
		}
		else
		{
			isYesButtonHighlighted = false;
			isNoButtonHighlighted = false;
			isCancelButtonHighlighted = false;
		}

		return GameInstaller.NO_ACTION;
	}

	@Override
		protected void onDraw(Canvas canvas)
		{
			// Every text branch dereferences m_font_menu without a null check, so loadMenu(1) must
			// run before any state past the logo or black screens is drawn.
			switch(GameInstaller.mState)
			{
				case GameInstaller.STATE_SOLSATRA_LOGO:																						// SOLSATRA SCREEN
					canvas.drawColor(Color.BLACK);
					if(m_solsatra_logo != null)
					{
						m_solsatra_logo.PaintFrame(canvas, 0 , ((mWidth) >> 1), ((mHeight) >> 1), 0, 0, 0, mPaint);
					}
					break;
				case GameInstaller.STATE_LANGUAGE_SELECTION:
				case GameInstaller.STATE_CHECK_EXTERNAL_STORAGE:
					canvas.drawColor(Color.BLACK);
					break;
				case GameInstaller.STATE_SEARCH_WIFI:
				case GameInstaller.STATE_FIND_WIFI:
					drawBackGround(canvas,false,true, false);
					m_font_menu.WrapText(GameInstaller.mTitleString, GameInstaller.mTitleString.length(), getWidth()/2);
					m_font_menu.DrawWrap(canvas, GameInstaller.mTitleString, mWidth >> 1, mHeight / 3 + 30, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					break;	
				case GameInstaller.STATE_NO_WIFI:
				case GameInstaller.STATE_DOWNLOAD_FILES_QUESTION:
				case GameInstaller.STATE_ERROR:
				case GameInstaller.STATE_EXIT_QUESTION:
				case GameInstaller.STATE_SOLVE_ERROR:
				case GameInstaller.STATE_NO_DATA_CONNECTION_FOUND:
				case GameInstaller.STATE_CONFIRM_3G:
				case GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI:
				case GameInstaller.STATE_WATTING_FOR_WIFI:
				case GameInstaller.STATE_ERROR_WIFI_SECURITY:
				case GameInstaller.STATE_AIRPLANE_MODE_ENABLE:
					// Only this group of question and error states passes drawButtons, so
					// updateMenu results are only meaningful while one of them is shown.
					drawBackGround(canvas, false, true, true);
					m_font_menu.WrapText(GameInstaller.mTitleString, GameInstaller.mTitleString.length(), getWidth()/2);
					m_font_menu.DrawWrap(canvas, GameInstaller.mTitleString, mWidth >> 1, mHeight / 3 + 30, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					break;
				case GameInstaller.STATE_DOWNLOAD_FILES:																				//DOWNLOAD
					drawBackGround(canvas, false, true, false);
					m_font_menu.WrapText(GameInstaller.mTitleString, GameInstaller.mTitleString.length(), getWidth()/2);
					m_font_menu.DrawWrap(canvas, GameInstaller.mTitleString, mWidth >> 1, mHeight / 3 + 30, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					int showString = 0;

					// SUBSTATE_DOWNLOAD_CREATE_CLIENT and SUBSTATE_CHECK_MASTER_FILE show the same text. Any
					// other substate passes string index 0.
					if (GameInstaller.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_CREATE_CLIENT)
						showString = GameInstaller.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING);
					else if(GameInstaller.mSubstate == GameInstaller.SUBSTATE_CHECK_MASTER_FILE)
						showString = GameInstaller.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING);
					else if(GameInstaller.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE)
						showString = GameInstaller.getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_FILES);

					m_font_menu.DrawString(canvas, GLResLoader.getString(showString,mContext), mWidth >> 1, (mHeight >> 1) + 50, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);

					// The bar appears only in the file-download substate. During the earlier
					// substates only the initializing text is drawn.
					if(GameInstaller.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE)
						drawLoadingBar(canvas, GameInstaller.m_iDownloaded, GameInstaller.m_iTotalDownload);
					break;
				case GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL:
					drawBackGround(canvas, false, true, false);
					m_font_menu.WrapText(GameInstaller.mTitleString, GameInstaller.mTitleString.length(), getWidth()/2);
					m_font_menu.DrawWrap(canvas, GameInstaller.mTitleString, mWidth >> 1, mHeight / 3 + 30, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					break;
				default:
					break;
			}	
		}

	/**
	 * Paints frame 0 as the background, then optional frames 4 and 7, then buttons. Everything is
	 * skipped while m_interface_menu is null, but the button labels still need m_font_menu.
	 */
	private void drawBackGround(Canvas canvas, boolean drawHints ,boolean drawLid, boolean drawButtons)
	{
		if (m_interface_menu != null)																						// FONDO
		{
			m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0, mPaint);
			
			if (drawHints)																	// Hint
			{
				m_interface_menu.PaintFrame(canvas, 4, ((mWidth)/5), ((mHeight)/5), 0, 0, 0, mPaint);
			}
			
			if (drawLid)																		// Tapa
			{
				m_interface_menu.PaintFrame(canvas, 7, (((mWidth) >> 2) - 35), (((mHeight) >> 2) + 42), 0, 0, 0, mPaint);
			}
			
			if (drawButtons)																	// Botones
			{
				// These default to YES, NO and CANCEL, and the branches below replace them per
				// state before they go through getLangStringIndex.
				int str_yes = R.string.YES;
				int str_no = R.string.NO;
				int str_cancel = R.string.CANCEL;

				if (GameInstaller.mState == GameInstaller.STATE_WATTING_FOR_WIFI)                				 				// Pregunta al usuario si quiere salir
				{
					m_interface_menu.PaintFrame(canvas, (isNoButtonHighlighted ? 9 : 8), (mWidth >> 1) - 85, (mHeight >> 1) +  145, 0, 0, 0, mPaint);

					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_cancel),mContext), ((mWidth >> 1) - 85) + (button_width >> 1), ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					
					m_font_menu.SetSubString(-1, -1);
				}
				else if(GameInstaller.mState == GameInstaller.STATE_NO_WIFI)		
				{
					str_yes = R.string.WIFI;
					str_no = R.string.S_3G;
					str_cancel = R.string.CANCEL;

					m_interface_menu.PaintFrame(canvas, (isYesButtonHighlighted ? 9 : 8), (mWidth >> 1) - 285, (mHeight >> 1) +  145, 0, 0, 0, mPaint);
					
					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_yes),mContext), ((mWidth >> 1) - 285) + (button_width >> 1), ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					
					m_font_menu.SetSubString(-1, -1);

					m_interface_menu.PaintFrame(canvas, (isNoButtonHighlighted ? 9 : 8), (mWidth >> 1) - 85, (mHeight >> 1) +  145, 0, 0, 0, mPaint);
					
					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_no),mContext), ((mWidth >> 1) - 85) + (button_width >> 1), ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					
					m_font_menu.SetSubString(-1, -1);

					m_interface_menu.PaintFrame(canvas, (isCancelButtonHighlighted ? 9 : 8),(mWidth >> 1) + 115, (mHeight >> 1) + 145, 0, 0, 0, mPaint);
					
					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_cancel),mContext), ((mWidth >> 1) + 115) + (button_width >> 1), ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					
					m_font_menu.SetSubString(-1, -1);
				}
				else     
				{	
					// ERROR and SOLVE_ERROR only relabel the buttons to RETRY and CANCEL when the
					// status is STATUS_NO_EXTERNAL_STORAGE_FOUND, and otherwise keep YES and NO.
					if ((GameInstaller.mState == GameInstaller.STATE_ERROR) || (GameInstaller.mState == GameInstaller.STATE_SOLVE_ERROR))
					{
						if (GameInstaller.mStatus == GameInstaller.STATUS_NO_EXTERNAL_STORAGE_FOUND)
						{
							str_yes = R.string.RETRY;
							str_no = R.string.CANCEL;
						}	
					}
					else if(GameInstaller.mState == GameInstaller.STATE_CONFIRM_3G)
					{
						str_yes = R.string.CONTINUE;
						str_no = R.string.CANCEL;
					}

					// Labels here sit a fixed 90 pixels right of the button's x, while the other
					// branches use half of button_width.
					m_interface_menu.PaintFrame(canvas, (isYesButtonHighlighted ? 9 : 8), (((mWidth) >> 2) - 35) + 20, (mHeight >> 1) +  145, 0, 0, 0, mPaint);
					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_yes), mContext), ((((mWidth) >> 2) - 35) + 20) + 90, ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);

					m_interface_menu.PaintFrame(canvas, (isNoButtonHighlighted ? 9 : 8), (mWidth >> 1) + 55, (mHeight >> 1) +  145, 0, 0, 0, mPaint);
					m_font_menu.DrawString(canvas, GLResLoader.getString(GameInstaller.getLangStringIndex(str_no), mContext), ((mWidth >> 1) + 55) + 90, ((mHeight >> 1)  + 145) + 20, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);
				}
			}
		}
	}

	/**
	 * Draws frame 1 as the bar frame and frame 3 as the fill clipped to the progress width, then
	 * frame 2 on top, all at the bar's y of mHeight minus 30.
	 */
	private void drawLoadingBar(Canvas canvas, int downloaded, int total)
	{
		if (m_interface_menu != null)
		{
			m_interface_menu.PaintFrame(canvas, 1, ((mWidth >> 2) + 5), mHeight - 30, 0, 0, 0, mPaint);
			m_interface_menu.GetFrameRect(rect, 3, ((mWidth >> 2) + 5), mHeight - 30, 0, 0, 0);

			int numLen = rect[2];
			int progHeight = 22;
			// For example, with numLen 200, downloaded 30 and total 120 the ratio is 0.25, giving
			// level 50. With total 0 the float quotient is infinite, or NaN when downloaded is
			// also 0, and the cast gives Integer.MAX_VALUE or 0.
			int level = (int) (numLen * ((float) downloaded / total));

			// Keeps the bar from shrinking when a later call reports less progress than an earlier
			// one.
			if (level > m_PrevFillLevel)
			{
				m_PrevFillLevel = level;
			}
			else
			{
				level = m_PrevFillLevel;
			}

			// Shifts the fill frame left by the unfilled length, so its right end lines up with
			// the clip edge. With left 325, numLen 200 and level 50 it gives 325 - 1 - 150 = 174.
			int x_pos = ((mWidth >> 2) + 5) - 1 - (numLen - level);

			// When level exceeds numLen, for example downloaded greater than total, this stops the
			// fill frame moving past the bar's left edge.
			if (x_pos > (((mWidth >> 2) + 5) - 1)) x_pos = (((mWidth >> 2) + 5) - 1);

			// The clip starts 33 pixels above the bar's y, at the bar's left edge, and is level
			// pixels wide and 22 high.
			ASprite.setClip(((mWidth >> 2) + 5), ((mHeight - 30) - 33), level, progHeight);

			ASprite.overrideClip = false;

			// This is the only draw made with overrideClip false, and the flag is left true
			// afterwards for every other PaintFrame.
			m_interface_menu.PaintFrame(canvas, 3, x_pos, mHeight - 30, 0, 0, 0, mPaint);

			ASprite.overrideClip = true;

			m_interface_menu.PaintFrame(canvas, 2, (((mWidth >> 2) + 5) - 1) + 1, mHeight - 30, 0, 0, 0, mPaint);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		GLDebug.debugMessage(GLDebug.LOG_WARN, "InstallerView onWindowFocusChanged", "Focus " + hasFocus);
		// Players are released on focus loss, so they are rebuilt here. Menu music is skipped in
		// state -1, STATE_SOLSATRA_LOGO, STATE_LANGUAGE_SELECTION and STATE_CHECK_EXTERNAL_STORAGE,
		// which are the logo or black screens in onDraw.
		if(hasFocus)
		{
			loadSounds();
			GameInstaller.isPaused = false;
			if (!(GameInstaller.mState == -1 || GameInstaller.mState == GameInstaller.STATE_LANGUAGE_SELECTION || GameInstaller.mState == GameInstaller.STATE_SOLSATRA_LOGO || GameInstaller.mState == GameInstaller.STATE_CHECK_EXTERNAL_STORAGE))
			{
				try
				{
					// MediaPlayer.create returns a player that is already prepared, so this call
					// can throw. The empty catch still lets playSound start the music, and it also
					// absorbs a null slot 0.
					m_mediaPlayer[0].prepare();
				}
				catch (Exception Ex)
				{}
				playSound(0, true);
			}
		}
		else
		{
			// Stopping comes before releasing, and afterwards the array is null, so playSound does
			// nothing until focus returns and loadSounds runs again.
			stopAllSounds();
			unloadAllSounds();
			GameInstaller.isPaused = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		mWidth = w; 
		mHeight = h;
	}

	/**
	 * Safe to call off the UI thread, because the no-argument Handler is bound to the Looper of
	 * the thread that built this view, and invalidate runs there.
	 */
	public void repaint() 
	{
		Message msg = handler.obtainMessage();
		handler.sendMessage(msg); 
	}

	final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			invalidate();
		}
	};

	Vector<String>mLog = new Vector<String>();

	public void addLog(String info)
	{
		mLog.add(info);
	}

	String mTask = new String();

	public void setCurrentTask(String task)
	{
		mTask = task;
	}

	int mMaxStep;
	int mStep;

	public void setProgress(int step, int max)
	{
		mMaxStep = max;
		mStep = step;
	}

	/**
	 * True when a release lands anywhere in the view. Unlike updateMenu it does not call
	 * cleanTouch or play a sound.
	 */
	public boolean downloadSucces()
	{
		if (GameInstaller.isTouchOver(0, 0, mWidth, mHeight))
		{
			if (GameInstaller.isTouchReleased())
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Clears mContext, which loadSounds passes to MediaPlayer.create, so sounds cannot be rebuilt
	 * afterwards. Sprites are freed through FreeAll, and null ones are skipped.
	 */
	public void freeResources()
	{
		mContext = null;
		mPaint = null;
		freeASprite(m_solsatra_logo);
		freeASprite(m_interface_menu);
		freeASprite(m_font_menu);
	}

	public void freeASprite(ASprite spr)
	{
		if (spr != null)
			spr.FreeAll();
	}
	//--------------------------------------------------------------------------------------------------
	//SOUND-----------------------------------------------------------------------------------
	public static MediaPlayer[] m_mediaPlayer;

	public static void playSound(int iIndex)
	{
		playSound(iIndex,false);
	}

	/**
	 * Plays a sound using MediaPlayer
	 * @param iIndex The sound to play, if the sound is already playing it will be stopped and restarted
	 * @param bLoop If true, loops sound indefinitely until stopped, otherwise plays the sound only once
	 */
	public static void playSound(int iIndex, boolean bLoop)
	{
		// Indices are 0 for m_menu music, 1 for sfx_back and 2 for sfx_confirm. Out-of-range
		// indices, a null array or a null slot are ignored.
		if(m_mediaPlayer != null && iIndex >= 0 && iIndex < 3 && m_mediaPlayer[iIndex] != null)
		{
			try
			{
				// A started player must be stopped and prepared again before start plays it from
				// the beginning, which restarts a sound that is already playing.
				if(m_mediaPlayer[iIndex].isPlaying() || m_mediaPlayer[iIndex].isLooping())
				{
					m_mediaPlayer[iIndex].stop();
					m_mediaPlayer[iIndex].prepare();
				}
				m_mediaPlayer[iIndex].setVolume(1.0f,1.0f);
				m_mediaPlayer[iIndex].setLooping(bLoop);
				m_mediaPlayer[iIndex].start();
			}
			catch (Exception Ex)
			{}
		}
	}

	public static void loadSounds()
	{
		// Builds a new array each call. A slot stays null when create fails, and playSound skips
		// null slots.
		m_mediaPlayer = new MediaPlayer[3];

		for(int iCount = 0; iCount < 3; iCount++)
			m_mediaPlayer[iCount] = null;
		
		try
		{
			m_mediaPlayer[0] = MediaPlayer.create(mContext,R.raw.m_menu);
		}
		catch(Exception Ex)
		{
			Ex.printStackTrace();
		}

		// The two effects share one try, so an exception on sfx_back leaves sfx_confirm null too,
		// while a failure on the music in slot 0 does not affect them.
		try
		{
			m_mediaPlayer[1] = MediaPlayer.create(mContext,R.raw.sfx_back);
			m_mediaPlayer[2] = MediaPlayer.create(mContext,R.raw.sfx_confirm);
		}
		catch(Exception Ex)
		{
			Ex.printStackTrace();
		}
	}

	public static void unloadAllSounds()
	{
		if(m_mediaPlayer != null)
		{
			for(int i = 0; i < 3; i++)
			{
				if( m_mediaPlayer[i] != null )
				{
					try
					{
						m_mediaPlayer[i].release();
						m_mediaPlayer[i] = null;
					}
					catch(Exception Ex)
					{}
				}
			}
			// Nulling the array makes playSound and stopAllSounds no-ops until loadSounds runs.
			m_mediaPlayer = null;
		}
	}

	/**
	 * Stops the players but keeps them. Playing one again needs prepare first, which playSound
	 * only does when isPlaying or isLooping is true.
	 */
	public static void stopAllSounds()
	{
		if( m_mediaPlayer != null )
		{
			for(int i = 0; i < 3 ; i++)
			{
				if(m_mediaPlayer[i] != null)
				{
					try
					{
						m_mediaPlayer[i].stop();
					}
					catch(Exception Ex)
					{}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
}

/*
 * Hosts the game as a full-screen activity. It shows the GL surface view, records itself in a
 * static instance that every static helper relies on, and forwards touch and key input to native
 * code. Static methods read and write the launch count, play mode and demo-completion flag in the
 * "HOS" shared preferences, start the billing screen, and expose server price text as bytes. In
 * demo mode, when the license does not validate, it loads server profile info at startup and falls
 * back to offline profiles billed by SMS.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing.AndroidBilling;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing.LicenseManagement;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing.SUtils;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing.ServerInfo;

import java.util.Locale;

public class HeroOfSparta extends Activity {

	final static String PREFS_NAME = "HOS";

	static final int MODE_FULL = 0;
	static final int MODE_DEMO = 1;
	static int m_lastNumOfLaunchs = 0;
	/**
	 * Starts as demo; updateModeGame, unlockDemo and getVersionMode overwrite it.
	 */
	static int m_playMode = MODE_DEMO;

	private static GLSurfaceView mGLView;

	static LicenseManagement mCheckLicense;

	static ServerInfo mServerInfo;

	/**
	 * Assigned in onCreate and cleared by Exit; every static helper that reads preferences or
	 * license state dereferences it, so none may run outside that window.
	 */
	public static HeroOfSparta m_sInstance = null;

	public static native void nativeInit(int isDemo);

	private static native int nativeCanInterrupt();

	private static native void nativeOnTouch(int id, int action, int x, int y);

	private static native void nativeSetOnKeyDown(int keyCode);

	private static native void nativeSetOnKeyUp(int keyCode);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The same flags are passed as value and mask, so only the fullscreen and keep-screen-on
		// bits change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.75f;
		getWindow().setAttributes(lp);
		
		// Android accepts window features only before setContentView, so this call has to stay
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mGLView = new GameGLSurfaceView(this);
		setContentView(mGLView);

		// Must precede updateModeGame and IsDemo below, which pass this instance to preferences
		// and license checks.
		m_sInstance = this;
		  
		SUtils.setContext(this);
		
		updateModeGame();
		
		// mServerInfo is created only on this path, in demo mode with a failed license check, and
		// IsDoubleOption and the GetDoubleOptionText methods need it. If the server update fails,
		// offline profiles are read and the unlock profile's billing type is forced to SMS.
		if (IsDemo() == 1) {
			if (!LicenseManagement.ValidateGame()) {
				mServerInfo = new ServerInfo();
				boolean updated = mServerInfo.getUpdateProfileInfo();
				if (!updated){
					mServerInfo.getOfflineProfilesInfo(this);
					mServerInfo.getUnlockProfile().setBilling_type("SMS");
				}
			}

		}
		System.out.println("...........HeroOfSparta::onCreate()");
	}
	
    @Override  
    public void onWindowFocusChanged(boolean hasFocus){    
            if (hasFocus){    
                     Log.d("********", "Window focus");    
            }else{    
                     Log.d("********", "Window lose focus");  
					 
					// Blocks the UI thread, polling every 5 ms, until native code reports it can
					// be interrupted; there is no timeout.
					while (nativeCanInterrupt() == 0) //wait so that other interrupt can proceed first
					{
						try {
							Thread.sleep(5);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
            }    
    }  

	
	protected void onPause() {

		// Sounds stop first; then the same unbounded native wait runs, polling every 20 ms, before
		// the activity and the GL view pause.
		GLMediaPlayer.stopAllSounds();
		
		while (nativeCanInterrupt() == 0) { //wait so that other
		// interrupt can proceed first
			try {
				Thread.sleep(20);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.out.println("======onPause======");
		super.onPause();

		mGLView.onPause();
		System.out.println("======End onPause======");
	}

	protected void onResume() {
		// Ideally a game should implement onResume() and onPause()
		// to take appropriate action when the activity looses focus

		super.onResume();
		mGLView.onResume();
		System.out.println("======End  onResume======");
	}

	protected void onRestart(){
		super.onRestart();
		System.out.println("====== onRestart======");
	}
	
	protected void onStart(){
		super.onStart();
		System.out.println("====== onStart ======");
	}

	protected void onDestroy() {
		System.out.println("=======  onDestroy");		
		super.onDestroy();
	}

	protected void onStop() {
		System.out.println("===========onStop");				
		super.onStop();
	}

	public boolean onTouchEvent(MotionEvent event) {  
	
		// The pointer index sits in the upper bits of action. code masks it off for pointer
		// events, while DOWN, MOVE and UP are compared to the full value. For a second finger
		// going down at index 1, index evaluates to 1. Native calls use 1 for down, 2 for move and
		// 0 for up.
		int action = event.getAction();
                int code = action & MotionEvent.ACTION_MASK;
                int np = event.getPointerCount();
                int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // The first finger is reported with id 0 rather than its pointer id.
                    nativeOnTouch(0, 1, (int)event.getX(0), (int)event.getY(0));
                }

                if (code == MotionEvent.ACTION_POINTER_DOWN) 
                {
                    nativeOnTouch(event.getPointerId(index), 1, (int)event.getX(index), (int)event.getY(index));
                }

                if (action == MotionEvent.ACTION_MOVE) 
                {
                    // Each pointer in the event gets a move report under its own pointer id.
                    for(int i=0; i<np; i++) 
                    {
                        int pid = event.getPointerId(i);
                        nativeOnTouch(pid, 2, (int)event.getX(i), (int)event.getY(i));
                    }
                }

                // ACTION_UP reports every pointer still in the event as released; a single pointer
                // lifting among others is handled by the POINTER_UP branch instead.
                if (action == MotionEvent.ACTION_UP) 
                {
                    for(int i=0; i<np; i++) 
                    {
                        int pid = event.getPointerId(i);
                        nativeOnTouch(pid, 0, (int)event.getX(i), (int)event.getY(i));
                    }
                } 
                else if (code == MotionEvent.ACTION_POINTER_UP) 
                {
                    nativeOnTouch(event.getPointerId(index), 0, (int)event.getX(index), (int)event.getY(index));
                }
                
		return true;
	}

	public static int detectPhoneLang() {
		Locale loc = Locale.getDefault();
		String currentLang = loc.getISO3Language();
		System.out.println("****************currentLang= " + currentLang);
		// English is the fallback for any locale not listed. Matching uses three-letter ISO codes,
		// so a French locale yields "fra" and index 1.
		int langIdx = LangDefines.LANG_EN_IDX;

		if (currentLang.equals(LangDefines.LANG_FR_STR))
			langIdx = LangDefines.LANG_FR_IDX;
		else if (currentLang.equals(LangDefines.LANG_DE_STR))
			langIdx = LangDefines.LANG_DE_IDX;
		else if (currentLang.equals(LangDefines.LANG_IT_STR))
			langIdx = LangDefines.LANG_IT_IDX;
		else if (currentLang.equals(LangDefines.LANG_SP_STR))
			langIdx = LangDefines.LANG_SP_IDX;
		else if (currentLang.equals(LangDefines.LANG_JP_STR))
			langIdx = LangDefines.LANG_JP_IDX;

		return langIdx;
	}

	/**
	 * Reads the stored launch count and writes it back plus one, so the field holds the count
	 * before this launch: first run leaves 0 in the field and 1 in storage. updateNumLaunch does
	 * the same.
	 */
	public static void loadConfig() {
		SharedPreferences settings = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0);

		m_lastNumOfLaunchs = settings.getInt("lastNumOfLaunchs", 0);

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("lastNumOfLaunchs", m_lastNumOfLaunchs + 1);
		editor.commit();

		System.out.println("********** loadConfig ********************* "
				+ (m_lastNumOfLaunchs));
	}

	public static void updateNumLaunch() {
		SharedPreferences settings = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0);

		m_lastNumOfLaunchs = settings.getInt("lastNumOfLaunchs", 0);

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("lastNumOfLaunchs", m_lastNumOfLaunchs + 1);
		editor.commit();

		System.out.println("********** loadConfig ********************* "
				+ (m_lastNumOfLaunchs));

	}
	
	/**
	 * Overwrites any stored mode with the current license result, including a full mode saved
	 * earlier by unlockDemo.
	 */
	public static void updateModeGame() {		

		m_playMode = IsDemo();
							
		SharedPreferences settings = m_sInstance.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("playMode", m_playMode);
		editor.commit();
	}
	
	public static void unlockDemo()
	{	
		m_playMode = MODE_FULL;
		
			SharedPreferences settings = m_sInstance.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("playMode", MODE_FULL);
			editor.commit();
	}

	/**
	 * Stored mode is read back, defaulting to MODE_DEMO when none is saved, and cached in
	 * m_playMode.
	 */
	public static int getVersionMode() {
	 	m_playMode = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0).getInt("playMode", MODE_DEMO);
	 	return  m_playMode;
	}

	public static int getNumLaunch() {
		m_lastNumOfLaunchs = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0).getInt("lastNumOfLaunchs", 0);
		return m_lastNumOfLaunchs;
	}	

	public static boolean isCompleteDemo() {
		boolean bCompleteDemo = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0).getBoolean("CompleteDemo", false);
		return bCompleteDemo;
	}

	public static void setStateCompleteDemo(boolean b) {
		SharedPreferences settings = m_sInstance.getSharedPreferences(
				PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("CompleteDemo", b);
		editor.commit();
	}

	private static final int REQUEST_BUY =  1001; 
	/**
	 * The result comes back to onActivityResult tagged with REQUEST_BUY.
	 */
	public static void LaunchBilling() {
		Intent intentBilling = new Intent(m_sInstance, AndroidBilling.class);
		m_sInstance.startActivityForResult(intentBilling,REQUEST_BUY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlocks only if the license validates once billing returns, whatever resultCode the
		// billing activity reported.
		if (requestCode == REQUEST_BUY && LicenseManagement.ValidateGame())
			unlockDemo();
	}
	
	public static int IsDemo() {
		LicenseManagement.setContext(m_sInstance);
		return LicenseManagement.isDemo() ? MODE_DEMO : MODE_FULL;
	}


	public static int IsDoubleOption() {
		// Needs mServerInfo, which onCreate sets only on the demo-mode path.
		return mServerInfo.suportDoubleOption() ? 1 : 0;
	}

	@SuppressWarnings("static-access")
	public static byte[] GetDoubleOptionText1() {
		// getBytes without a charset uses the platform default encoding, which is UTF-8 on
		// Android.
		byte[] text = mServerInfo.getMenuGamePriceFmt().getBytes();
		return text;
	}

	@SuppressWarnings("static-access")
	public static byte[] GetDoubleOptionText2() {
		byte[] text = mServerInfo.getMenuDoubleOptionString().getBytes();
		return text;
	}

	@SuppressWarnings("static-access")
	public static byte[] GetDoubleOptionText3() {
		byte[] text = mServerInfo.getMenuDoubleOptionString_2().getBytes();
		return text;
	}

	/**
	 * Null or empty URLs are ignored, and a failure to start a viewer is only printed. The intent
	 * is started from GameRenderer.mContext, so a renderer must already exist.
	 */
	public static void openBrowser(String url) {

		if (url != null && url.length() > 0) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				GameRenderer.mContext.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		nativeSetOnKeyDown(keyCode);
		// Native code hears every key, but volume and camera keys return false so the system still
		// handles them; all other keys are consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		nativeSetOnKeyUp(keyCode);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		return true;
	}

	/**
	 * Clears the static references, then ends the whole process with status 0.
	 */
	public static void Exit() {
		mGLView = null;
		m_sInstance = null;
		System.exit(0);
	}

	/**
	 * Sends the home intent, which moves the game to the background instead of pausing it
	 * directly.
	 */
	public static void Pause() {
		Intent myIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME);
		GameRenderer.mContext.startActivity(myIntent);
	}

	static {
		// Runs once when the class initializes. GameRenderer's native methods depend on this
		// library too, and it is in place because this activity creates the renderer's view.
		System.loadLibrary("heroofsparta");
	}
}

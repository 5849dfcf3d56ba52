/*
 * Thin wrapper over android.util.Log that picks the log method from an integer level.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.util.Log;

public class GLDebug {

	public static final int LOG_DEBUG = 0;
	public static final int LOG_INFO = 1;
	public static final int LOG_WARN = 2;
	public static final int LOG_ERROR = 3;
	public static final int LOG_VERBOSE = 4;
	public static final boolean DEBUG = true;

	public static void INFO(String sTAG, String sTEXT) {
		Log.i(sTAG, sTEXT);

	}

	/**
	 * Levels 0 to 4 map to debug, info, warn, error and verbose, and any other value logs nothing;
	 * DEBUG is a constant true, so every known level is written.
	 */
	public static void debugMessage(int pLEVEL, String pTAG, String pTEXT) {
		if (DEBUG)
		{
			switch (pLEVEL) {
			case LOG_DEBUG:
				Log.d(pTAG, pTEXT);
				break;
			case LOG_INFO:
				Log.i(pTAG, pTEXT);
				break;
			case LOG_WARN:
				Log.w(pTAG, pTEXT);
				break;
			case LOG_ERROR:
				Log.e(pTAG, pTEXT);
				break;

			case LOG_VERBOSE:
				Log.v(pTAG, pTEXT);
				break;

			default:
				break;
			}
		}
	}
}

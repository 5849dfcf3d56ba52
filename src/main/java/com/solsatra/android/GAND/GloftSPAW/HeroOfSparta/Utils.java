/*
 * Measures named intervals: initTimer stores a start time under a name, and endTimer removes it
 * and logs the elapsed milliseconds.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import java.util.HashMap;

/** Times named steps and logs their milliseconds through GLDebug. */
public class Utils {
	static HashMap<String, Long> mTimers = new HashMap<String, Long>();

	public static synchronized void initTimer(String name) {
		mTimers.put(name, System.currentTimeMillis());
	}

	public static synchronized void endTimer(String name) {
		// An unknown or already ended name logs nothing.
		Long start = mTimers.remove(name);
		if (start != null)
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "Utils", name + ": " + (System.currentTimeMillis() - start) + " ms");
	}
}

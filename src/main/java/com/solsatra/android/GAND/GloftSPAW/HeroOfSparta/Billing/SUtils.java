package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import android.content.Context;

/** Keeps the context for the Billing classes. */
public class SUtils {
	static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}
}

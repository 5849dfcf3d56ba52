/*
 * Holds one unlock profile, read from the java.util.Properties table that ServerInfo loads.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import java.util.Properties;

/** A billing profile: how the game is unlocked, its price and the offer's texts. */
public class Profile {
	String mBilling_type;
	String mPrice;
	boolean mDoubleOption;
	String mGamePriceFmt;
	String mDoubleOptionString;
	String mDoubleOptionString_2;

	/**
	 * A missing key leaves its field null, and double_option is true only for the text "true" in
	 * any letter case.
	 */
	Profile(Properties p) {
		mBilling_type = p.getProperty("billing_type");
		mPrice = p.getProperty("price");
		mDoubleOption = Boolean.parseBoolean(p.getProperty("double_option"));
		mGamePriceFmt = p.getProperty("menu_game_price_fmt");
		mDoubleOptionString = p.getProperty("menu_double_option");
		mDoubleOptionString_2 = p.getProperty("menu_double_option_2");
	}

	public void setBilling_type(String billingType) {
		mBilling_type = billingType;
	}
}

/*
 * Loads a billing profile into the shared static mUnlockProfile, either from the network or from
 * the bundled offline_profiles raw resource, and serves its fields through getters. Whichever read
 * succeeds last wins, and the getters need one read to have run first.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import android.content.Context;

import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.HttpClient;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the billing profile for unlocking the game, online from PROFILES_URL or offline from the
 * app's raw resource, in java.util.Properties form.
 */
public class ServerInfo {
	static String PROFILES_URL = "http://dl.example/hdplus/android/hero_sparta_demo/oem/ml/3.1.9/profiles.txt";

	static Profile mUnlockProfile;

	/**
	 * mUnlockProfile is replaced only once the whole stream has parsed as UTF-8 properties, so a
	 * failed read keeps the previous profile.
	 */
	static void read(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(new InputStreamReader(in, "UTF-8"));
		in.close();
		mUnlockProfile = new Profile(p);
	}

	/**
	 * Returns false on any IOException from the download, and the client is closed either way.
	 */
	public boolean getUpdateProfileInfo() {
		HttpClient client = new HttpClient();
		try {
			read(client.getInputStream(PROFILES_URL));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			client.close();
		}
	}

	public void getOfflineProfilesInfo(Context context) {
		try {
			read(context.getResources().openRawResource(R.raw.offline_profiles));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Profile getUnlockProfile() {
		return mUnlockProfile;
	}

	public boolean suportDoubleOption() {
		return mUnlockProfile.mDoubleOption;
	}

	/** The price line, with the profile's price in place of its %. */
	public static String getMenuGamePriceFmt() {
		// Every % is replaced, so "Full game: %!" with the price "3 €" gives "Full game: 3 €!".
		return mUnlockProfile.mGamePriceFmt.replace("%", mUnlockProfile.mPrice);
	}

	public static String getMenuDoubleOptionString() {
		return mUnlockProfile.mDoubleOptionString;
	}

	public static String getMenuDoubleOptionString_2() {
		return mUnlockProfile.mDoubleOptionString_2;
	}
}

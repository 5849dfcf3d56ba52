package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import android.content.Context;
import android.provider.Settings;

import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.EncryptFile;

import java.io.File;
import java.io.IOException;

/**
 * The game is a demo until it is bought: a licence record holding this device's id, kept
 * encrypted in the app's private files, makes it full.
 */
public class LicenseManagement {
	static final String LICENSE_FILE = "hos.lic";

	public static void setContext(Context context) {
		SUtils.setContext(context);
	}

	static File licenseFile() {
		return new File(SUtils.mContext.getFilesDir(), LICENSE_FILE);
	}

	static String deviceId() {
		return Settings.Secure.getString(SUtils.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isDemo() {
		if (!licenseFile().exists())
			return true;
		try {
			byte[] record = new byte[64];
			int len = new EncryptFile(licenseFile().getPath()).read(record);
			return len <= 0 || !new String(record, 0, len).equals(deviceId());
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	/** Asks the billing service whether the game was paid for; if so, stores the licence record. */
	public static boolean ValidateGame() {
		if (!AndroidBilling.isPaid())
			return false;
		try {
			new EncryptFile(licenseFile().getPath()).write(deviceId().getBytes());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}

/*
 * Robolectric tests of the demo licence and the billing profiles. Each test launches HeroOfSparta
 * by class name, can drive a purchase through the AndroidBilling screen and a restart, and checks
 * the demo flags, the licence record's tie to the device id and the profile texts.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.EncryptFile;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.GameInstaller;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.HeroOfSparta;
import com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<HeroOfSparta> controller;
	HeroOfSparta game;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(tmp);
		// mPaid is static and outlives a test, so every test begins unpaid.
		AndroidBilling.mPaid = false;
		// A fixed device id, which the stored licence record must match.
		Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0b7d1e4a56");
	}

	void start() {
		// as the installer starts it
		controller = Robolectric.buildActivity(HeroOfSparta.class, new Intent().setClassName(Phone.app(), GameInstaller.class.getPackage().getName() + ".HeroOfSparta")).setup();
		game = controller.get();
	}

	/**
	 * A fresh activity makes the game look at the licence and the profiles again instead of
	 * keeping what the last one saw.
	 */
	void restart() {
		controller.pause().stop().destroy();
		start();
	}

	/** LaunchBilling, the billing screen's answer handed back to the game. */
	int buy() {
		HeroOfSparta.LaunchBilling();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		// AndroidBilling picks its result and finishes inside onCreate, so setup() alone yields
		// the result code.
		Activity billing = Robolectric.buildActivity(AndroidBilling.class, request.intent).setup().get();
		assertTrue(billing.isFinishing());
		int result = shadowOf(billing).getResultCode();
		// Delivers the code to the game as its onActivityResult would receive it.
		shadowOf(game).receiveResult(request.intent, result, null);
		return result;
	}

	@Test
	public void newInstallIsADemoAndAnUnpaidPurchaseKeepsIt() {
		start();
		assertEquals(1, HeroOfSparta.IsDemo());
		assertEquals(1, HeroOfSparta.getVersionMode());
		// The billing screen answers RESULT_CANCELED while mPaid is false, and both demo flags
		// stay 1.
		assertEquals(Activity.RESULT_CANCELED, buy());
		assertEquals(1, HeroOfSparta.IsDemo());
		assertEquals(1, HeroOfSparta.getVersionMode());
	}

	@Test
	public void paidPurchaseUnlocksTheGameForThisDeviceOnly() {
		start();
		AndroidBilling.mPaid = true;
		assertEquals(Activity.RESULT_OK, buy());
		assertEquals(0, HeroOfSparta.getVersionMode());
		// Clearing mPaid before the restart shows that full mode now comes from the stored record,
		// not from the billing answer.
		AndroidBilling.mPaid = false;
		restart();
		assertEquals(0, HeroOfSparta.IsDemo());
		assertEquals(0, HeroOfSparta.getVersionMode());
		// A different device id no longer matches the record's text, so isDemo reports demo again.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
		assertEquals(1, HeroOfSparta.IsDemo());
	}

	@Test
	public void profilesComeFromTheServerElseOfflineWithSmsBilling() throws Exception {
		start();
		// With nothing served, the profile comes from the offline resource: SMS billing at 2.99
		// EUR.
		assertEquals("SMS", ServerInfo.mUnlockProfile.mBilling_type);
		assertEquals("2.99 EUR", ServerInfo.mUnlockProfile.mPrice);
		Files.write(Phone.servedFile("profiles.txt").toPath(), "billing_type=WAP\nprice=1.99 USD\n".getBytes());
		restart();
		assertEquals("WAP", ServerInfo.mUnlockProfile.mBilling_type);
		assertEquals("1.99 USD", ServerInfo.mUnlockProfile.mPrice);
	}

	@Test
	public void doubleOptionAndItsTextsComeFromTheProfile() throws Exception {
		// The text is written as UTF-8 because ServerInfo reads properties as UTF-8, which keeps
		// the euro sign intact. GetDoubleOptionText1 is the price line with % replaced by the
		// price.
		Files.write(Phone.servedFile("profiles.txt").toPath(), ("double_option=true\nprice=3 \u20ac\nmenu_game_price_fmt=Full game: %!\n"
				+ "menu_double_option=Buy\nmenu_double_option_2=Later\n").getBytes("UTF-8"));
		start();
		assertEquals(1, HeroOfSparta.IsDoubleOption());
		assertEquals("Full game: 3 \u20ac!", new String(HeroOfSparta.GetDoubleOptionText1()));
		assertEquals("Buy", new String(HeroOfSparta.GetDoubleOptionText2()));
		assertEquals("Later", new String(HeroOfSparta.GetDoubleOptionText3()));
		Files.write(Phone.servedFile("profiles.txt").toPath(), "double_option=false\n".getBytes());
		restart();
		assertEquals(0, HeroOfSparta.IsDoubleOption());
	}

	@Test
	public void encryptFileReadsBackWhatItWroteNotInTheClear() throws Exception {
		File file = tmp.newFile("record");
		byte[] text = "3f2a9c0b7d1e4a56".getBytes();
		new EncryptFile(file.getPath()).write(text);
		// The file must not hold the id's first characters in the clear, and read returns the byte
		// count, here 16.
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("3f2a9c0b"));
		byte[] back = new byte[64];
		int len = new EncryptFile(file.getPath()).read(back);
		assertEquals("3f2a9c0b7d1e4a56", new String(back, 0, len));
	}
}

package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta.Billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the billing service, which is not rebuilt here. It answers unpaid: it finishes at
 * once with RESULT_CANCELED. Only a test sets mPaid; then it finishes with RESULT_OK, and
 * LicenseManagement.ValidateGame() hears paid.
 */
public class AndroidBilling extends Activity {
	static boolean mPaid = false;

	static boolean isPaid() {
		return mPaid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(isPaid() ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}

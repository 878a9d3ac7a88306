package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. Billing is
 * supported, and every purchase comes back unpaid (CANCELED) unless a test calls setPaysForTest.
 */
public class MarketBillingService {

	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

	public interface PurchaseListener {
		void onPurchaseStateChange(String productId, PurchaseState state);
	}

	private static boolean pays = false;

	// For tests only
	public static void setPaysForTest(boolean value) {
		pays = value;
	}

	public boolean checkBillingSupported() {
		return true;
	}

	// The real service shows its checkout over the activity; this one answers on its UI thread
	public void requestPurchase(Activity activity, final String productId, final PurchaseListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onPurchaseStateChange(productId, pays ? PurchaseState.PURCHASED : PurchaseState.CANCELED);
			}
		});
	}
}

package com.dorravan.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

/**
 * Holds the app's link to Google Play's billing service while it runs, and hands it to
 * BillingHelper.
 */
public class BillingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.instantiateHelper(this, new MarketBillingService());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		BillingHelper.instantiateHelper(null, null);
		super.onDestroy();
	}
}

package com.dorravan.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.MarketBillingService;
import com.android.vending.billing.MarketBillingService.PurchaseState;

/**
 * Purchases through the store link that BillingService holds. When the store answers a purchase
 * request, latestPurchase is set and the completed handler gets a message.
 */
public class BillingHelper {

	private static Context mContext;
	private static MarketBillingService mService;
	private static Handler mCompletedHandler;

	public static Purchase latestPurchase;

	static void instantiateHelper(Context context, MarketBillingService service) {
		mContext = context;
		mService = service;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	// False until BillingService runs
	public static boolean isBillingSupported() {
		return mService != null && mService.checkBillingSupported();
	}

	public static void requestPurchase(Activity activity, String productId) {
		mService.requestPurchase(activity, productId, new MarketBillingService.PurchaseListener() {
			public void onPurchaseStateChange(String productId, PurchaseState state) {
				latestPurchase = new Purchase(productId, state);
				if (mCompletedHandler != null)
					mCompletedHandler.sendEmptyMessage(0);
			}
		});
	}

	public static void stopService() {
		if (mContext != null)
			mContext.stopService(new Intent(mContext, BillingService.class));
	}
}

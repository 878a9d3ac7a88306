/*
 * Pairs a product id with the store's reported state for it; isPurchased counts only PURCHASED as
 * bought.
 */
package com.dorravan.billing;

import com.android.vending.billing.MarketBillingService.PurchaseState;

/**
 * The store's answer to one purchase request.
 */
public class Purchase {
	public String productId;
	public PurchaseState purchaseState;

	public Purchase(String productId, PurchaseState purchaseState) {
		this.productId = productId;
		this.purchaseState = purchaseState;
	}

	public boolean isPurchased() {
		return purchaseState == PurchaseState.PURCHASED;
	}
}

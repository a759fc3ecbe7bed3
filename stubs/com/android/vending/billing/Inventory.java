// Stand-in for the Google Play billing helper's Inventory (com.android.vending.billing), which is
// not served. Own code written from PaymentManagerGooglePlay's calls: the SKU details and the owned
// (not yet consumed) purchases one inventory query found.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// Purchases are kept as a list here, so two purchases of one SKU both stay, while the real
		// Inventory keys them by SKU.
		mPurchases.add(p);
	}
}

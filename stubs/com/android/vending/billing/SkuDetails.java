// Stand-in for the Google Play billing helper's SkuDetails (com.android.vending.billing), which is
// not served. Own code written from PaymentManagerGooglePlay's calls: the price of one SKU.
package com.android.vending.billing;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}

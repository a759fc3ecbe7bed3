// Stand-in for the Amazon In-App Purchasing SDK's Receipt (com.amazon.device.iap.model): one paid
// purchase of a SKU.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("receiptId", receiptId);
            o.put("sku", sku);
            o.put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
        }
        return o;
    }
}

// Stand-in for the Amazon In-App Purchasing SDK's Receipt (com.amazon.device.iap.model): one paid
// purchase of a SKU.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * toJSON here gives only receiptId and sku, while the SDK's Receipt also writes the product
     * type and dates.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("receiptId", receiptId);
            o.put("sku", sku);
        } catch (JSONException e) {
        }
        return o;
    }
}

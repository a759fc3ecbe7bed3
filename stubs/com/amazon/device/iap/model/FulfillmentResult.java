// Stand-in for the Amazon In-App Purchasing SDK's FulfillmentResult (com.amazon.device.iap.model):
// what the app tells PurchasingService.notifyFulfillment about a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * Only FULFILLED exists here, while the SDK enum also has UNAVAILABLE.
     */
    FULFILLED
}

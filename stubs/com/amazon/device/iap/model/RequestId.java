// Stand-in for the Amazon In-App Purchasing SDK's RequestId (com.amazon.device.iap.model): a unique
// id for each request made to PurchasingService, read through toString().
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}

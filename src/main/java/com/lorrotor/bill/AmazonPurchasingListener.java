package com.lorrotor.bill;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.lorrotor.androidplugin.UnityChatPlugin;

import java.util.HashMap;

/**
 * Routes Amazon Appstore purchasing callbacks to the manager and to the Unity plugin.
 */
public class AmazonPurchasingListener implements PurchasingListener {
    // Create a string to use for all of our log statements so we can filter on it
    private static final String TAG = "tttt_AmazonPurchasingListener";

    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager){
        this.iapManager = iapManager;
    }

    /**
     * Stores the Amazon user id and marketplace, or clears them when the request did not succeed.
     *
     * @param userDataResponse
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {

        Log.d(TAG, "onUserDataResponse");
        Log.d(TAG, "requestId (" + userDataResponse.getRequestId() + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "SUCCESSFUL get user id (" + userDataResponse.getUserData().getUserId() + ", marketplace (" + userDataResponse.getUserData().getMarketplace() + ") ");
                iapManager.setAmazonUserId(userDataResponse.getUserData().getUserId(), userDataResponse.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "FAILED, status code is " + status);
                // FAILED and NOT_SUPPORTED clear any stored user id and marketplace.
                iapManager.setAmazonUserId(null, null);
                break;
        }
    }



    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getProductData}. For each
     * SKU, an application can get the title and description of a product.
     *
     * @param productDataResponse the ProductDataResponse containing the requested SKU data
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                Log.d(TAG, "Query inventory was successful.");
                HashMap<String,String> skuToPrice = new HashMap<>();
                for (final Product product : productDataResponse.getProductData().values()) {
                    Log.d(TAG, "item:"+product.getSku()+" "+product.getPrice());
                    skuToPrice.put(product.getSku(),product.getPrice());
                }
                // Unity is only told about prices when at least one product came back.
                if(!skuToPrice.isEmpty()){
                    UnityChatPlugin.onGetSkuDetailPrice(skuToPrice);
                }
                Log.d(TAG, "onProductDataResponse: " + productDataResponse.getUnavailableSkus().size() + " unavailable skus");

                // Available SKUs are enabled before unavailable ones are disabled, so a SKU in
                // both sets would end up disabled.
                this.iapManager.enablePurchaseForSkus(productDataResponse.getProductData());
                this.iapManager.disablePurchaseForSkus(productDataResponse.getUnavailableSkus());

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                // Any non-successful product query blocks every purchase.
                this.iapManager.disableAllPurchases();
                break;
        }
    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getPurchaseUpdates}.
     *
     * @param purchaseUpdatesResponse the PurchaseUpdatesResponse which contains details about all of the users previous transactions and revocations.
     */
    @Override
    public void onPurchaseUpdatesResponse(
            final PurchaseUpdatesResponse purchaseUpdatesResponse) {

        final String userId = purchaseUpdatesResponse.getUserData().getUserId();

        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus()
                + ") userId (" + userId + ")");

        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                this.iapManager.setAmazonUserId(purchaseUpdatesResponse.getUserData().getUserId(), purchaseUpdatesResponse.getUserData().getMarketplace());

                // hand every received receipt to the manager
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    iapManager.handleReceipt(receipt, purchaseUpdatesResponse.getUserData(), purchaseUpdatesResponse.getRequestId().toString());
                }

                // This applies when there are additional purchase updates
                if (purchaseUpdatesResponse.hasMore()) {
                    // Passing false asks the SDK for the next batch instead of starting over. Each
                    // batch arrives in a new call to this method, so deliverPaidReceipts below runs
                    // once per batch.
                    PurchasingService.getPurchaseUpdates(false);
                }

                this.iapManager.deliverPaidReceipts();

                break;

            case FAILED:
            case NOT_SUPPORTED:
                // Same reaction as a failed product query: all purchases are disabled.
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                this.iapManager.disableAllPurchases();
                break;
        }
    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#purchase}. Upon invoking
     * this api, Amazon Appstore will display the native user interface to handle the purchase.
     * One can then obtain the result of the purchase through this callback.
     *
     * @param purchaseResponse the PurchaseResponse that is used to get the details of the status of request
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        final AmazonPaymentManager payManager = PaymentManager.singletonAmazon();

        try {
            switch (status) {
                case SUCCESSFUL:

                    final Receipt receipt = purchaseResponse.getReceipt();
                    this.iapManager.setAmazonUserId(purchaseResponse.getUserData().getUserId(), purchaseResponse.getUserData().getMarketplace());

                    Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                    // Only requests found in amazonRequestIDOrderList get a receipt-id entry, and
                    // the link is made before handleReceipt runs.
                    if (payManager.amazonRequestIDOrderList.containsKey(requestId)) {
                        payManager.amazonReceiptIDList.put(receipt.getReceiptId(), payManager.amazonRequestIDOrderList.get(requestId));
                    }

                    this.iapManager.handleReceipt(receipt, purchaseResponse.getUserData(), requestId);
                    break;

                // FAILED, INVALID_SKU and NOT_SUPPORTED all end in purchaseFailed().
                case FAILED:
                    Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    this.iapManager.purchaseFailed();
                    break;

                case INVALID_SKU:
                    Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                    Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    this.iapManager.purchaseFailed();

                    break;

                // Unlike the other non-successful statuses, this calls neither purchaseFailed nor
                // handleReceipt.
                case ALREADY_PURCHASED:
                    Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                    break;

                case NOT_SUPPORTED:
                    Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    this.iapManager.purchaseFailed();
                    break;
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Runs for every status and after a caught error, since it sits outside the try.
        payManager.setState(PaymentManager.STATE_IDLE);
    }

}

/*
 * Tracks Amazon in-app purchases from receipt to delivery. handleReceipt writes each receipt into
 * the purchases table through AmazonPurchaseDataSource, and deliver then posts it to the game
 * server on an AsyncTask; only a server success moves the row from PAID to FULFILLED and tells
 * PurchasingService and the engine. deliverPaidReceipts retries rows that are still PAID and needs
 * setAmazonUserId first. The SKU gate, the user, the marketplace and the receipt-to-SKU map live
 * only in memory, while the in-flight guard and the order ids are shared through the
 * AmazonPaymentManager singleton.
 */
package com.lorrotor.bill;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.bill.AmazonPurchaseDataSource.PurchaseStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Amazon user, the SKUs that may be bought and the local record of every receipt. A
 * receipt is recorded PAID, delivered to the game server's deliver URL with its order id, and on
 * success marked FULFILLED and reported to PurchasingService and the engine.
 */
public class AmazonIapManager {
    private static final String TAG = "tttt_AmazonIapManager";

    /**
     * One row of the purchases table; its status stays PAID until the server accepts the delivery.
     */
    public static class PurchaseRecord {
        private String receiptId;
        private String userId;
        private String orderId;
        private String requestId;
        private PurchaseStatus status;

        public String getReceiptId() {
            return receiptId;
        }

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public PurchaseStatus getStatus() {
            return status;
        }

        public void setStatus(PurchaseStatus status) {
            this.status = status;
        }
    }

    /**
     * Opened in the constructor and kept open for the life of this manager.
     */
    private final AmazonPurchaseDataSource dataSource;
    /**
     * Used only for the PAID query in deliverPaidReceipts; all other reads and writes go through
     * dataSource.
     */
    private final AmazonSQLiteHelper dbHelper;

    private String amazonUserId;
    private String amazonMarketplace;

    // SKU of each receipt handed in; a record read back from the database alone has none.
    private final Map<String, String> receiptSkus = new HashMap<String, String>();

    // SKUs named by a product answer; any other SKU may be bought unless all purchases are disabled.
    private final Map<String, Boolean> skuEnabled = new HashMap<String, Boolean>();
    /**
     * Nothing in this class sets it back, so once it is set, SKUs absent from skuEnabled stay
     * blocked; enablePurchaseForSkus can still reopen the SKUs it names.
     */
    private boolean allPurchasesDisabled = false;

    public AmazonIapManager(Context context) {
        dataSource = new AmazonPurchaseDataSource(context);
        dataSource.open();
        dbHelper = new AmazonSQLiteHelper(context);
    }

    public void setAmazonUserId(String userId, String marketplace) {
        amazonUserId = userId;
        amazonMarketplace = marketplace;
    }

    public void enablePurchaseForSkus(Map<String, Product> productData) {
        for (String sku : productData.keySet()) {
            skuEnabled.put(sku, true);
        }
    }

    public void disablePurchaseForSkus(Set<String> skus) {
        for (String sku : skus) {
            skuEnabled.put(sku, false);
        }
    }

    public void disableAllPurchases() {
        skuEnabled.clear();
        allPurchasesDisabled = true;
    }

    public boolean isPurchaseEnabled(String sku) {
        Boolean enabled = skuEnabled.get(sku);
        // A SKU mapped to false is blocked, and one mapped to true is allowed. An unmapped SKU is
        // allowed until disableAllPurchases, which also wipes the earlier true entries.
        return enabled != null ? enabled : !allPurchasesDisabled;
    }

    /**
     * Records the receipt as PAID (a receipt already recorded keeps its row) and delivers it unless
     * it was fulfilled before, in which case PurchasingService is told again. A receipt recorded
     * for another user is skipped.
     */
    public void handleReceipt(Receipt receipt, UserData userData, String requestId) {
        String receiptId = receipt.getReceiptId();
        // Stored before the record checks, so a later successful delivery can report the SKU.
        receiptSkus.put(receiptId, receipt.getSku());
        // The order id comes from the map the payment side fills; a receipt that map doesn't know
        // is stored with "", because order_id may not be null.
        String orderId = PaymentManager.singletonAmazon().amazonReceiptIDList.get(receiptId);
        dataSource.createPurchase(receiptId, requestId, userData.getUserId(), orderId == null ? "" : orderId, PurchaseStatus.PAID);
        PurchaseRecord record = dataSource.getPurchaseRecord(receiptId, userData.getUserId());
        // Null when the row belongs to another user; nothing is delivered then.
        if (record == null) {
            Log.d(TAG, "handleReceipt: no record of receipt " + receiptId + " for this user");
            return;
        }
        // A FULFILLED receipt is only confirmed again, and any status other than PAID or FULFILLED
        // does nothing.
        if (record.getStatus() == PurchaseStatus.FULFILLED) {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        } else if (record.getStatus() == PurchaseStatus.PAID) {
            deliver(record);
        }
    }

    /**
     * Delivers every receipt of the current user still recorded PAID.
     */
    public void deliverPaidReceipts() {
        if (amazonUserId == null) {
            return;
        }
        List<String> receiptIds = new ArrayList<String>();
        // The ids are collected and the cursor is closed before any delivery starts.
        Cursor cursor = dbHelper.getReadableDatabase().query("purchases", new String[]{"receipt_id"},
                "user_id = ? and status = ?", new String[]{amazonUserId, PurchaseStatus.PAID.toString()},
                null, null, null);
        while (cursor.moveToNext()) {
            receiptIds.add(cursor.getString(0));
        }
        cursor.close();
        for (String receiptId : receiptIds) {
            // Read again through dataSource so that the record carries its order id and status.
            PurchaseRecord record = dataSource.getPurchaseRecord(receiptId, amazonUserId);
            if (record != null) {
                deliver(record);
            }
        }
    }

    public void purchaseFailed() {
        // Lets doPayment, which refuses to start unless the state is idle, accept the next
        // purchase.
        PaymentManager.singletonAmazon().setState(PaymentManager.STATE_IDLE);
    }

    // A receipt already being delivered is not sent twice.
    private void deliver(final PurchaseRecord record) {
        final AmazonPaymentManager payManager = PaymentManager.singletonAmazon();
        final String receiptId = record.getReceiptId();
        // The key is removed when the answer comes back, whatever the answer is, so a failed
        // delivery can be tried again later, e.g. by deliverPaidReceipts.
        if (payManager.amazonDeleveringIDList.containsKey(receiptId)) {
            return;
        }
        payManager.amazonDeleveringIDList.put(receiptId, record.getOrderId());

        final JSONObject sendData = new JSONObject();
        try {
            sendData.put("orderId", record.getOrderId());
            sendData.put("receiptId", receiptId);
            sendData.put("userId", record.getUserId());
            sendData.put("marketplace", amazonMarketplace);
        } catch (JSONException e) {
        }
        Log.d(TAG, "deliver: " + sendData);
        // The post runs off the main thread, and onPostExecute runs back on it.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return URLConnectionHelper.post(payManager._deliverUrl, sendData);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                payManager.amazonDeleveringIDList.remove(receiptId);
                payManager.complainLocalError(result);
                // A local failure or a server error leaves the row PAID, ready for a later retry.
                if (URLConnectionHelper.getLocalError(result) != 0
                        || payManager.checkServerResponse(result, "Deliver", new String[]{}, false) != 0) {
                    return;
                }
                // Only the change from PAID reports the purchase, so it is reported once.
                if (dataSource.updatePurchaseStatus(receiptId, PurchaseStatus.PAID, PurchaseStatus.FULFILLED)) {
                    PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
                    String sku = receiptSkus.get(receiptId);
                    // A receipt handed in before a restart has no SKU in memory and is reported
                    // with an empty one.
                    UnityChatPlugin.notifyPaySuccess(sku == null ? "" : sku, result.optString("remark"));
                }
            }
        }.execute();
    }
}

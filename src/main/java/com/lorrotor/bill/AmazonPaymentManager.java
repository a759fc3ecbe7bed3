/*
 * Runs an Amazon Appstore purchase as a small state machine on the shared PaymentManager state.
 * The state is IDLE, then GETTING_PAYMENT_ORDER while the game server is asked for an order id,
 * then PURCHASING_IAP_ITEM once PurchasingService.purchase starts. A failed order request returns
 * the state to IDLE; after the purchase starts, the receipt reaches AmazonIapManager through the
 * registered listener. doInit must run before doPayment, because it creates iapManager and sets
 * the support and init flags.
 */
package com.lorrotor.bill;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.lorrotor.androidplugin.Utility;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Appstore payments. init(activity, urls) registers the purchasing listener and asks for
 * the user and the purchase updates; doPayment gets an order id from the request URL, then starts
 * the Amazon purchase, whose receipt AmazonIapManager delivers.
 */
public class AmazonPaymentManager extends PaymentManager {
    protected AmazonIapManager iapManager;

    AmazonPaymentManager() {
    }

    @Override
    protected void doInit(Boolean isRetry) {
        Context context = _parentActvity.getApplicationContext();
        iapManager = new AmazonIapManager(context);
        // The listener is registered before getUserData and getPurchaseUpdates, because it
        // receives their answers.
        PurchasingService.registerListener(context, new AmazonPurchasingListener(iapManager));
        _isSupport = true;
        _isInited = true;
        setState(STATE_IDLE);
        PurchasingService.getUserData();
        // false asks only for the updates since the last call.
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * productID is the SKU. The order request posts {"productId": productID} and needs "orderId" in
     * the answer; the Amazon request id is then linked to that order id.
     */
    @Override
    public void doPayment(final String productID, Boolean isRetry) {
        Log.d(TAG, "AmazonPaymentManager.doPayment " + productID);
        if (!_isInited || !_isSupport || !iapManager.isPurchaseEnabled(productID)) {
            complain(Utility.getString(UnityPlayer.currentActivity, "payment_not_support"));
            return;
        }
        // Only one payment runs at a time: any state but idle is refused as busy.
        if (getState() != STATE_IDLE) {
            complain(Utility.getString(UnityPlayer.currentActivity, "payment_busy"));
            return;
        }
        // A retry keeps the progress dialog that is already shown.
        if (!isRetry)
            showProcessDlg();
        setState(STATE_GETTING_PAYMENT_ORDER);
        final JSONObject sendData = new JSONObject();
        try {
            sendData.put("productId", productID);
        } catch (JSONException e) {
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return URLConnectionHelper.post(_requestUrl, sendData);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                complainLocalError(result);
                // Either failure ends the payment before Amazon is involved.
                if (URLConnectionHelper.getLocalError(result) != 0 || checkServerResponse(result,
                        Utility.getString(UnityPlayer.currentActivity, "payment_step_order"), new String[]{"orderId"}, false) != 0) {
                    setState(STATE_IDLE);
                    return;
                }
                setState(STATE_PURCHASING_IAP_ITEM);
                RequestId requestId = PurchasingService.purchase(productID);
                // Keyed by the request id's text, so the purchase answer, which carries that id,
                // can find its order.
                amazonRequestIDOrderList.put(requestId.toString(), result.optString("orderId"));
            }
        }.execute();
    }
}

// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (com.amazon.device.iap), which
// is not served. Own code written from the calls of com.lorrotor.bill. It plays the Appstore too:
// user data answers one local user; a purchase answers FAILED (unpaid) unless a test called
// testSetReceipt, in which case it answers SUCCESSFUL with a receipt of that id for the SKU bought;
// receipts stay unfulfilled until notifyFulfillment(FULFILLED), and every purchase-updates answer
// carries the unfulfilled ones. Answers reach the registered listener on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PurchasingService {
    /** The one local user the stand-in knows. */
    public static final UserData LOCAL_USER = new UserData("local-user", "US");
    /** Receipt ids told FULFILLED, in order. */
    public static final List<String> fulfilledReceipts = Collections.synchronizedList(new ArrayList<String>());

    private static final List<Receipt> sUnfulfilled = new ArrayList<Receipt>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener sListener;
    private static String sNextReceiptId;

    private PurchasingService() {
    }

    /** Test call: the next purchase is paid and answers a receipt with this id. */
    public static synchronized void testSetReceipt(String receiptId) {
        sNextReceiptId = receiptId;
    }

    /** Test call: forgets receipts, fulfilments and the listener. */
    public static synchronized void testReset() {
        sUnfulfilled.clear();
        fulfilledReceipts.clear();
        sNextReceiptId = null;
        sListener = null;
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return id;
    }

    /**
     * The reset flag is ignored, and every answer lists all unfulfilled receipts with hasMore
     * false. The SDK, with reset false, returns only purchases made since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<Receipt>(sUnfulfilled);
        }
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, LOCAL_USER, receipts, false));
            }
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final Receipt receipt;
        synchronized (PurchasingService.class) {
            receipt = sNextReceiptId == null ? null : new Receipt(sNextReceiptId, sku);
            sNextReceiptId = null;
            if (receipt != null) sUnfulfilled.add(receipt);
        }
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(id, receipt != null
                        ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, receipt));
            }
        });
        return id;
    }

    /**
     * The result argument is ignored, so any call removes the receipt; the SDK also accepts
     * UNAVAILABLE, which does not mark the receipt fulfilled.
     */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt r : sUnfulfilled) {
            if (r.getReceiptId().equals(receiptId)) {
                sUnfulfilled.remove(r);
                fulfilledReceipts.add(receiptId);
                return;
            }
        }
    }

    private static synchronized void answer(Runnable r) {
        if (sListener != null) sHandler.post(r);
    }
}

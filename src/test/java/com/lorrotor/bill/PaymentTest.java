/*
 * Exercises the Google Play and Amazon payment managers against a local GameServer and against
 * IabHelper and PurchasingService driven through their test hooks; setUp resets their static state
 * together with the manager singletons. Google tests follow the manager's state: init ends in
 * STATE_IDLE, doPayment asks the server for an order id and reaches STATE_PURCHASING_IAP_ITEM, and
 * the purchase screen's result is fed back through the activity. A delivery to pay/google/deliver
 * then ends in a NotifyPaySuccess engine call. Amazon tests follow receipts into
 * AmazonPurchaseDataSource, whose records go from PAID to FULFILLED once delivered. Failures are
 * seen in the latest alert dialog's message and in the server's request counts.
 */
package com.lorrotor.bill;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.IabHelper;
import com.lorrotor.androidplugin.UnityActivity;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.Utility;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() {
        // Singletons are cleared so that each test's init runs against this test's server and
        // activity.
        PaymentManagerGooglePlay._instance = null;
        PaymentManager._instanceAmazon = null;
        IabHelper.testReset();
        PurchasingService.testReset();
        UnityPlayer.sentMessages.clear();
        server = GameServer.start();
        UnityChatPlugin.HttpHost = server.url();
        // Activity that the managers start the purchase screen from and show alerts on.
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drains the looper and sleeps 10 ms, for up to 500 rounds (about five seconds), and fails if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects the JSON text of every engine call for this method in order, so size() counts the
     * calls.
     */
    private static List<String> sent(String method) {
        List<String> texts = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[1].equals(method)) texts.add(m[2]);
            }
        }
        return texts;
    }

    /**
     * Message of the most recent alert dialog, which is how the managers surface errors.
     */
    private String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The manager is ready once init has settled in STATE_IDLE.
     */
    private PaymentManagerGooglePlay googleReady() throws InterruptedException {
        PaymentManagerGooglePlay pm = PaymentManagerGooglePlay.getSingleton();
        pm.init(activity);
        waitFor(() -> pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        return pm;
    }

    // The purchase screen's answer comes back through UnityActivity.onActivityResult.
    private void googleBuy(PaymentManagerGooglePlay pm) throws Exception {
        googleBuy(pm, null);
    }

    // signature: what the answer carries in place of the store's signature, null to keep it
    private void googleBuy(PaymentManagerGooglePlay pm, String signature) throws Exception {
        // Orders item "gem"; reaching the purchasing state shows the order id came back and the
        // purchase screen was started.
        pm.doPayment(new JSONObject().put("item", "gem").toString(), false);
        waitFor(() -> pm.getState() == PaymentManagerGooglePlay.STATE_PURCHASING_IAP_ITEM);
        // The screen must have been started with RC_REQUEST, the request code its result comes
        // back under.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentManagerGooglePlay.RC_REQUEST, screen.requestCode);
        // Replacing the signature extra makes the answer fail verification.
        if (signature != null) {
            IabHelper.purchaseScreenResult.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
        }
        // Hands RESULT_OK and the prepared result to the activity, which passes them on to the
        // manager.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, IabHelper.purchaseScreenResult);
        waitFor(() -> pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
    }

    @Test
    public void googleStartUpSendsPricesAndDeliversOwnedPurchase() throws Exception {
        // An owned but undelivered purchase is found during init and delivered without any
        // purchase screen.
        IabHelper.testAddOwnedPurchase("gem");
        PaymentManagerGooglePlay pm = PaymentManagerGooglePlay.getSingleton();
        // Prices asked for before init are sent once init finishes, one entry per SKU.
        pm.getSkuDetail(new ArrayList<>(Arrays.asList("gem", "gold")));
        pm.init(activity);
        waitFor(() -> !sent("NotifyPaySuccess").isEmpty() && pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        assertTrue(pm.isSupport());
        // The key is fetched from pay/google/getkey only once.
        assertEquals(1, server.count("pay/google/getkey"));
        JSONObject prices = new JSONObject(sent("OnGetSkuDetailPrice").get(0));
        assertEquals(2, prices.length());
        assertEquals(IabHelper.SKU_PRICE, prices.getString("gold"));
        assertEquals("gem", new JSONObject(sent("NotifyPaySuccess").get(0)).getString("sku"));
        assertEquals(1, server.count("pay/google/deliver"));
    }

    @Test
    public void googleUnpaidPurchaseDeliversNothing() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        // Without testMakeNextPurchaseSucceed an order id is still requested, but nothing is
        // delivered.
        googleBuy(pm);
        assertEquals(1, server.count("pay/google/getorderid"));
        assertEquals(0, server.count("pay/google/deliver"));
        assertTrue(sent("NotifyPaySuccess").isEmpty());
    }

    @Test
    public void googlePaidPurchaseIsDeliveredAndConsumed() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        IabHelper.testMakeNextPurchaseSucceed();
        googleBuy(pm);
        // the purchase carries the game server's order id
        String purchaseData = IabHelper.purchaseScreenResult.getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA);
        assertEquals("O1", new JSONObject(purchaseData).getString("developerPayload"));
        waitFor(() -> !sent("NotifyPaySuccess").isEmpty() && pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        JSONObject paid = new JSONObject(sent("NotifyPaySuccess").get(0));
        assertEquals("gem", paid.getString("sku"));
        assertEquals("gem", paid.getString("remark"));
        // consumed: buying the same item again is not answered "already owned"
        googleBuy(pm);
        // This second buy was not made to succeed, so its response code is checked and deliveries
        // stay at one.
        assertEquals(1, IabHelper.purchaseScreenResult.getIntExtra(IabHelper.RESPONSE_CODE, -1));
        assertEquals(1, server.count("pay/google/deliver"));
    }

    @Test
    public void googlePurchaseWithForgedSignatureIsNotDelivered() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        IabHelper.testMakeNextPurchaseSucceed();
        // Any signature other than the store's fails verification; the alert shows the helper's
        // description of IABHELPER_VERIFICATION_FAILED and nothing is delivered.
        googleBuy(pm, "Zm9yZ2Vk");
        assertEquals(IabHelper.getResponseDesc(IabHelper.IABHELPER_VERIFICATION_FAILED), alertText());
        assertEquals(0, server.count("pay/google/deliver"));
        assertTrue(sent("NotifyPaySuccess").isEmpty());
    }

    @Test
    public void googlePricesAskedDuringAQueryComeWithTheNextAndABusyHelperFreesTheState() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        // The gold request arrives while the gem query runs and is held, so only one price message
        // comes back before the state returns to idle.
        pm.getSkuDetail(new ArrayList<>(Arrays.asList("gem")));
        pm.getSkuDetail(new ArrayList<>(Arrays.asList("gold"))); // while the query for gem runs
        waitFor(() -> sent("OnGetSkuDetailPrice").size() == 1 && pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        pm.getSkuDetail(new ArrayList<>(Arrays.asList("ruby")));
        waitFor(() -> sent("OnGetSkuDetailPrice").size() == 2);
        // The held gold SKU comes back in the second price message, the one answering the ruby
        // request.
        assertEquals(IabHelper.SKU_PRICE, new JSONObject(sent("OnGetSkuDetailPrice").get(1)).getString("gold"));

        // Starting a query directly leaves the helper busy; getSkuDetail then shows payment_busy
        // and returns the state to STATE_IDLE instead of leaving it stuck.
        pm.mHelper.queryInventoryAsync(false, null, (result, inventory) -> { }); // the helper is busy
        pm.getSkuDetail(new ArrayList<>(Arrays.asList("gem")));
        assertEquals(PaymentManagerGooglePlay.STATE_IDLE, pm.getState());
        assertEquals(Utility.getString(activity, "payment_busy"), alertText());
    }

    @Test
    public void googleServerErrorShowsItsMessage() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        pm.doPayment("{}", false); // no item: error_code 4
        waitFor(() -> server.count("pay/google/getorderid") == 1 && pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        // The server's error answer becomes the payment_order_failed alert.
        assertEquals(Utility.getString(activity, "payment_order_failed"), alertText());
    }

    @Test
    public void googlePurchaseIsDeliveredAtMostSixTimes() throws Exception {
        PaymentManagerGooglePlay pm = googleReady();
        // The same owned purchase is processed seven times; the delivery count climbs to six and
        // then stops.
        com.android.vending.billing.Purchase purchase = IabHelper.testAddOwnedPurchase("gem");
        for (int i = 1; i <= 7; i++) {
            // For i from 1 to 6 the expected count is i, and for i = 7 it stays at 6.
            final int expected = Math.min(i, 6);
            pm.processPurchase(purchase, false);
            waitFor(() -> server.count("pay/google/deliver") == expected && pm.getState() == PaymentManagerGooglePlay.STATE_IDLE);
        }
        // One more drain, so that a late seventh delivery would still be counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(6, server.count("pay/google/deliver"));
    }

    @Test
    public void checkServerResponseCodes() throws Exception {
        // Both managers must map the answers the same way: no error_code gives -1, error_code 4
        // gives -2, error_code 0 without orderId gives -3, and error_code 0 with every listed
        // field gives 0.
        String[] fields = {"orderId"};
        String[] answers = {"{}", "{\"error_code\":4}", "{\"error_code\":0}", "{\"error_code\":0,\"orderId\":\"O1\"}"};
        int[] codes = {-1, -2, -3, 0};
        for (int i = 0; i < answers.length; i++) {
            assertEquals(codes[i], new AmazonPaymentManager().checkServerResponse(new JSONObject(answers[i]), "x", fields, true));
            assertEquals(codes[i], PaymentManagerGooglePlay.getSingleton().checkServerResponse(new JSONObject(answers[i]), "x", fields, true));
        }
    }

    /**
     * Amazon init takes its URLs from the server; one drain completes it.
     */
    private AmazonPaymentManager amazonReady() throws InterruptedException {
        AmazonPaymentManager pm = PaymentManager.singletonAmazon();
        pm.init(activity, server.amazonUrls());
        shadowOf(getMainLooper()).idle();
        return pm;
    }

    /**
     * Buys gem and waits until an order id was requested and the state is back to STATE_IDLE;
     * whether anything is delivered depends on a receipt having been set.
     */
    private void amazonBuy(AmazonPaymentManager pm) throws InterruptedException {
        pm.doPayment("gem", false);
        waitFor(() -> server.count("pay/amazon/getorderid") > 0 && pm.getState() == PaymentManager.STATE_IDLE);
    }

    /**
     * Reads the record for a receipt and the store's local user, opening and closing the data
     * source around the read.
     */
    private AmazonIapManager.PurchaseRecord amazonRecord(String receiptId) {
        AmazonPurchaseDataSource data = new AmazonPurchaseDataSource(activity);
        data.open();
        AmazonIapManager.PurchaseRecord record = data.getPurchaseRecord(receiptId, PurchasingService.LOCAL_USER.getUserId());
        data.close();
        return record;
    }

    @Test
    public void amazonInitAndUnpaidPurchase() throws Exception {
        AmazonPaymentManager pm = amazonReady();
        assertTrue(pm.isSupport());
        assertEquals(PaymentManager.STATE_IDLE, pm.getState());
        amazonBuy(pm);
        assertEquals(0, server.count("pay/amazon/deliver"));
        assertTrue(sent("NotifyPaySuccess").isEmpty());
    }

    @Test
    public void amazonPaidPurchaseIsDeliveredOnce() throws Exception {
        AmazonPaymentManager pm = amazonReady();
        // With a receipt set, the purchase is delivered, its record marked FULFILLED, and R1
        // reported fulfilled to the store once.
        PurchasingService.testSetReceipt("R1");
        amazonBuy(pm);
        waitFor(() -> !sent("NotifyPaySuccess").isEmpty());
        JSONObject paid = new JSONObject(sent("NotifyPaySuccess").get(0));
        assertEquals("gem", paid.getString("sku"));
        assertEquals("gem", paid.getString("remark"));
        assertEquals(AmazonPurchaseDataSource.PurchaseStatus.FULFILLED, amazonRecord("R1").getStatus());
        assertEquals(Arrays.asList("R1"), PurchasingService.fulfilledReceipts);
        // the same receipt again is only told fulfilled again
        pm.iapManager.handleReceipt(new Receipt("R1", "gem"), PurchasingService.LOCAL_USER, "again");
        // A short wait and drain give a second delivery time to show, but none is expected.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, server.count("pay/amazon/deliver"));
        assertEquals(1, sent("NotifyPaySuccess").size());
    }

    @Test
    public void amazonPurchaseLeftPaidIsDeliveredByPurchaseUpdates() throws Exception {
        AmazonPaymentManager pm = amazonReady();
        String deliverUrl = pm._deliverUrl;
        // The delivery URL now points at a path the server answers with 404, so the receipt stays
        // PAID and the bad-status alert is shown.
        pm._deliverUrl = server.url() + "nowhere"; // answers 404
        PurchasingService.testSetReceipt("R2");
        amazonBuy(pm);
        waitFor(() -> server.count("/nowhere") == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Utility.getString(activity, "payment_bad_repsonse_status"), alertText());
        assertEquals(AmazonPurchaseDataSource.PurchaseStatus.PAID, amazonRecord("R2").getStatus());

        pm._deliverUrl = deliverUrl;
        // Once the URL is restored, asking for purchase updates delivers the PAID record and marks
        // it FULFILLED.
        PurchasingService.getPurchaseUpdates(false);
        waitFor(() -> !sent("NotifyPaySuccess").isEmpty());
        assertEquals(AmazonPurchaseDataSource.PurchaseStatus.FULFILLED, amazonRecord("R2").getStatus());
        assertEquals(Arrays.asList("R2"), PurchasingService.fulfilledReceipts);

        // a record left PAID that the Appstore no longer lists is delivered after the updates answer too
        AmazonPurchaseDataSource data = new AmazonPurchaseDataSource(activity);
        data.open();
        // R3 exists only in the local table, yet the updates answer still leads to its delivery,
        // which makes two NotifyPaySuccess calls.
        data.createPurchase("R3", "q", PurchasingService.LOCAL_USER.getUserId(), "O1", AmazonPurchaseDataSource.PurchaseStatus.PAID);
        data.close();
        PurchasingService.getPurchaseUpdates(false);
        waitFor(() -> sent("NotifyPaySuccess").size() == 2);
        assertEquals(AmazonPurchaseDataSource.PurchaseStatus.FULFILLED, amazonRecord("R3").getStatus());
    }

    @Test
    public void amazonDataSourceRules() {
        AmazonPurchaseDataSource data = new AmazonPurchaseDataSource(activity);
        data.open();
        AmazonPurchaseDataSource.PurchaseStatus paid = AmazonPurchaseDataSource.PurchaseStatus.PAID;
        AmazonPurchaseDataSource.PurchaseStatus fulfilled = AmazonPurchaseDataSource.PurchaseStatus.FULFILLED;
        data.createPurchase("R", "q1", "u", "O1", paid);
        data.createPurchase("R", "q2", "u", "O2", paid); // duplicate receipt: dropped
        // The first record is kept, and lookups also match the user id, so another user finds
        // nothing.
        assertEquals("O1", data.getPurchaseRecord("R", "u").getOrderId());
        assertNull(data.getPurchaseRecord("R", "someone-else"));
        // The update applies only while the record still has the given old status, and it returns
        // whether it changed anything.
        assertTrue(data.updatePurchaseStatus("R", paid, fulfilled));
        assertTrue(!data.updatePurchaseStatus("R", paid, fulfilled)); // stale: no longer PAID
        assertEquals(fulfilled, data.getPurchaseRecord("R", "u").getStatus());
        data.close();
    }
}

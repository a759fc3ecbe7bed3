/*
 * Handles login and payment through the GamePlatform SDK. applicationInit initializes the SDK with
 * the API key. Once UnityChatPlugin is initialized, activityCreate places the floating box, gets
 * the pay manager and starts login. Login results are stored in id, token and user_id, then posted
 * through myHandler, which passes them to notifyThirdPardLogin. purchaseItem chains three steps: a
 * game-server request for an out order id, a signed create-order request, and the SDK pay screen
 * fed with the create response. A purchase requested before login is parked and replayed after
 * login succeeds.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gionee.gamesdk.floatwindow.AccountInfo;
import com.gionee.gamesdk.floatwindow.GamePayCallBack;
import com.gionee.gamesdk.floatwindow.GamePayManager;
import com.gionee.gamesdk.floatwindow.GamePlatform;
import com.gionee.gamesdk.floatwindow.QuitGameCallback;
import com.gionee.gameservice.utils.LogUtils;
import com.gionee.gsp.GnEFloatingBoxPositionModel;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.network.Http;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GioneeManager implements IThirdPart {
    //开发者信息
    private static final String PRIVATE_KEY = "YOUR_GIONEE_PRIVATE_KEY";
    /**
     * apiKey is used twice: as the SDK init key and as the first value in the signed create-order
     * string.
     */
    public static final String apiKey = "YOUR_GIONEE_API_KEY";

    public GioneeManager() {}

    /**
     * The create-order response must carry this status before it reaches the pay screen; any other
     * status ends the purchase without a message.
     */
    private static final String CREATE_SUCCESS_RESPONSE_CODE = "200010000";
    private static final String DELIVER_TYPE = "1";//发货方式 1为自动发货
    /**
     * user_id is set from AccountInfo.mUserId on login and is the last signed field; submitTime is
     * rewritten on every create-order request.
     */
    String user_id = "";
    String submitTime = "";

    private GamePayManager mGamePayManager;
    @Override
    public String[] PermissionsList(Context context) {
        return null;
    }

    @Override
    public boolean isSupport() {
        try {
            Class.forName("com.gionee.gamesdk.floatwindow.GamePlatform");
        } catch (ClassNotFoundException e) {
            return  false;
        }
        return true;
    }

    @Override
    public void init(Activity activity) {
        Log.d("tttt","GioneeManager init");
    }

    @Override
    public void applicationInit(Application app) {
        GamePlatform.init(app,apiKey);
    }

    @Override
    public void applicationAttachBaseContext(Application app, Context baseContext) {
    }

    /**
     * id and token are filled by a successful login and stay empty until then. name is never
     * assigned in this class, so it is always reported as an empty string.
     */
    private String id = "";
    private String token = "";
    private String name = "";

    @Override
    public void activityCreate(Activity activity) {
        // If the plugin is not initialized, setup is skipped entirely: no floating box, no pay
        // manager and no automatic login.
        if(!UnityChatPlugin.isInit()){ return;}

        Log.d("gionee", "GioneeManager activityCreate");

        GamePlatform.setFloatingBoxOriginPosition(GnEFloatingBoxPositionModel.RIGHT_TOP);
        mGamePayManager = GamePayManager.getInstance();
        // Login starts as soon as the activity is created, before the floating-window permission
        // request.
        login();
        GamePlatform.requestFloatWindowsPermission(activity);
    }

    @Override
    public void activityDestroy(Activity activity) {
    }

    @Override
    public void activityResume(Activity activity) {
    }

    @Override
    public void activityPause(Activity activity) {
    }

    @Override
    public void activityStop(Activity activity) {
    }

    @Override
    public void activityStart(Activity activity) {
    }

    @Override
    public void activityRestart(Activity activity) {
    }

    @Override
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The SDK gets every activity result so its own login and pay screens can finish.
        GamePlatform.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void activityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public boolean OnMoveTaskToBack() {
        // The SDK quit dialog is shown and true is returned at once; the activity only finishes if
        // the user confirms in onQuit.
        GamePlatform.quitGame(UnityPlayer.currentActivity, new QuitGameCallback() {
            @Override
            public void onQuit() {
                Toast.makeText(UnityPlayer.currentActivity,"结束游戏",Toast.LENGTH_SHORT).show();
                UnityPlayer.currentActivity.finish();
            }
            @Override
            public void onCancel() {
                Toast.makeText(UnityPlayer.currentActivity,"取消退出",Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    @Override
    public void OnReportData(int datatype, String userInfo) {

    }

    @Override
    public void OngetUserSummary() {
        // The zone and role fields come from UnityChatPlugin.myself, and both zoneid and zonename
        // take ServerId.
        HashMap<String, String> extInfo = new HashMap<String, String>();
        extInfo.put("zoneid", String.valueOf(UnityChatPlugin.myself.ServerId));
        extInfo.put("zonename", String.valueOf(UnityChatPlugin.myself.ServerId));
        extInfo.put("roleid", String.valueOf(UnityChatPlugin.myself.UserId));
        extInfo.put("rolename", String.valueOf(UnityChatPlugin.myself.Name));
        extInfo.put("type", "map");
    }

    @Override
    public void autoBind() {
        // The stored id, token and name are sent again without a new login, so before any login
        // this reports empty strings.
        UnityChatPlugin.notifyThirdPardLogin(ThirdPartManager.ThirdPart.Gionee,id,token,name);
    }

    @Override
    public void login() {
        // Login always runs against the current Unity activity rather than a passed-in one.
        doSdkLogin(UnityPlayer.currentActivity);
    }

    void doSdkLogin(Activity activity) {

        Log.d("tttt","GioneeManager login");
        // Every outcome posts MSG_LOGIN_AUTO_ONEKEY, so Unity is notified on success, error and
        // cancel. The handler reads the id and token fields, not msg.obj.
        GamePlatform.loginAccount(activity, true, new GamePlatform.LoginListener() {

            @Override
            public void onSuccess(AccountInfo accountInfo) {
                String mPlayerId = accountInfo.mPlayerId;
                String mToken = accountInfo.mToken;
                id = mPlayerId;
                token = mToken;

                user_id = accountInfo.mUserId;
                // Posting through myHandler moves the notification out of the SDK callback and
                // onto the handler's looper.
                Message msg = new Message();
                msg.what = MSG_LOGIN_AUTO_ONEKEY;
                msg.obj = id;
                myHandler.sendMessage(msg);
                LogUtils.logd("AccountInfo", accountInfo.toString());
                // This replays a purchase parked by purchaseItem while no token existed. The field
                // is cleared before run() so the replay cannot park and loop again.
                if (purchaseAfterLogin != null) {
                    Runnable purchase = purchaseAfterLogin;
                    purchaseAfterLogin = null;
                    lastBuyTime = 0; // the repeat guard must not drop the purchase asked for before login
                    purchase.run();
                }
            }

            @Override
            public void onError(Object exception) {
                Toast.makeText(UnityPlayer.currentActivity,"登录失败:"+exception,Toast.LENGTH_SHORT).show();
                Message msg = new Message();
                msg.what = MSG_LOGIN_AUTO_ONEKEY;
                msg.obj = "";
                myHandler.sendMessage(msg);
            }

            @Override
            public void onCancel() {
                Toast.makeText(UnityPlayer.currentActivity,"取消登录",Toast.LENGTH_SHORT).show();
                Message msg = new Message();
                msg.what = MSG_LOGIN_AUTO_ONEKEY;
                msg.obj = "";
                myHandler.sendMessage(msg);
            }
        });
    }

    private static final int MSG_LOGIN_AUTO_ONEKEY = 2;
    private static final int MSG_DO_LOGIN = 3;
    /**
     * A Handler built without a Looper binds to the thread that constructs this manager.
     * MSG_DO_LOGIN reruns login, and MSG_LOGIN_AUTO_ONEKEY sends the stored login fields to Unity.
     */
    private Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_DO_LOGIN:
                    login();
                    break;
                case MSG_LOGIN_AUTO_ONEKEY:
                    Log.d("tttt","login success id: "+id+" name: "+name);
                    UnityChatPlugin.notifyThirdPardLogin(ThirdPartManager.ThirdPart.Gionee,id,token,name);
                    break;
            }

        }
    };

    /**
     * lastBuyTime holds the time in milliseconds of the last accepted purchase call. productId is
     * read by doSdkPay on success. outOrderId is written by the first request and read by the
     * second, and ourOrderJo keeps the first response's raw text.
     */
    long lastBuyTime = 0;
    private String productId;
    private String outOrderId;
    private String ourOrderJo;
    @Override
    public void purchaseItem(final String uin, final String serverId, String itemId, final String itemName, final String itemPrice, final String specialItemId) {
        Log.e("gionee","purchaseItem");

        final String transactionType = itemId;

        final long now = System.currentTimeMillis();
        // Example: with lastBuyTime at 10000, a call at 11500 has a gap of 1500, which is under
        // 2000, so it returns without buying. A call at 12000 passes and becomes the new
        // lastBuyTime.
        if(now - lastBuyTime < 2000)
            return;
        lastBuyTime = now;

        // With no token yet, the purchase is parked and login starts. A later call before login
        // overwrites purchaseAfterLogin, so only the newest one is kept.
        if(TextUtils.isEmpty(token)) {
            purchaseAfterLogin = new Runnable() {
                @Override
                public void run() {
                    purchaseItem(uin,serverId, transactionType, itemName, itemPrice, specialItemId);
                }
            };
            login();
            return;
        }
        // Stored before the requests so a later pay success reports it; a newer purchase
        // overwrites it.
        productId = transactionType ;
        final JSONObject jo = new JSONObject();
        try
        {
            try { new URL(UnityChatPlugin.HttpHost).getHost();} catch (MalformedURLException e) {e.printStackTrace();}
            // Defined first but executed only from getOutOrderId's onPostExecute, because its
            // signed body needs outOrderId.
            final AsyncTask<Void, Void, JSONObject> CreateOrder = new AsyncTask<Void, Void, JSONObject>(){
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    try
                    {
                        Http.HttpBuilder httpBuilder = new Http.HttpBuilder("https://pay.gionee.com/amigo/create/order");

                        // The signed string is the bare field values joined with no separators, in
                        // a fixed order: api_key, deal_price, deliver_type, out_order_no,
                        // player_id, subject, submit_time, total_fee, user_id. Changing the order
                        // or the fields changes the signed input.
                        StringBuilder beforeSign = new StringBuilder();

                        JSONObject body = new JSONObject();
                        beforeSign.append(apiKey);
                        body.put("api_key",apiKey);
                        {
                            // itemPrice is in hundredths and divided by 100 as a float, so "600"
                            // becomes the string "6.0". A non-numeric price throws and is caught
                            // below, which abandons the order.
                            String deal_price = "" +((float)Float.parseFloat(itemPrice)/((float)100));
                            beforeSign.append(deal_price);
                            body.put("deal_price",deal_price);
                            beforeSign.append(DELIVER_TYPE);
                            body.put("deliver_type", DELIVER_TYPE);
                            beforeSign.append(outOrderId);
                            body.put("out_order_no",outOrderId);
                            beforeSign.append(id);
                            body.put("player_id", id);
                            beforeSign.append(itemName);
                            body.put("subject",itemName);
                            // submit_time is local time as fourteen digits, from year down to
                            // second, and is kept in submitTime.
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                            java.sql.Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
                            submitTime = df.format(timeStamp);

                            beforeSign.append(submitTime);
                            body.put("submit_time",submitTime);
                            // total_fee repeats deal_price, so that value appears twice in the
                            // signed string.
                            beforeSign.append(deal_price);
                            body.put("total_fee",deal_price);
                            beforeSign.append(user_id);
                            body.put("user_id",user_id);


                            String sign = RSASignature.sign(beforeSign.toString(), PRIVATE_KEY,"UTF-8");
                            // The signature is added to the body after signing and is not part of
                            // the signed string itself.
                            body.put("sign",sign);
                        }
                        Log.e("gionee",beforeSign.toString());



                        // Any network or JSON failure falls into the catch and yields null, which
                        // onPostExecute treats as a silent stop.
                        String response = httpBuilder.body(body.toString().getBytes("UTF-8")).post();
                        return new JSONObject(response);
                    }
                    catch (Exception e)
                    {
                        Log.e("gionee",e.toString());
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(JSONObject json) {
                    if(json == null) return;
                    String jsonStr = json.toString().trim();
                    Log.d("gionee", jsonStr);
                    try {
                        // Only a matching status with a non-empty order_no reaches the pay screen.
                        // The whole response text, not just order_no, becomes the pay info.
                        if(CREATE_SUCCESS_RESPONSE_CODE.equals(json.get("status"))) {
                            String order_no = (String) json.get("order_no");
                            if ("".equals(order_no)){return;}
                            Log.d("gionee","orderNo:" + order_no);
                            doSdkPay(jsonStr);
                        }
                    } catch (JSONException e) {}
                }
            };
            // uin is parsed to an int. A non-numeric uin throws NumberFormatException, which the
            // JSONException catch here does not handle.
            jo.put("uin",Integer.parseInt(uin));
            jo.put("serverId",serverId);
            jo.put("transactionType",itemId);
            jo.put("remark",specialItemId);

            AsyncTask<Void, Void, JSONObject> getOutOrderId = new AsyncTask<Void, Void, JSONObject>(){
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    try {
                        // This first request posts uin, serverId, transactionType and remark to
                        // the game server's pay/gionee/getorderid route.
                        String response = new Http.HttpBuilder(UnityChatPlugin.HttpHost).appendqueryString("r","pay/gionee/getorderid").body(jo.toString().getBytes("utf-8")).post();
                        ourOrderJo = response;
                        return new JSONObject(response);
                    }catch (Exception e)
                    {
                        Log.e("gionee",e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(JSONObject json) {
                    if(json == null) return;

                    // optString gives an empty string when orderId is missing, and the
                    // create-order request still runs with that value.
                    outOrderId = json.optString("orderId");
                    Log.e("gionee","getoutOrderID:"+outOrderId);
                    CreateOrder.execute();
                }
            };

            // AsyncTask runs onPostExecute on the main thread, so the chain getOutOrderId, then
            // CreateOrder, then doSdkPay moves through it step by step.
            getOutOrderId.execute();
        }
        catch (JSONException ignored) {}
    }

    @Override
    public void getItemPrice(ArrayList<String> productidlist) {

    }

    /**
     * Holds at most one purchase waiting on login. Login success runs and clears it; error or
     * cancel leave it in place for the next successful login.
     */
    private Runnable purchaseAfterLogin = null;

    void doSdkPay(String payinfo) {
        // payinfo is the raw create-order response. On success Unity gets productId with an empty
        // second argument, while a failure only shows a toast and notifies nothing.
        mGamePayManager.pay(UnityPlayer.currentActivity, payinfo, new GamePayCallBack() {
            @Override
            public void onPaySuccess() {
                Toast.makeText(UnityPlayer.currentActivity, "支付成功",
                        Toast.LENGTH_SHORT).show();

                UnityChatPlugin.notifyPaySuccess(productId,"");
            }
            @Override
            public void onCreateOrderSuccess(String orderInfo) {
            }
            @Override
            public void onPayFail(Exception e) {
                Toast.makeText(UnityPlayer.currentActivity, "支付失败：" + e, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

}

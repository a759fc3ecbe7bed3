/*
 * Base logic for in-app billing: it holds the shared progress-state machine, the queues of pending
 * work and three server endpoints, and it turns states and server error codes into progress text
 * and alert dialogs on the parent activity. init splits a newline-separated string into the
 * request, key and deliver endpoints, then calls doInit. setState keeps the progress dialog in
 * step with the current state. checkServerResponse validates JSON replies, and
 * processPendingPurchaseOrPayment drains the queues one item per call, but only while idle. The
 * store-specific steps (doInit, queryInventory, processPurchase, consumePurchase, doPayment) do
 * nothing in this class.
 */
package com.lorrotor.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.lorrotor.androidplugin.Utility;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentManager {
    protected static  AmazonPaymentManager  _instanceAmazon;

    /**
     * Creates the AmazonPaymentManager on the first call and hands back that same stored instance
     * on every later call, logging each time.
     */
    public static  AmazonPaymentManager singletonAmazon(){
    	if(_instanceAmazon==null){
    		_instanceAmazon = new AmazonPaymentManager();
    	}
    	Log.d(TAG, "Use AmazonPaymentManager");
    	return _instanceAmazon;
    }
	
	public int   getState(){
		return _state;
	}
    
    /**
     * Only five states have progress text, and setProgressMessage only changes a dialog that
     * showProcessDlg already opened. Every other state closes the dialog. For example,
     * setState(STATE_IDLE) dismisses it and setState(STATE_NONE) does the same.
     */
    public void setState(int state){
        _state = state;
        if(_state==STATE_INITING){
            setProgressMessage("Initiliazing");
        }else if(_state == STATE_DELIVERING_GAME_ITEM){
            setProgressMessage("Delivering...");
        } else if (_state == STATE_GETTING_PAYMENT_ORDER) {
            setProgressMessage("Ordering...");
        } else if (_state == STATE_CONSUMING_ITEM) {
            setProgressMessage("Consuming...");
        } else if (_state == STATE_GETTING_INVENTORY) {
            setProgressMessage("Query inventory...");
        }else {
            removeProgressDlg();
        }
    }

    // States
	public static final int STATE_NONE                 = 0;
    /**
     * These values are compared only by equality in this class, so the gap after STATE_NONE does
     * not matter here.
     */
    public static final int STATE_INITING              = 1;
    public static final int STATE_GETTING_INVENTORY    = 3;
    public static final int STATE_CONSUMING_ITEM       = 4;
    public static final int STATE_GETTING_PAYMENT_ORDER= 5;
    public static final int STATE_PURCHASING_IAP_ITEM  = 6;
    public static final int STATE_CHECKING_PAYMENT_RESULT = 7;
    public static final int STATE_DELIVERING_GAME_ITEM = 8;
    public static final int STATE_IDLE                 = 9; // idle

    /**
     * These match the numeric error_code values that checkServerResponse maps to localized
     * messages.
     */
    public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
    public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    public static final int GIAP_ERROR_DELIVER_ERROR = 3;
    public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
    
    public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;

    static final String SERVER_ERROR_CODE_NAME = "error_code";

    /**
     * Both flags are read together in processPendingPurchaseOrPayment: lack of support only blocks
     * processing once init has completed.
     */
    protected Boolean _isSupport = false;
    protected Boolean _isInited  = false;

    protected String    _publicKey;
    protected  PaymentProgressDialog   _progressDlg;
    protected int       _state     = STATE_NONE;
    protected Activity  _parentActvity = null;

    protected String    _getkeyUrl ="getkey";

    /**
     * Both queues are FIFO. processPendingPurchaseOrPayment takes from index 0, and purchases are
     * served before product IDs.
     */
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    protected List<String>  _pendingPaymentDataList = new ArrayList<String>();

    protected HashMap<String, Integer> _purchaseRetryInfo =new HashMap<String, Integer>();

    public HashMap<String, String> amazonRequestIDOrderList = new HashMap<String,String>();
    public HashMap<String, String> amazonReceiptIDList = new HashMap<String,String>();
    public HashMap<String, String> amazonDeleveringIDList = new HashMap<String,String>();

    static final String TAG = "tttt";

    public static final int RC_REQUEST = 11211;

    /**
     * The activity is stored before the early return, so later alerts use the newest activity even
     * when init is skipped. The string must hold at least three lines: request URL, key URL and
     * deliver URL. For example, "a\nb\nc" gives a, b and c. String.split drops trailing empty
     * strings, so "a\nb\n" yields two parts and is rejected. "a\n\nc" yields three parts but fails
     * the empty check.
     */
    public void init(Activity activity,String public_key){
        _parentActvity = activity;
        if (_isInited || getState()==STATE_INITING)
            return ;
        String[] urls = public_key.split("\n");
        if( urls.length<3 ){
            complain("urls: " + public_key + " is malformat");
            return;
        }
        _requestUrl = urls[0];
        _getkeyUrl = urls[1];
        _deliverUrl= urls[2];
        if(_requestUrl.length()==0 || _getkeyUrl.length()==0 || _deliverUrl.length()==0){
            complain("urls: " + public_key + " is malformat");
            return;
        }
        doInit(false);
    }

    protected void cleanBillingHelper(){
        
        setState(STATE_NONE);
    }
    public void reInit(Activity activity){
    	
    }
    /**
     * STATE_NONE closes the progress dialog. Clearing _isInited lets a later init run doInit
     * again.
     */
    public void dispose(){
        
        cleanBillingHelper();
        setState(STATE_NONE);
        _isInited = false;
    }

    public boolean isSupport(){
        return _isSupport;
    }

    public static String convertSkuIdToAndroid(String skuID){
    	return skuID;
    }

    protected  void  doInit(Boolean isRetry){
    }

    protected void queryInventory(boolean isRetry){

    }
    

    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    protected void processPurchase(Purchase purchase,boolean isRetry){
    }


    protected void consumePurchase(Purchase purchase,boolean isRetry){
     
    }


    public void doPayment(String productID,Boolean isRetry){
     
    }

    /**
     * Logs the message at error level and also shows it to the user when an activity is available.
     */
    public void complain(String message) {
        Log.e(TAG, message);
        alert(message);
    }

    protected void complainIAbResult(IabResult result){
    }

    protected String getIabErrorString(int result){
    	return "unkonw error("+ result+ ")";
    }

    /**
     * Without a parent activity nothing is shown. Any exception thrown while building or showing
     * the dialog is swallowed, so complain never throws from here.
     */
    protected void alert(String message) {
        Activity activity = _parentActvity;
        if(activity==null){
            return ;
        }
        try{
            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();
        }catch (Exception e){

        }
    }


    /**
     * With no activity it returns a placeholder, for example getString(42) gives "String(42)".
     */
    protected String getString(int id, Object... args){
        Activity activity = _parentActvity;
        if(activity!=null){
            return activity.getString(id,args);
        }else{
            return "String("+id+")";
        }
    }
    /**
     * A reason code of 0 from URLConnectionHelper means there was no local error, so nothing is
     * shown. -2 and -5 get their own messages, and any other code logs the helper's message and
     * shows a generic one. Resources come from UnityPlayer.currentActivity, not _parentActvity.
     */
    protected void complainLocalError(JSONObject response){
        int reasonCode = URLConnectionHelper.getLocalError(response);
        if(reasonCode== 0){
            return ;
        }
        switch (reasonCode){
            case -2:
                complain(Utility.getString(UnityPlayer.currentActivity , "payment_networking_error"));
                break;
            case -5:
                complain(Utility.getString(UnityPlayer.currentActivity, "payment_bad_repsonse_status"));
                break;
            default:
                Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(response));
                complain(Utility.getString(UnityPlayer.currentActivity, "payment_request_server_exception"));
                break;
        }
    }
    /**
     * At most one dialog exists at a time. The dismiss listener clears the field, so the next call
     * builds a fresh dialog after the user or code closes it.
     */
    protected void showProcessDlg(){
        if(_progressDlg==null){
            Activity activity = _parentActvity;
            if(activity !=null){
                _progressDlg = new PaymentProgressDialog(activity );

                _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        _progressDlg = null;
                    }
                });
                try{
                    _progressDlg.show();
                }catch (Throwable e){

                }
            }
        }
    }
    /**
     * The field is cleared even if dismiss throws, so a failed dismiss never blocks a later
     * showProcessDlg.
     */
    protected void removeProgressDlg(){
        if(_progressDlg!=null){
            try{
                _progressDlg.dismiss();
            }catch (Throwable e){

            }
            _progressDlg = null;
        }
    }
    protected void setProgressMessage(String msg){
        if(_progressDlg!=null){
            _progressDlg.setMessage(msg);
        }
    }
    // Returns 0 on success, -1 if the error code is missing, -2 on a server error code, -3 on a missing field.
    public int checkServerResponse(JSONObject response,String errorPrefix,String[] expectFields,boolean noWarn){
        if ( !response.has(SERVER_ERROR_CODE_NAME) ) {
            if(!noWarn)
                complain(errorPrefix + ":" + Utility.getString(UnityPlayer.currentActivity, "payment_server_reponse_malformat") );
            return -1;
        }
        int errorCode = response.optInt(SERVER_ERROR_CODE_NAME);
        if(errorCode!=0){
            if(!noWarn) {
                switch ( errorCode ) {
                    case GIAP_ERROR_DELIVER_VERIFY_FAILED:
                        complain(Utility.getString(UnityPlayer.currentActivity, "payment_deliver_verification_failed"));
                        break;
                    case GIAP_ERROR_DELIVER_ERROR:
                        complain(Utility.getString(UnityPlayer.currentActivity, "payment_deliver_failed"));
                        break;
                    case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
                        complain(Utility.getString(UnityPlayer.currentActivity, "payment_order_failed"));
                        break;
                    case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
                        complain(Utility.getString(UnityPlayer.currentActivity, "payment_bad_client"));
                        break;
                    // The transaction-ID verification error shows the same text as
                    // GIAP_ERROR_DELIVER_ERROR.
                    case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                        complain(Utility.getString(UnityPlayer.currentActivity, "payment_deliver_failed"));
                        break;
                    default:
                        complain( errorPrefix + ":" + Utility.getString(UnityPlayer.currentActivity, "payment_server_reponse_error_code"));
                        break;
                }
            }
            return -2;
        }
        for(int i=0;i<expectFields.length;i++){
            if ( !response.has( expectFields[i] ) ) {
                if(!noWarn)
                    complain(errorPrefix + ":" +
                                  Utility.getString(UnityPlayer.currentActivity, "payment_server_reponse_missing_field") +
                                  expectFields[i]);
                return -3;
            }
        }
        return 0;
    }


    /**
     * Returns false if billing is known to be unsupported after init or if the state is not
     * STATE_IDLE. Otherwise it handles exactly one queued item and returns true, so the caller
     * must call again to drain the queues. The delivered flag is passed to processPurchase as
     * isRetry, while queued payments always start with isRetry false.
     */
    public boolean processPendingPurchaseOrPayment(Boolean delivered){
        // 当有 Purchase 时需要优先处理
        if ( !_isSupport && _isInited ) {
            Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
            return false;
        }
        if ( getState() != STATE_IDLE ) {
            Log.d(TAG, "processPendingPurchase is not inited ");
            return false;
        }
        if(!_pendingPurchaseList.isEmpty()){
            Log.d(TAG, "process next pending purchase");
            Purchase purchase = _pendingPurchaseList.get(0);
            _pendingPurchaseList.remove(0);
            processPurchase(purchase,delivered);
            return true;
        }else if(!_pendingPaymentDataList.isEmpty()){
            String  productID = _pendingPaymentDataList.get(0);
            _pendingPaymentDataList.remove(0);
            doPayment(productID,false);
            return true;
        }

        return false;

    }

    /**
     * OK re-runs processPurchase with isRetry true for the same purchase. Cancel only closes the
     * dialog and leaves the purchase out of the pending queue.
     */
    protected void showPurchaseErrorDlg(final Purchase purchase){
        AlertDialog.Builder bld = new AlertDialog.Builder(_parentActvity);
        bld.setMessage(Utility.getString(UnityPlayer.currentActivity, "payment_deliver_failed"));
        bld.setPositiveButton(Utility.getString(UnityPlayer.currentActivity, "app_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // retry
                processPurchase(purchase, true);
            }
        });
        bld.setNegativeButton(Utility.getString(UnityPlayer.currentActivity, "app_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        bld.create().show();
    }

    /**
     * Set by init from the first and third lines of its input string.
     */
    protected String    _requestUrl;
    protected String    _deliverUrl;

}

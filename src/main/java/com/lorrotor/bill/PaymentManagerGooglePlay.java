/*
 * Runs in-app purchases for the Unity game: it fetches a public key from the game server, sets up
 * the billing helper with it, requests an order id, launches the store purchase flow, posts the
 * purchase data and signature back to the server for delivery, and then consumes the purchase. A
 * single int state gates the work. Most entry points act only in STATE_IDLE; purchases and payment
 * requests that arrive early are queued and drained one at a time by
 * processPendingPurchaseOrPayment. setState also drives the shared progress dialog. Network calls
 * run in AsyncTask background threads, and their results return on the main thread.
 */
package com.lorrotor.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.Utility;
import com.lorrotor.androidplugin.network.Http;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManagerGooglePlay {
	// Debug tag, for logging
	static final String TAG = "PaymentManagerGooglePlay";
	// (arbitrary) request code for the purchase flow
	public static final int RC_REQUEST = 11211; 
	
	/**
	 * Error codes the server returns in error_code; checkServerResponse turns each into a user
	 * message, and 62 shares the delivery-failed text with 3.
	 */
	public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
	public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
	public static final int GIAP_ERROR_DELIVER_ERROR = 3;
	public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
	public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;
	
	/**
	 * States are consecutive ints from 0 to 8. setState shows progress text for five of them and
	 * closes the dialog for NONE, PURCHASING_IAP_ITEM, CHECKING_PAYMENT_RESULT and IDLE.
	 */
	public static final int STATE_NONE				  = 0;
	public static final int STATE_INITING 		      = (STATE_NONE+1);
	public static final int STATE_GETTING_INVENTORY	  = (STATE_INITING+1);
	public static final int STATE_CONSUMING_ITEM	  = (STATE_GETTING_INVENTORY+1);
	public static final int STATE_GETTING_PAYMENT_ORDER	= (STATE_CONSUMING_ITEM+1);
	public static final int STATE_PURCHASING_IAP_ITEM = (STATE_GETTING_PAYMENT_ORDER+1);
	public static final int STATE_CHECKING_PAYMENT_RESULT	= (STATE_PURCHASING_IAP_ITEM+1);
	public static final int STATE_DELIVERING_GAME_ITEM =  (STATE_CHECKING_PAYMENT_RESULT +1);
	public static final int STATE_IDLE 				   =    (STATE_DELIVERING_GAME_ITEM+1);
	
	static final String SERVER_ERROR_CODE_NAME = "error_code";
	
	/**
	 * Routes are sent as the "r" query parameter to UnityChatPlugin.HttpHost.
	 */
	private static String URL_GETKEY = "pay/google/getkey";
	private static String URL_REQUEST = "pay/google/getorderid";
	private static String URL_DELIVER = "pay/google/deliver";
	
	
	protected static PaymentManagerGooglePlay _instance = null;
	public static PaymentManagerGooglePlay getSingleton() {
		if(_instance == null) {
			_instance = new PaymentManagerGooglePlay();
		}
		return _instance;
	}
	
	private PaymentManagerGooglePlay() {
	}
	
	protected IabHelper mHelper;
	protected ProgressDialog _progressDlg;

	protected String _publicKey;
	/**
	 * _isInited is set once helper setup finishes, even when it fails, so the pair (!_isSupport &&
	 * _isInited) means billing is known to be unsupported.
	 */
	protected Boolean _isInited = false;
	protected Boolean _isSupport = false;
	protected int _state = STATE_NONE;
	protected Activity _parentActvity = null;
	/**
	 * Purchases that arrived while the manager was busy; processPendingPurchaseOrPayment handles
	 * these before queued payments.
	 */
	protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
	/**
	 * Raw payment request bodies that wait for initialisation before doPayment can send them.
	 */
	protected List<String> _pendingPaymentDataList = new ArrayList<String>();
	/**
	 * Delivery attempts per order id; processPurchase reads and raises these counts.
	 */
	protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String,Integer>();
	
	public int getState() {
		return _state;
	}

	/**
	 * setProgressMessage only updates a dialog that is already showing, so callers that want
	 * visible progress call showProcessDlg themselves.
	 */
	public void setState(int state) {
		_state = state;
		if( _state == STATE_INITING) {
			setProgressMessage(getString("payment_state_initing"));
		} else if(_state == STATE_DELIVERING_GAME_ITEM) {
			setProgressMessage(getString("payment_state_delivering"));
		} else if(_state == STATE_GETTING_PAYMENT_ORDER) {
			setProgressMessage(getString("payment_state_ordering"));
		} else if(_state == STATE_CONSUMING_ITEM) {
			setProgressMessage(getString("payment_state_consuming"));
		} else if(_state == STATE_GETTING_INVENTORY) {
			setProgressMessage(getString("payment_state_query_inventory"));
		} else {
			removeProgressDlg();
		}			
	}

	public boolean isSupport() {
		return _isSupport;
	}


	/**
	 * Always logs. The alert appears only when an activity is known, and a failure to show it,
	 * such as on a finishing activity, is swallowed.
	 */
	private void complain(String message) {
		Log.e(TAG, message);
		if(_parentActvity == null) 
			return;
		try {			
			AlertDialog.Builder bld = new AlertDialog.Builder(_parentActvity);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d(TAG, "Showing alert dialog: " + message);
			bld.create().show();
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Keeps at most one dialog. The dismiss listener clears the field so that a later call can
	 * create a new one.
	 */
	protected void showProcessDlg() {
		if(_progressDlg != null) 
			return;
		if(_parentActvity == null) 
			return;
		
		_progressDlg = new ProgressDialog(_parentActvity);
		_progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_progressDlg = null;
			}
		});
		
		try {
			_progressDlg.show();
		}catch(Throwable t) {
		
		}
	}
	
	protected void removeProgressDlg() {
		if(_progressDlg != null) {
			try {
				_progressDlg.dismiss();
			} catch (Throwable e) {
			}
			_progressDlg = null;
		}
	}
	
	protected void setProgressMessage(String message) {
		if(_progressDlg != null) {
			_progressDlg.setMessage(message);
		}
	}
	
	/**
	 * Without an activity the key is returned wrapped as "String(key)" so messages still read as
	 * something.
	 */
	private String getString(String key,Object... args) {
		if(_parentActvity != null) {
			return Utility.getString(_parentActvity, key, args);
		} else {
			return "String("+key+")";
		}
	}
	
	/**
	 * 
	 * @param json
	 * @param processName
	 * @param requiredKeys
	 * @param silent
	 * @return 0: OK , negative: error 
	 */
	public int checkServerResponse(JSONObject json,String processName,String[] requiredKeys,boolean silent) {
		// Returns -1 when error_code is absent, -2 when it is nonzero, and -3 when a required key
		// is missing. For example, {"error_code":0} checked for {"publicKey"} gives -3. With
		// silent set, only the code is returned and no alert is shown.
		if(!json.has(SERVER_ERROR_CODE_NAME)) {
			if(!silent) complain(processName +":" + getString("payment_server_reponse_malformat"));
			return -1;
		}
		
		// optInt gives 0 for a value it cannot read as a number, and 0 counts as success here.
		int errCode = json.optInt(SERVER_ERROR_CODE_NAME);
		if(errCode != 0) {
			if(!silent) {
				switch (errCode) {
				case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
					complain(getString("payment_order_failed"));
					break;
				case GIAP_ERROR_DELIVER_ERROR:
				case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
					//显示交易失败，请重新交易
					complain(getString("payment_deliver_failed"));
					break;
				case GIAP_ERROR_DELIVER_VERIFY_FAILED:
					complain(getString("payment_deliver_verification_failed"));
					break;
				case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
					complain(getString("payment_bad_client"));
					//显示您的客户端被修改过
					break;
				default:
					complain(processName +":" + getString("payment_server_reponse_error_code",errCode));
					break;
				}
			}
			
			return -2;
		} 
		
		for(int i=0;i<requiredKeys.length;i++) {
			if(!json.has( requiredKeys[i])) {
				if(!silent) complain(processName +":" + getString("payment_server_reponse_missing_field",requiredKeys[i]));
				return -3;
			}
		}
		return 0;
	}
	
	
	
	/**
	 * Starts at most one queued task per call, taking purchases before payments, and returns true
	 * if it started one. The next task starts when the consume callback calls this method again.
	 */
	public boolean processPendingPurchaseOrPayment(final Boolean isShowProgress) {
		if(!_isSupport && _isInited) {
			Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
			return false;
		}
		// This also rejects calls before setup has finished, because state is then NONE or
		// INITING.
		if(getState() != STATE_IDLE) {
			Log.d(TAG, "processPendingPurchase is not inited ");
			return false;
		}
		// get next purchase
		if(!_pendingPurchaseList.isEmpty()) {
			Log.d(TAG, "process next pending purchase");
			Purchase givePurcahase= _pendingPurchaseList.get(0);
			_pendingPurchaseList.remove(0);
			processPurchase(givePurcahase, isShowProgress);
			return true;
		} else if(!_pendingPaymentDataList.isEmpty()) {
			String strPayData = _pendingPaymentDataList.get(0);
			_pendingPaymentDataList.remove(0);
			// Passing isFromPending as true skips the init branch and the progress dialog in
			// doPayment.
			doPayment(strPayData,false);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Pressing OK calls processPurchase again, and that attempt counts toward the retry limit for
	 * the order id.
	 */
	protected void showPurchaseErrorDlg(final Purchase purchase) {
		
	
		AlertDialog.Builder bld = new AlertDialog.Builder(_parentActvity);
		bld.setMessage(getString("payment_deliver_failed"));
		bld.setPositiveButton(getString("app_ok"),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				processPurchase(purchase,true);
			}
			
		});
		
		bld.setNegativeButton(getString("app_cancel"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		bld.create().show();
	}
	
	

	public void init(Activity parentActivity) {
		_parentActvity = parentActivity;
		// Skips the call when setup has already finished or a setup is in flight.
		if(!_isInited && getState() != STATE_INITING) {
			doInit( false);
		}
	}

	protected void cleanBillingHelper() {
		if (mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
		}
		setState(STATE_NONE);
	}
	
	/**
	 * The host activity must forward its results here so that a purchase flow started with
	 * RC_REQUEST can complete. Returns true only when the helper handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        }
		else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
		return true;
	}
	
	/**
	 * A user cancel is treated as a normal outcome and gets no alert.
	 */
	protected void complainIAbResult(IabResult result) {
		if (result.isFailure()) {
            // Oh noes, there was a problem.
			// user cancelled, no alert needed
			if(result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
			   complain(IabHelper.getResponseDesc(result.getResponse()));
        }
	}
	
	protected void consumePurchase(Purchase purchase, boolean isShowProgress) {
		// The state stays CONSUMING until the callback, so new work queues or is refused
		// meanwhile.
		setState(STATE_CONSUMING_ITEM);
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
            	// The callback returns to idle and drains the next queued task whether consumption
            	// succeeded or not.
            	setState(STATE_IDLE);
        		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            	if(mHelper == null) 
        			return;
        		if (result.isSuccess()) {
        			Log.d(TAG, " consumption OK " + result.toString());
        		} else {
        			Log.d(TAG, "Error while consuming: " + result);
        		}
        		
        		Log.i(TAG, "try to process next task");
        		processPendingPurchaseOrPayment(false);
        		Log.d(TAG, "End consumption flow.");
        	}
        });		
	}


	protected void processPurchase(Purchase purchase, boolean isShowProgress) {
		if (mHelper == null || (!_isSupport && _isInited)) {
			complain(getString("payment_not_support"));
			return;
		}
		// While another step runs, the purchase waits in the queue and is processed after the next
		// consume finishes.
		if(getState() != STATE_IDLE) {
			_pendingPurchaseList.add(purchase);
			return;
		}
		
		// The check runs before the count is raised, so each order id is delivered at most six
		// times. The first call stores 1, the next five raise it to 6, and a seventh call sees 6 >
		// 5 and is skipped.
		if(_purchaseRetryInfo.containsKey(purchase.getOrderId()) && _purchaseRetryInfo.get(purchase.getOrderId()) > 5) {	
			Log.i(TAG, " purchase is retry too much times " + purchase);
			if(_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty()) {
				if(isShowProgress )
					complain(getString("payment_retry_too_much"));
			}			
			// This is posted to the UI thread so the next queued task starts after this call has
			// returned.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					processPendingPurchaseOrPayment(isShowProgress);
				}
			});
			return;
		} else {
			if(_purchaseRetryInfo.containsKey(purchase.getOrderId())) {
				_purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId()) + 1);
			} else {
				_purchaseRetryInfo.put(purchase.getOrderId(), 1);
			}		
		}
			
			
		// The state is set before the request goes out so other purchases queue instead of
		// delivering at the same time.
		setState(STATE_DELIVERING_GAME_ITEM);
		
		// init post data
		JSONObject purcahseJson = new JSONObject();
		try {
			purcahseJson.put("purchaseData", purchase.getOriginalJson());
			purcahseJson.put("signature", purchase.getSignature());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "Process Purchase :" +purcahseJson.toString());
		
		if(isShowProgress)
			showProcessDlg();
		final Purchase thisPurchase = purchase;
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				
				try {
					String jsonStr = new Http.HttpBuilder(UnityChatPlugin.HttpHost).queryString("r", URL_DELIVER)
					.body(purcahseJson.toString().getBytes(Charset.forName("utf-8")))
					.post();
					return new JSONObject(jsonStr);
				} catch (Exception e) {
					return null;
				}							
			}
			
			protected void onPostExecute(JSONObject result) {
				// The state returns to idle whatever the outcome. A null result, from a network or
				// parse failure, leaves the purchase unconsumed and offers a retry.
				setState(STATE_IDLE);
				if(mHelper == null)
					return;
				if(result == null) 
				{
					Log.d(TAG, "purcahse json is null");
					showPurchaseErrorDlg(thisPurchase);
					return;
				}
				// Consumption starts for any parsed response, including one with a nonzero
				// error_code. Only a null result skips it.
				consumePurchase(thisPurchase, isShowProgress);
				if(checkServerResponse(result, "Deliver", new String[] {}, true) != 0) {
					if(isShowProgress)
						showPurchaseErrorDlg(thisPurchase);
					return;
				}
				
				Log.d(TAG, "Verify and deliver success : " + thisPurchase + ", result: " + result);
				// The server's optional remark goes to Unity with the SKU. optString gives "" when
				// it is absent.
				String remark = result.optString("remark");
				UnityChatPlugin.notifyPaySuccess(thisPurchase.getSku(), remark);
				if(isShowProgress) {
					String msg = getString("paymet_done_ok");
					Toast.makeText(_parentActvity.getApplicationContext(),
							msg, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();	
	}

	public void reInit(Activity activity) {
		_parentActvity = activity;
		// Runs only when nothing has started: setup has not finished, there is no helper and the
		// state is NONE.
		if(!_isInited && mHelper == null && getState() == STATE_NONE) {
			doInit(false);			
		}
	}
	
	/**
	 * Setup runs in two stages. The server supplies the public key, and then the helper starts
	 * setup with that key.
	 */
	protected void doInit(final Boolean isShowProgress) {
		// When billing is already known to be unsupported, setup is not attempted again.
		if(_isInited && !_isSupport ) {
			return;
		}
		final JSONObject sendData = new JSONObject();
		try {
			sendData.put("packageName", _parentActvity.getApplicationContext().getPackageName());
		} catch (JSONException e) {
		}
		setState(STATE_INITING);
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				
				try {
					String jsonStr = new Http.HttpBuilder(UnityChatPlugin.HttpHost).queryString("r", URL_GETKEY)
					.body(sendData.toString().getBytes("utf-8"))
					.post();
					return new JSONObject(jsonStr);					
				} catch (Exception e) {
					return null;
				}							
			}
			
			protected void onPostExecute(JSONObject json) {
					
				if(json == null) {					
					// Going back to NONE lets reInit or doPayment start setup again later.
					setState(STATE_NONE);		
					return;
				} else if(checkServerResponse(json, getString("payment_step_setup"), new String[] {"publicKey"},false) != 0) {
					setState(STATE_NONE);
					return;
				}
			
				_publicKey = json.optString("publicKey");
				setState(STATE_INITING);		
				if(isShowProgress)
					showProcessDlg();
				
				try {
					mHelper = new IabHelper(_parentActvity, _publicKey);	
					Log.d(TAG, "Starting setup.");
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							Log.d(TAG, "Setup finished.");						
							// Idle comes before the pending drain below, which needs STATE_IDLE to
							// run.
							setState(STATE_IDLE);
							_isInited = true; // inited even if setup fails, then billing is not supported
							if (!result.isSuccess()) {							
								// Oh noes, there was a problem.
								_isSupport = false;
								cleanBillingHelper();
								if(isShowProgress)
									complainIAbResult(result);
								return;
							}
							// The helper may have been disposed while setup was running.
							if (mHelper == null) 
								return;
			
							_isSupport = true;
							Log.d(TAG, "Setup successful. ");
							// Queued work goes first. The inventory query, which also re-delivers
							// unconsumed purchases, runs only when the queue is empty.
							if(!processPendingPurchaseOrPayment(isShowProgress)) {
								queryInventory(isShowProgress);
							}
						}
					});
				} catch ( Throwable exce) {
					// Marking billing as unsupported makes doPayment report that and stops init
					// from retrying.
					_isInited = true;
					_isSupport = false;
					exce.printStackTrace();					
					removeProgressDlg();
				}				
			}
		}.execute();
	}
	
	// SKUs whose prices are requested with the next inventory query
	private ArrayList<String> moreSkus = new ArrayList<String>();	
	
	/**
	 * The state stays GETTING_INVENTORY until the callback, which returns to idle before it
	 * handles the result.
	 */
	protected void queryInventory(final boolean isShowProgress) {
		Log.d(TAG, "Querying inventory.");
		if(isShowProgress)
			showProcessDlg();
		setState(STATE_GETTING_INVENTORY);
		// The query gets its own copy: SKUs added while it runs wait for the next query.
		final ArrayList<String> querySkus = new ArrayList<String>(moreSkus);
		try {
			mHelper.queryInventoryAsync( true,querySkus, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Log.d(TAG, "Query inventory finished.");
					setState(STATE_IDLE);
					if (mHelper == null)  
						return;
					// Is it a failure?
					if (result.isFailure()) {
						Log.d(TAG, "Failed to query inventory: " + result);
						if(isShowProgress)
							  complainIAbResult(result);
						return;
					}
					Log.d(TAG, "Query inventory was successful.");
					
					// Only SKUs that the store returned details for are included, and Unity is
					// notified only when at least one price was found.
					HashMap<String,String> skuDetails = new HashMap<String,String>();
					for(int i=0;i<querySkus.size();i++) {
						String sku = querySkus.get(i);
						SkuDetails detail = inventory.getSkuDetails(sku);
						if(detail != null) {
							skuDetails.put(sku,detail.getPrice());
						} 
					}
					if(!skuDetails.isEmpty()) {
						UnityChatPlugin.onGetSkuDetailPrice(skuDetails);
					}
					// Only the SKUs sent with this query are removed, so SKUs added while it ran
					// stay for the next query.
					moreSkus.removeAll(querySkus);
					
					// Deliver every purchase that has not been consumed yet
					List<Purchase> purchases = inventory.getAllPurchases();
					Log.d(TAG, "Initial inventory query finished;  Not comsumed Pachase Size: " + purchases.size());
					
					// Every unconsumed purchase then goes through processPurchase. The first one
					// starts delivery because the state is idle, and the rest queue behind it once
					// the state becomes DELIVERING.
					_pendingPurchaseList.clear();
					
					if(!purchases.isEmpty()) {
						for(Purchase purchase : purchases) {
							processPurchase(purchase, isShowProgress);
						}			
						
					} else {
						Log.i(TAG, "try to process next task after init");
					}
				}
			});
		} catch( IllegalStateException e) {
			// No query started, so nothing else would leave this state.
			setState(STATE_IDLE);
			// The helper throws IllegalStateException when it is already busy with another async
			// operation.
			complain(getString("payment_busy"));
		}
		
	}

	/**
	 * The data string is sent unchanged as the body of the order request.
	 */
	public void doPayment(final String data, final Boolean isFromPending) {
		Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + data);
		if(!_isSupport && _isInited) {
			complain(getString("payment_not_support"));
			return;
		}
		
		// On first use, or after a failed setup, the request is queued and setup runs with
		// progress. When setup succeeds, it drains the queue and calls back here with
		// isFromPending set to true.
		if( !isFromPending && mHelper == null && getState() == STATE_NONE) {
			_pendingPaymentDataList.add(data);
			Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
			showProcessDlg();
			doInit(true);
			return;
		}
		
		if(getState() != STATE_IDLE)
		{
			complain(getString("payment_busy"));
			return;
		}
		
		// Queued payments do not open a dialog here.
		if(!isFromPending)
		    showProcessDlg();		
		setState(STATE_GETTING_PAYMENT_ORDER);
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				
				try {
					String jsonStr = new Http.HttpBuilder(UnityChatPlugin.HttpHost).queryString("r", URL_REQUEST)
					.body(data.getBytes("utf-8"))
					.post();
					return new JSONObject(jsonStr);
				} catch (Exception e) {
					return null;
				}							
			}
			
			protected void onPostExecute(JSONObject result) {	
				if(result == null) {
					setState(STATE_IDLE);
					complain(getString("payment_order_null_json"));
					return;
				} else if(checkServerResponse(result, getString("payment_step_order"), new String[]{"orderId","item"},false) != 0) {
					setState(STATE_IDLE);
					return;
				}
				
				setState(STATE_PURCHASING_IAP_ITEM);				
				// purchase flow
				String orderId = result.optString("orderId");			
				String productId = result.optString("item");
				mHelper.launchPurchaseFlow(_parentActvity, productId, "inapp",
						RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						setState(STATE_IDLE);
						Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
						if (mHelper == null) 
							return;					
						
						if (result.isFailure()) {
							// 7: item already owned
							if( result.getResponse() == 7) {
								// try to consume
								queryInventory(!isFromPending);
							} else
							   complainIAbResult(result);
							return;
						}
						
						// run our process logic
						processPurchase(purchase, !isFromPending);
					}
			    }, orderId);	
			}
		}.execute();
	}

	// Dispose of the billing helper and reset the state
    public void dispose() {
		// Clearing _isInited lets init and reInit run setup again.
		cleanBillingHelper();
		setState(STATE_NONE);
		_isInited = false;
    }
    
    /**
     * SKUs accumulate in moreSkus. If no query can run now, they are priced by the next inventory
     * query, such as the one after setup.
     */
    public void getSkuDetail(ArrayList<String> moreSkuList) {
    	
		moreSkus.addAll(moreSkuList);    	
		
		if(!_isSupport && _isInited)
			return;

		if(getState() != STATE_IDLE)
			return;

		queryInventory(false);   	
    }
    
    
}

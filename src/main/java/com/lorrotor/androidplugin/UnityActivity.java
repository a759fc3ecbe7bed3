/*
 * Main Unity player activity that forwards each lifecycle callback, new intents and activity
 * results to the ThirdPartManager singleton. Resume and pause also flip
 * UnityChatPlugin.isInBackground, and resume clears pending push notifications. Permission results
 * are passed to UnityChatPlugin as one JSON string per permission. onCreate asks UnityPlugin to
 * request permissions right after super.onCreate.
 */
package com.lorrotor.androidplugin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorrotor.bill.PaymentManagerGooglePlay;
import com.lorrotor.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityPlayerActivity {
	public static boolean thirdparty_create = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the activity is fully created before permissions are
		// requested.
		UnityPlugin.RequestPermission(this);
		ThirdPartManager.getInstance().activityCreate(this);
	}
	
	private void LimitResolution() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels > dm.heightPixels?dm.heightPixels:dm.widthPixels;
		int screenHeight = dm.widthPixels > dm.heightPixels?dm.widthPixels:dm.heightPixels;
		Log.d("tttt","LimitResolution screenWidth="+screenWidth+" screenHeight="+screenHeight);
		int width = 0;
		int height = 0;
		if(screenWidth>720) {			
			width = 720;
			height = (int) (((float)screenHeight/screenWidth)*720);
			Log.d("tttt","LimitResolution width="+width+" height="+height);
			Method setScreenSize;
			Method nativeResize;
			try {
				setScreenSize = UnityPlayer.class.getDeclaredMethod("setScreenSize",int.class, int.class, boolean.class); 
				nativeResize = UnityPlayer.class.getDeclaredMethod("nativeResize", int.class,int.class,int.class,int.class); 	
				setScreenSize.setAccessible(true);	
				nativeResize.setAccessible(true);
				setScreenSize.invoke(mUnityPlayer, (width+1), (height+1), true);
				nativeResize.invoke(mUnityPlayer, width, height, screenWidth, screenHeight);
				Log.d("tttt","test 777");
			} catch (Exception e) {
				Log.e("tttt","",e);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume and set again in onPause, so it reads true between onPause and
		// the next onResume.
		UnityChatPlugin.isInBackground = false;
		ThirdPartManager.getInstance().activityResume(this);
		// Pending push notifications are cleared each time the activity comes to the foreground.
		EvonyNotificationManager.cancelAllPushNotifications(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UnityChatPlugin.isInBackground = true;
		ThirdPartManager.getInstance().activityPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ThirdPartManager.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ThirdPartManager.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Forwarded before super.onDestroy, the reverse of the other callbacks, so
		// ThirdPartManager runs while the activity is not yet torn down.
		ThirdPartManager.getInstance().activityDestroy(this);		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ThirdPartManager.getInstance().activityNewIntent(this, intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ThirdPartManager.getInstance().activityRestart(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both receivers get every result, whatever its request code.
		ThirdPartManager.getInstance().activityResult(this, requestCode, resultCode, data);
		PaymentManagerGooglePlay.getSingleton().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Android may deliver empty arrays when the request is interrupted, and the length check
		// below skips any index that has no grant result.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults.length <= i) {
				continue;
			}
			// Sends one message per permission, for example
			// {"permissionName":"android.permission.CAMERA","grantResult":"PERMISSION_GRANTED"}. A
			// result that is neither granted nor denied sends nothing.
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				JSONObject jb = new JSONObject();
				try {
					jb.put("permissionName", permissions[i]);
					jb.put("grantResult", "PERMISSION_GRANTED");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityChatPlugin.OnRequestPermissionsResult(jb.toString());
			}else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				JSONObject jb = new JSONObject();
				try {
					jb.put("permissionName", permissions[i]);
					jb.put("grantResult", "PERMISSION_DENIED");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityChatPlugin.OnRequestPermissionsResult(jb.toString());
			}
		}
	}

}

/*
 * Process-wide Application that publishes itself through the static field application, then starts
 * UnityPlugin, ThirdPartManager and Firebase. It owns the translation cache and offers static
 * helpers that build image and voice cache directories and persist identifiers on disk. One is a
 * login device id and uuid pair. The other is a device id that is looked for on shared external
 * storage, then in app-private files, and created as a random UUID only when neither holds one.
 * The cache path helpers dereference application, which is null until onCreate has run.
 */
package com.lorrotor.androidplugin;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.google.firebase.FirebaseApp;
import com.lorrotor.thirdpart.ThirdPartManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;

public class UnityApplication extends Application {

	public static UnityApplication application;

	public UnityApplication() {
		super();
	}

	/**
	 * Built during construction, before a base context is attached; the database itself is only
	 * opened on the first getReadableDatabase or getWritableDatabase call.
	 */
	public TranslateCacheDatabaseHelper translateCache = new TranslateCacheDatabaseHelper(this);

	@Override
	public void onCreate() {
		super.onCreate();

		application = this;

		UnityPlugin.init(this);

		ThirdPartManager.getInstance().applicationInit(this);

		try {
			// Probes for the Firebase class first; an Exception here is caught, so the rest of
			// startup still runs without Firebase.
			Class.forName("com.google.firebase.FirebaseApp");
			FirebaseApp.initializeApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super, so the base context is in place before ThirdPartManager gets it.
		ThirdPartManager.getInstance().applicationAttachBaseContext(this,base);
	}

	public static String getImageCachePath() {
		File dir = null;

		// Mounted external storage gives the app-specific external image folder; otherwise a
		// folder under the internal cache is used.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			dir = application.getExternalFilesDir("image");
		else
			dir = new File(application.getCacheDir(), "image");

		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The trailing slash lets callers append a file name directly, for example path + "a.png".
		return dir.getAbsolutePath() + "/" ;
	}
	
	public static String getVoiceCachePath() {
		File dir = null;

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			dir = application.getExternalFilesDir("voice");
		else
			dir = new File(application.getCacheDir(),"voice");

		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/" ;
	}

	@SuppressWarnings("resource")
	public static void writeLoginDeviceIdAndUuid(String deviceId,String loginUuid) {
		JSONArray array = new JSONArray();
		array.put(deviceId);
		array.put(loginUuid);
		File file;
	    file = new File(Environment.getExternalStorageDirectory(), ".evonymobile");
	    if(file.exists()) {
	    	file.delete();	    	
	    }          
		FileWriter fw = null;
	    try {
			file.createNewFile();  
			fw = new FileWriter(file);  
			fw.write(array.toString());
		} catch (Exception e) {
		} finally {
			if(fw!=null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static String[] getLoginDeviceIdAndUuid() {
	    File file;
	    file = new File(Environment.getExternalStorageDirectory(), ".evonymobile");	
	    if(!file.exists()) {
	    	return null;
	    }
	    FileReader fr = null;
	    try {
	    	fr = new FileReader(file);
	    	BufferedReader bufferedReader = new BufferedReader(fr);
	    	String json = bufferedReader.readLine();
	    	JSONArray array = new JSONArray(json);
	    	// Returns null on a missing file or any read or parse error; for example, an array
	    	// with fewer than two entries makes getString throw.
	    	return new String[] { array.getString(0) , array.getString(1)};
    	} catch(Exception ex) {}
	    finally
	    {
	    	if(fr!=null) {
	    		try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
		return null;
	}
	
	public static String getGcmDeviceId(Context context) {
		try{
			// Lookup order is the shared DCIM copy, then the app-private copy, then a new random
			// UUID; any exception yields the fixed error string below.
			String deviceId = getGcmDeviceIdFromSdcard();
			if(deviceId!=null) {
				return deviceId;
			}		
			deviceId = getGcmDeviceIdFromSandbox(context);
			if(deviceId!=null) {
				return deviceId;
			}
			deviceId = UUID.randomUUID().toString(); 
			writeGcmDeviceIdToSdcard(deviceId);
			// Reads the shared copy back to confirm it was actually written.
			String compare = getGcmDeviceIdFromSdcard();		
			if(deviceId.equals(compare)) {
				return deviceId;
			}
			// Fall back to app-private storage when the sdcard copy can't be read back
			writeGcmDeviceIdToSandbox(context,deviceId);
			return deviceId;
		}catch(Exception e) {
			
		}		
		return "no_device_id_err";
	}
	
	@SuppressWarnings("resource")
	private static void writeGcmDeviceIdToSdcard(String deviceId) {
		File sdCardDcimDir;
	    File cacheDir;
	    sdCardDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); 
	    cacheDir = new File(sdCardDcimDir, ".thumbnails"); 
	    // isDirectory is false both for a plain file at that path and for nothing there, and
	    // deleting clears the way for mkdirs.
	    if(!cacheDir.isDirectory()) {
	    	cacheDir.delete();
	    }
	    if (!cacheDir.exists()) {
	    	cacheDir.mkdirs(); 
	    }
	    
	    File file = new File(cacheDir, ".thumbnails.inf");  
	    if(file.exists()) {
	    	file.delete();	    	
	    }             
	    FileWriter fw = null;
	    try {
			file.createNewFile();  
			fw = new FileWriter(file);  
			fw.write(deviceId);
		} catch (Exception e) {
		} finally {
			if(fw!=null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	  
	}
	
	@SuppressWarnings("resource")
	private static void writeGcmDeviceIdToSandbox(Context context,String deviceId) {
		File file = new File(context.getFilesDir(), "deviceId");  
	    if(file.exists()) {
	    	file.delete();	    	
	    }             
	    FileWriter fw = null;
	    try {
			file.createNewFile();  
			fw = new FileWriter(file);  
			fw.write(deviceId);
		} catch (Exception e) {
		} finally {
			if(fw!=null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	private static String getGcmDeviceIdFromSandbox(Context context) {		
	    File file = new File(context.getFilesDir(), "deviceId");  
	    if(!file.exists()) {
	    	return null;
	    }
	    FileReader fr = null;
	    try {
	    	fr = new FileReader(file);
	    	BufferedReader bufferedReader = new BufferedReader(fr);
	    	// Only the first line is read; an empty file gives null, which getGcmDeviceId treats
	    	// as no stored id.
	    	return bufferedReader.readLine();
    	} catch(Exception ex) {}
	    finally
	    {
	    	if(fr!=null) {
	    		try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
		return null;
	}
	
	private static String getGcmDeviceIdFromSdcard() {
		File sdCardDcimDir;
	    File cacheDir;
	    sdCardDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); 
	    cacheDir = new File(sdCardDcimDir, ".thumbnails");   
	    File file = new File(cacheDir, ".thumbnails.inf");  
	    if(!file.exists()) {
	    	return null;
	    }
	    FileReader fr = null;
	    try {
	    	fr = new FileReader(file);
	    	BufferedReader bufferedReader = new BufferedReader(fr);
	    	return bufferedReader.readLine();
    	} catch(Exception ex) {}
	    finally
	    {
	    	if(fr!=null) {
	    		try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
		return null;
	}
}

/*
 * Reads device facts from the Android platform: a display name from the build manufacturer and
 * model, the Android ID, the line-1 phone number from TelephonyManager, and a storage directory
 * path. Every method is static, and they share no state.
 */
package com.fenvavel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtils {
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker when the model name already starts with it; otherwise the
	  // result is the maker, a space and the model.
	  if (model.startsWith(manufacturer)) {
		return model ;
	  } else {
		return manufacturer + " " + model;
	  }
	}
	
    public static String getAndroidId(Context ctx) {
        String idAndroid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID becomes an empty string, so callers need no null check.
        return (idAndroid!=null)?idAndroid:"";
    }
    
    public static String getMyPhoneNumber(Context ctx) {
    	TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	// getLine1Number can return null or an empty string, and it needs phone-state permission.
    	return telephonyManager.getLine1Number();
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static String getStoragePath(Context ctx) {
    	//	Removable, if still available
    	String state = Environment.getExternalStorageState();
    	String storagePath = "";
    	// Writable external media is preferred: SDKs after Eclair MR1 use the app's external cache
    	// directory, older ones the storage root. Otherwise the device data directory is returned.
    	if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		// We can read and write the media
    		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) 
    			storagePath = ctx.getExternalCacheDir().getAbsolutePath();
    		else
    			storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	} else {
    		// Only device storage
    		storagePath = Environment.getDataDirectory().getAbsolutePath();
    	}
    	
    	return storagePath;
    }
}

/*
 * Holds device and app identity plus the ad view size in static fields that the constructor fills
 * and static getters read. Building any instance overwrites the values for every reader. Before
 * the first instance, the strings are null and the sizes are 0. getUserAgent and
 * Function.getBitmapFromURL pass the identity on.
 */
package com.ixritia.android.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceidInfo {
	private static String deviceid;
	private static String sys;
	private static String appid;
	private static String model;
	private static String osver;
	private static String sdkver;
	private static int adViewWidth;
	private static int adViewHeight;

	public DeviceidInfo(Context context, int adViewWidth, int adViewHeight) {
		deviceid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		// A missing Android ID is replaced by the literal "emulator".
		if (deviceid == null) {
			deviceid = "emulator";
		}
		sys = "Android";
		PackageManager pm = context.getPackageManager();
		// appid stays "" if the package lookup throws.
		appid = "";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appid =  pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		model = Build.MODEL;
		osver =  Build.VERSION.RELEASE;
		sdkver = "1.1.1"; 
		
		DeviceidInfo.adViewWidth = adViewWidth;
		DeviceidInfo.adViewHeight = adViewHeight;
	}
	
	public static String getDeviceId() {
		return deviceid;
	}

	public static String getSys() {
		return sys;
	}
	
	public static String getAppid() {
		return appid;
	}

	public static String getModel() {
		return model;
	}
	
	public static String getOsVer() {
		return osver;
	}

	public static String getSdkVer() {
		return sdkver;
	}

	public static int getAdViewWidth() {
		return adViewWidth;
	}

	public static int getAdViewHeight() {
		return adViewHeight;
	}

	public static String getUserAgent() {
		// One "key: value" line per field, joined by newlines, with no trailing newline.
		String ua = "uid: " + getDeviceId() 
		  + "\nsys: " + getSys()
		  + "\nappid: " + getAppid()
		  + "\nmodel: " + getModel()
		  + "\nosver: " + getOsVer()
		  + "\nsdkver: " + getSdkVer()
		  ;
		return ua;
	}

}

/*
 * Static helpers for the ad views: fetching an image with device identity headers, scaling a
 * bitmap, averaging two colors, measuring and cutting text by display width, and checking for a
 * network. getByteLength and split share isHankaku's width rule, and AdStandard pairs them to
 * break ad text into rows.
 */
package com.ixritia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Function {

	/**
	 * Returns null when the URL is malformed, when the connection or read throws, or when the data
	 * does not decode as an image.
	 */
	public static Bitmap getBitmapFromURL(String imageURL) {
		Bitmap bitmap = null;
		URL myImageURL = null;

		try {
			myImageURL = new URL(imageURL);
		} catch (MalformedURLException error) {
			error.printStackTrace();
			return bitmap;
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) myImageURL.openConnection();
			// Header values come from DeviceidInfo's static fields and are null until a
			// DeviceidInfo exists.
			connection.addRequestProperty("yichaadv-uid", DeviceidInfo.getDeviceId());
			connection.addRequestProperty("yichaadv-sys", DeviceidInfo.getSys());
			connection.addRequestProperty("yichaadv-appid", DeviceidInfo.getAppid());
			connection.addRequestProperty("yichaadv-model", DeviceidInfo.getModel());
			connection.addRequestProperty("yichaadv-osver", DeviceidInfo.getOsVer());
			connection.addRequestProperty("yichaadv-sdkver", DeviceidInfo.getSdkVer());

			connection.setDoInput(true);
			connection.connect();
			InputStream is = connection.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);

		} catch (IOException es) {
			es.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap getResizeBmp(Bitmap Src, int width, int height,
			int newwidth, int newheight) {
		Matrix matrix = new Matrix();
		// Scale is target size over source size, so 640x96 to 320x48 gives 0.5 on both axes; width
		// and height also pick the source region from (0, 0).
		float scaleWidth = ((float) newwidth) / width;
		float scaleHeight = ((float) newheight) / height;

		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(Src, 0, 0, width, height, matrix, true);
	}

	// averages two "#RRGGBB" colors channel by channel
	public static String getFixColor(String color1, String color2) {
		// Both inputs must be "#RRGGBB". For example, "#336699" with "#FFFFFF" gives (51 + 255) /
		// 2 = 153, then 178 and 204, returned as "#99b2cc".
		String fixR1 = color1.substring(1, 3);
		String fixG1 = color1.substring(3, 5);
		String fixB1 = color1.substring(5, 7);

		String fixR2 = color2.substring(1, 3);
		String fixG2 = color2.substring(3, 5);
		String fixB2 = color2.substring(5, 7);

		int r = (Integer.parseInt(fixR1, 16) + Integer.parseInt(fixR2, 16)) / 2;
		int g = (Integer.parseInt(fixG1, 16) + Integer.parseInt(fixG2, 16)) / 2;
		int b = (Integer.parseInt(fixB1, 16) + Integer.parseInt(fixB2, 16)) / 2;

		// OR-ing into 0xffffff00 makes toHexString always give eight digits, so substring(6) keeps
		// two; 9 becomes "09", in lowercase.
		fixR1 = Integer.toHexString(0xffffff00 | r & 0xff).substring(6);
		fixG1 = Integer.toHexString(0xffffff00 | g & 0xff).substring(6);
		fixB1 = Integer.toHexString(0xffffff00 | b & 0xff).substring(6);

		return "#" + fixR1 + fixG1 + fixB1;
	}

	// half-width: printable ASCII or half-width katakana
	public static boolean isHankaku(char c) {
		boolean res = false;
		if ((' ' <= c && c <= '~') || ('\uFF61' <= c && c <= '\uFF9F')) {
			res = true;
		}
		return res;
	}

	/**
	 * Copies characters from startIndex while their widths sum to at most len. Two ASCII letters
	 * followed by two CJK ideographs with len 3 yield the two letters. An empty source is returned
	 * unchanged.
	 */
	public static String split(String source, int startIndex, int len) {
		String res = source;

		if (source.length() != 0) {
			int num = source.length();
			int length = 0;
			StringBuilder buf = new StringBuilder();

			for (int i = startIndex; i < num; i++) {
				char c = source.charAt(i);
				if (isHankaku(c)) {
					length += 1;
				} else {
					length += 2;
				}
				if (length > len) {
					break;
				}
				buf.append(c);
			}
			res = buf.toString();
		}
		return res;
	}

	/**
	 * Two ASCII letters and one CJK ideograph measure 1 + 1 + 2 = 4.
	 */
	public static int getByteLength(String source) {
		int length = 0;

		if (source.length() != 0) {
			int num = source.length();

			for (int i = 0; i < num; i++) {
				char c = source.charAt(i);
				if (Function.isHankaku(c)) {
					length += 1;
				} else {
					length += 2;
				}
			}
		}
		return length;
	}
	
	public static boolean isConnected(Context ctx){
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Having no active network counts as disconnected.
		return ni != null && ni.isConnected();
	}
}

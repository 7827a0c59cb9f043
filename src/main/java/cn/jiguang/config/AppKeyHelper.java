/*
 * Looks up string values in this application's manifest meta-data; the app key is one such lookup.
 */
package cn.jiguang.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Reads the application's manifest meta-data.
public class AppKeyHelper {

	public static String getAppKey(Context context) {
		// Null when the manifest has no APP_KEY entry.
		return getMetaData(context, "APP_KEY");
	}

	/**
	 * The string under key in the application's meta-data, null when absent.
	 */
	public static String getMetaData(Context context, String key) {
		try {
			// GET_META_DATA is needed here, since without that flag the returned metaData is null.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Bundle.getString also gives null when the value under key is not a string.
			return metaData == null ? null : metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only when this app's own package is not found.
			return null;
		}
	}
}

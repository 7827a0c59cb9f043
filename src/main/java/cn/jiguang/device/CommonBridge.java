/*
 * Answers numbered commands from one static entry point: call switches on cmd, and commands 14 and
 * 21 go on to getDeviceValue, which switches again on a device id. Bundles from commands 11 to 13
 * merge into the shared state bundle, which isConfigEnable checks and which reports 15 and 16
 * carry. Network work runs on one single-thread executor, and a fetched config reaches listeners
 * only through the callbacks as action "server_config". ContextHolder must hold a context before
 * any command that reads it, which callWithContext ensures.
 */
package cn.jiguang.device;

import logging.ExceptionLogger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.jiguang.commons.callback.CommonCallback;
import cn.jiguang.commons.location.ContextHolder;
import cn.jiguang.config.AppKeyHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Serves every command that JCommonHelper sends, by its numeric id.
public final class CommonBridge {

	// The ids that command 14 answers; 1022 and 1029 have no source and answer null.
	private static final int[] DEVICE_IDS = {1001, 1002, 1007, 1009, 1010, 1011, 1013, 1014, 1015, 1017, 1019, 1020,
			1026, 1032, 1504, 1506, 1601, 1608, 1900, 1901, 2001, 2004, 2005, 2500};

	// Set by ServerConfigCallback.
	static volatile JSONObject serverConfig;
	/**
	 * Later bundles overwrite earlier values under the same key; every access locks on this
	 * object, since Bundle itself is not thread-safe.
	 */
	private static final Bundle state = new Bundle();
	/**
	 * Copy-on-write, so the executor thread can iterate while addCallback runs on another thread
	 * without a ConcurrentModificationException.
	 */
	private static final List<CommonCallback> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * One thread, so the config fetch and the reports run one at a time, in the order they were
	 * submitted.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Cache built by getDeviceInfo and read or replaced only under its class lock.
	 */
	private static JSONObject deviceInfo;
	// Time and number of the true answers of isConfigEnable, by config id.
	private static final Map<Integer, Long> lastEnabledTime = new HashMap<>();
	private static final Map<Integer, Integer> enabledCount = new HashMap<>();

	public static void addCallback(CommonCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * Stores the application context first, so that every command after this one can read it.
	 */
	public static Object callWithContext(Context context, int cmd, String action, Bundle bundle, Object... args) throws Exception {
		ContextHolder.init(context);
		return call(cmd, action, bundle, args);
	}

	/**
	 * args are cast by position to the boxed types each command expects; a wrong type throws
	 * ClassCastException, and any other exception reaches the caller.
	 */
	public static Object call(int cmd, String action, Bundle bundle, Object... args) throws Exception {
		Context context = ContextHolder.getContext();
		switch (cmd) {
			case 10:
				// For appKey "k 1" and jversion 3 the query ends "?appKey=k+1&jversion=3", since
				// URLEncoder turns the space into a plus; an absent jversion reads as 0.
				String configUrl = AppKeyHelper.getMetaData(context, "SERVER_URL") + "/config?appKey="
						+ URLEncoder.encode(bundle.getString("appKey"), "UTF-8") + "&jversion=" + bundle.getInt("jversion");
				// The call returns null at once; only a non-null body, which means a 200 answer,
				// is passed to the callbacks, and they run on the executor thread.
				executor.execute(() -> {
					String body = request(configUrl, null);
					if (body != null) {
						Bundle data = new Bundle();
						data.putString("config", body);
						for (CommonCallback callback : callbacks) {
							callback.onCallback("server_config", data);
						}
					}
				});
				return null;
			case 11:
			case 12:
			case 13:
				synchronized (state) {
					state.putAll(bundle);
				}
				return null;
			case 14:
				// args[0] must be an Integer device id; the value comes back as it is, without the
				// caching of command 21.
				return getDeviceValue(context, (Integer) args[0]);
			case 15:
			case 16:
				// Command 15 posts to "/report/si" and command 16 to "/report/cm".
				String reportUrl = AppKeyHelper.getMetaData(context, "SERVER_URL") + (cmd == 15 ? "/report/si" : "/report/cm");
				JSONObject report = new JSONObject();
				// Bundle keys go in first and state keys after, so a key in both takes the state
				// value, and appKey is put last so it overrides either.
				putAll(report, bundle);
				synchronized (state) {
					putAll(report, state);
				}
				report.put("appKey", AppKeyHelper.getAppKey(context));
				// The JSON is built on the caller's thread before submission, so state changes
				// made after this call don't reach this report.
				executor.execute(() -> request(reportUrl, report.toString()));
				return null;
			case 17:
				// A package that is not installed throws NameNotFoundException to the caller.
				return context.getPackageManager().getPackageInfo((String) args[0], (Integer) args[1]);
			case 18:
				// The six arguments are the config id followed by the five switches, in
				// isConfigEnable's parameter order.
				return isConfigEnable((Integer) args[0], (Boolean) args[1], (Boolean) args[2], (Boolean) args[3], (Boolean) args[4], (Boolean) args[5]);
			case 19:
				Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// No GPS fix yet gives null rather than an empty bundle.
				if (location == null) {
					return null;
				}
				Bundle gps = new Bundle();
				gps.putDouble("lat", location.getLatitude());
				gps.putDouble("lng", location.getLongitude());
				gps.putDouble("alt", location.getAltitude());
				gps.putFloat("bearing", location.getBearing());
				gps.putFloat("accuracy", location.getAccuracy());
				// Milliseconds since the epoch, as Location.getTime reports them.
				gps.putLong("time", location.getTime());
				return gps;
			case 20:
				List<String> names = new ArrayList<>();
				for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
					names.add(info.packageName);
				}
				return names;
			case 21:
				return getDeviceInfo(context, (Boolean) args[0]);
			case 22:
				List<PackageInfo> apps = new ArrayList<>();
				for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
					// args[0] true keeps every package; false drops those whose application has
					// FLAG_SYSTEM set.
					if ((Boolean) args[0] || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						apps.add(info);
					}
				}
				// args[1] is a start offset, clamped to the list size: with 5 apps an offset of 2
				// gives the last 3 and an offset of 9 gives an empty list. The copy keeps the
				// result from being a view of apps.
				return new ArrayList<>(apps.subList(Math.min((Integer) args[1], apps.size()), apps.size()));
			case 24:
				JSONObject config = serverConfig;
				// The entry key is the argument's string form, so Integer 1 looks up "1"; null
				// when no config has arrived yet.
				return config == null ? null : config.optJSONObject(String.valueOf(args[0]));
			case 25:
				// Every callback gets the action, and their return values are ignored.
				for (CommonCallback callback : callbacks) {
					callback.onCallback(action, bundle);
				}
				return null;
			case 26:
				// Callbacks are tried in the order they were added, and the first non-null result
				// ends the search.
				for (CommonCallback callback : callbacks) {
					Object result = callback.onCallback(null, bundle, args);
					if (result != null) {
						return result;
					}
				}
				return null;
			case 27:
				// A null receiver only reads the sticky battery intent and registers nothing.
				Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (battery == null) {
					return null;
				}
				int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				JSONObject charged = new JSONObject();
				// A full battery counts as charging too.
				charged.put("isCharging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				// -1 when the intent carries no plugged extra.
				charged.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
				return charged;
			default:
				return null;
		}
	}

	/**
	 * Rebuilds when no cache exists or forceRefresh is true; otherwise it returns the same object
	 * as before.
	 */
	private static synchronized JSONObject getDeviceInfo(Context context, boolean forceRefresh) throws Exception {
		if (deviceInfo == null || forceRefresh) {
			JSONObject info = new JSONObject();
			for (int id : DEVICE_IDS) {
				try {
					Object value = getDeviceValue(context, id);
					// Only string values are kept, so null answers and the Boolean of 2500 never
					// appear in the result.
					if (value instanceof String) {
						info.put(String.valueOf(id), value);
					}
				} catch (Throwable e) {
					ExceptionLogger.logException(e, new StringBuilder("Exception in device id " + id + ": "), "CommonBridge");
				}
			}
			deviceInfo = info;
		}
		return deviceInfo;
	}

	private static Object getDeviceValue(Context context, int id) throws Exception {
		switch (id) {
			case 1001:
				return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			case 1002:
				return Build.BRAND;
			case 1007:
				return Build.FINGERPRINT;
			case 1009:
				return Locale.getDefault().getLanguage();
			case 1010:
				return getWifiInfo(context).getMacAddress();
			case 1011:
				return Build.MANUFACTURER;
			case 1013:
				return Build.MODEL;
			case 1014:
				return Build.VERSION.RELEASE;
			case 1015:
				return Build.PRODUCT;
			case 1017:
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Width then height in pixels, for example "1080*2400".
				return metrics.widthPixels + "*" + metrics.heightPixels;
			case 1019:
				return Build.DISPLAY;
			case 1020:
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Diagonal in inches from pixels over dpi on each axis: 1080 px at 400 dpi is 2.7
				// and 2400 px at 400 dpi is 6, and hypot gives 6.58, printed as "6.6".
				double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
				// Locale.US keeps the decimal point a dot in every device locale.
				return String.format(Locale.US, "%.1f", inches);
			case 1026:
				return TimeZone.getDefault().getID();
			case 1032:
				// Wall clock less the time since boot gives the boot time in ms: 1,000,000 less
				// 400,000 is "600000".
				return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
			case 1504:
				NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// The connectivity type integer as a string, or null when no network is active.
				return network == null ? null : String.valueOf(network.getType());
			case 1506:
				return getTelephonyManager(context).getNetworkOperator();
			case 1601:
				return getWifiInfo(context).getBSSID();
			case 1608:
				return getWifiInfo(context).getSSID();
			case 1900:
				return getAdvertisingId(context, "com.huawei.hms.ads.identifier.AdvertisingIdClient");
			case 1901:
				return getAdvertisingId(context, "com.google.android.gms.ads.identifier.AdvertisingIdClient");
			case 2001:
				return Build.getRadioVersion();
			case 2004:
				return getTelephonyManager(context).getImei();
			case 2005:
				return getTelephonyManager(context).getSubscriberId();
			case 2500:
				// True as soon as an "su" file exists in any of the three directories.
				for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/"}) {
					if (new File(dir + "su").exists()) {
						return true;
					}
				}
				return false;
			default:
				return null;
		}
	}

	private static WifiInfo getWifiInfo(Context context) {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// Read by reflection, so the library runs without the vendor's client.
	private static Object getAdvertisingId(Context context, String clientName) throws Exception {
		// The client's static getAdvertisingIdInfo(Context) is called first, then getId on the
		// object it returns; an absent class throws ClassNotFoundException, which getDeviceInfo
		// logs.
		Object info = Class.forName(clientName).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
		return info.getClass().getMethod("getId").invoke(info);
	}

	/**
	 * Synchronized, so the check and update of the two maps happen as one step.
	 */
	private static synchronized boolean isConfigEnable(int configId, boolean useUserConfig, boolean useRegisterPro, boolean useForeground, boolean useMethodFrq, boolean useMethodCount) {
		JSONObject config = serverConfig;
		JSONObject entry = config == null ? null : config.optJSONObject(String.valueOf(configId));
		// A missing or disabled entry answers false at once and is not counted.
		if (entry == null || !entry.optBoolean("enable")) {
			return false;
		}
		synchronized (state) {
			// The per-id user switch defaults to on; a missing or zero "uid" fails the register
			// check, and a missing "isForeground" reads as false.
			if (useUserConfig && !state.getBoolean(String.valueOf(configId), true)
					|| useRegisterPro && state.getLong("uid") == 0
					|| useForeground && !state.getBoolean("isForeground")) {
				return false;
			}
		}
		long now = System.currentTimeMillis();
		Long last = lastEnabledTime.get(configId);
		// "frq" is in seconds: with frq 60 and the last true answer 30 s ago, 30000 < 60000 gives
		// false; a missing frq is 0 and never blocks.
		if (useMethodFrq && last != null && now - last < entry.optLong("frq") * 1000) {
			return false;
		}
		int count = enabledCount.containsKey(configId) ? enabledCount.get(configId) : 0;
		// The cap applies only when the entry has "count": with count 3, the fourth call gives
		// false.
		if (useMethodCount && entry.has("count") && count >= entry.optInt("count")) {
			return false;
		}
		// Time and count move only on a true answer, so refused calls neither restart the frq wait
		// nor use up the count.
		lastEnabledTime.put(configId, now);
		enabledCount.put(configId, count + 1);
		return true;
	}

	private static void putAll(JSONObject json, Bundle bundle) throws Exception {
		for (String key : bundle.keySet()) {
			// JSONObject.wrap turns bundle values such as collections and arrays into JSON types
			// before they are stored.
			json.put(key, JSONObject.wrap(bundle.get(key)));
		}
	}

	/**
	 * GETs url, or POSTs body as JSON when it is not null; the response body of a 200, else null.
	 */
	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connecting and reading, so a stalled server holds the single
			// executor thread at most that long per phase.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status but 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads 4 KB at a time until read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			}
		} catch (Throwable e) {
			// Every failure is logged with the URL and turned into null, so callers see a failure
			// the same way as a non-200 answer.
			ExceptionLogger.logException(e, new StringBuilder("Exception in request " + url + ": "), "CommonBridge");
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including early returns and failures.
				connection.disconnect();
			}
		}
	}
}

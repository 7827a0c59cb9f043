/*
 * Wraps a bridge that takes numeric command ids into typed calls that never let an exception
 * escape: device reads, state updates and feature-config checks. Most readers go through getData
 * or getDataWithFlag, which send command 14 with a data key. The wrapper then checks the type of
 * the returned Object and falls back to "", null, false, "0", "0*0" or a caller default when the
 * type does not match or anything is thrown. Writers pack their arguments into a fresh Bundle and
 * send it under a command id such as 11, returning nothing. The only shared state is a flag that
 * lets initServerConfig register its callback and send the init request once per process.
 */
package cn.jiguang.device;

import logging.ExceptionLogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.commons.callback.CommonCallback;
import cn.jiguang.config.AppKeyHelper;
import cn.jiguang.log.Logger;
import cn.jiguang.sdk.SdkVersion;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Forwards requests to CommonBridge by numeric command id and guards every call against failures.
public class JCommonHelper {

	/**
	 * Keys and values exchanged with the bridge. These fields are public and not final, so
	 * reassigning keyChannel changes the key that syncChannel writes.
	 */
	public static String enableData = "ENABLE_DATA";
	public static String disableData = "DISABLE_DATA";
	public static String keyPlatformRegid = "KEY_PLATFORM_REGID";
	public static String keyPlatformType = "KEY_PLATFORM_TYPE";
	public static String keyChannel = "KEY_CHANNEL";

	/**
	 * Flipped once by initServerConfig through compareAndSet, so repeated or concurrent calls
	 * register the callback and send the init request only once. Nothing here resets it.
	 */
	private static AtomicBoolean serverConfigInited = new AtomicBoolean();

	/**
	 * Sends command 14 with the integer 1022 directly rather than through getData, so a failure is
	 * logged here under the "sendAction" prefix. Both null and any result that is not a JSONArray
	 * give null.
	 */
	public static JSONArray getJsonArrayData() {
		try {
			Object object = CommonBridge.call(14, null, null, 1022);
		if (null == object) {
			return null;
		}
		if (!(object instanceof JSONArray)) {
			return null;
		}
		return (JSONArray) object;
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
		}
		return null;
	}

	/**
	 * Passes false as the single extra argument to command 19. Any result that is not a Bundle,
	 * null included, is logged as a warning and mapped to null.
	 */
	public static Bundle getGps2() {
		try {
			Object result = CommonBridge.call(19, null, null, false);
			if (result instanceof Bundle) {
				return (Bundle) result;
			} else {
				Logger.warn("JCommonHelper", "getGps() returned non-Bundle object: " + result);
				return null;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getGps: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * Gives 0L whatever message is passed.
	 */
	public static long getDefaultLong(String exceptionMsg) {
		return 0L;
		}

	/**
	 * Reads key 1029 through getData and returns the result only if it is a JSONObject. Anything
	 * else yields null after a warning.
	 */
	public static JSONObject getNcidBox2() {
		try {
			Object result = getData(1029);
			if (result instanceof JSONObject) {
				return (JSONObject) result;
			} else {
				Logger.warn("JCommonHelper", "getNcidBox() returned non-JSONObject object: " + result);
				return null;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getNcidBox: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * Reads key 2001. A null or non-String result becomes the empty string, so callers never
	 * receive null from this method.
	 */
	public static String getBaseBand2() {
		try {
			Object result = getData(2001);
			if (result instanceof String) {
				return (String) result;
		} else {
				Logger.warn("JCommonHelper", "getBaseBand() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getBaseBand: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Same String pattern for key 1014, with "" as the fallback both for a wrong type and for a
	 * thrown exception.
	 */
	public static String getOsVersionName2() {
		try {
			Object result = getData(1014);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getOsVersionName() returned non-String object: " + result);
		return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getOsVersionName: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 1601; a result that is not a String, or a failure, gives "".
	 */
	public static String getLocalBssid2() {
		try {
			Object result = getData(1601);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getLocalBssid() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getLocalBssid: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Unlike most String readers here, falls back to "0" rather than "" when key 1020 yields no
	 * String or the call throws.
	 */
	public static String getScreenSize2() {
		try {
			Object result = getData(1020);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getScreenSize() returned non-String object: " + result);
				return "0";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getScreenSize: "), "JCommonHelper");
			return "0";
		}
	}

	/**
	 * Key 1007; a result that is not a String, or a failure, gives "".
	 */
	public static String getFingerprint2() {
		try {
			Object result = getData(1007);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getFingerprint() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getFingerprint: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 1001; the String result is passed through as is, otherwise "".
	 */
	public static String getAndroidId2() {
		try {
			Object result = getData(1001);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getAndroidId() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getAndroidId: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Returns the caller's defaultVal, which may itself be null, when key 2005 yields no String or
	 * anything throws.
	 */
	public static String getImsi2(String defaultVal) {
		try {
		Object object = getData(2005);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getImsi() returned non-String object: " + object);
		return defaultVal;
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getImsi: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * Key 1009; a result that is not a String, or a failure, gives "".
	 */
	public static String getLanguage2() {
		try {
			Object result = getData(1009);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getLanguage() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getLanguage: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Only a String result from key 1504 is returned. Any other type, an Integer included, yields
	 * defaultVal.
	 */
	public static String getIntNetworkType2(String defaultVal) {
		try {
		Object object = getData(1504);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getIntNetworkType() returned non-Integer object: " + object);
		return defaultVal;
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getIntNetworkType: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * Key 1019; a result that is not a String, or a failure, gives "".
	 */
	public static String getRomVersion2() {
		try {
			Object result = getData(1019);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getRomVersion() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getRomVersion: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Forwards the caller's Bundle unchanged under command 16 with a null action. Nothing is
	 * returned, and failures are only logged.
	 */
	public static void sendCmBundle(Bundle bundle) {
		try {
			Logger.debug("JCommonHelper", "cm");
			CommonBridge.call(16, null, bundle);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in cm: "), "JCommonHelper");
		}
	}

	/**
	 * Reads the "sc" field of getConfig(feature). optLong yields 0 when the field is missing or
	 * not convertible, and a null config also gives 0. For example, {"sc":1700} returns 1700 and
	 * {} returns 0.
	 */
	public static long getServerTime(int feature) {
		JSONObject config = getConfig(feature);
		if (null != config) {
			return config.optLong("sc");
		}
		return 0L;
	}

	/**
	 * Key 1015; a result that is not a String, or a failure, gives "".
	 */
	public static String getProduct2() {
		try {
		Object object = getData(1015);
			if (object instanceof String) {
				return (String) object;
			} else {
				Logger.warn("JCommonHelper", "getProduct() returned non-String object: " + object);
			return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getProduct: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Forwards the caller's Bundle unchanged under command 15, the same way sendCmBundle uses
	 * command 16.
	 */
	public static void sendSiBundle(Bundle bundle) {
		try {
			Logger.debug("JCommonHelper", "si");
			CommonBridge.call(15, null, bundle);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in si: "), "JCommonHelper");
		}
	}

	/**
	 * Casts the bridge result directly. A result that is not a PackageInfo throws
	 * ClassCastException, which is caught and turned into null; a null result passes the cast and
	 * is returned as null.
	 */
	public static PackageInfo getPackageInfo(String pkgName, int flags) {
		try {
		return (PackageInfo) CommonBridge.call(17, null, null, pkgName, flags);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getPackageInfo: "), "JCommonHelper");
		}
		return null;
	}

	/**
	 * Shorthand for getDeviceInfo2(false).
	 */
	public static JSONObject getDeviceInfoSimple() {
		return getDeviceInfo2(false);
	}

	/**
	 * Passes forceRefresh as the one extra argument to command 21. A JSONObject is logged in full
	 * at debug level before being returned; anything else gives null.
	 */
	public static JSONObject getDeviceInfo2(boolean forceRefresh) {
	try {
			Object result = CommonBridge.call(21, null, null, forceRefresh);
			if (result instanceof JSONObject) {
				Logger.debug("JCommonHelper", "getDeviceInfo: " + result);
				return (JSONObject) result;
			} else {
				Logger.warn("JCommonHelper", "getDeviceInfo() returned non-JSONObject object: " + result);
				return null;
			}
			} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getDeviceInfo: "), "JCommonHelper");
			return null;
			}
		}

	/**
	 * Key 1900; a result that is not a String, or a failure, gives "".
	 */
	public static String getOaid2() {
		try {
			Object result = getData(1900);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getOaid() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getOaid: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 1010; a result that is not a String, or a failure, gives "".
	 */
	public static String getMac2() {
		try {
			Object result = getData(1010);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getMac() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getMac: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Each sync method builds a new Bundle holding only its own key and sends it under command 11.
	 * This call therefore carries just "auth" and does not repeat channel, foreground or
	 * connection values.
	 */
	public static void syncAuthState(boolean isAuthed) {
		try {
		Bundle data = new Bundle();
			data.putBoolean("auth", isAuthed);
		CommonBridge.call(11, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in syncAuthState: "), "JCommonHelper");
		}
	}

	/**
	 * Stores the channel under whatever keyChannel currently holds. A null channel is put into the
	 * Bundle as is.
	 */
	public static void syncChannel(String channel) {
		try {
		Logger.debug("JCommonHelper", "syncChannel");
		Bundle data = new Bundle();
		data.putString(keyChannel, channel);
			CommonBridge.call(11, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in syncChannel: "), "JCommonHelper");
		}
	}

	/**
	 * Sends the single "isForeground" flag under command 11.
	 */
	public static void syncForegroundState(boolean isForeground) {
		try {
		Logger.debug("JCommonHelper", "syncForegroundState");
		Bundle data = new Bundle();
			data.putBoolean("isForeground", isForeground);
			CommonBridge.call(11, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in syncForegroundState: "), "JCommonHelper");
		}
	}

	/**
	 * Same settings as isConfigEnabledDefault: user config on, register check on, and the
	 * foreground, frequency and count checks off.
	 */
	public static boolean isConfigEnabledSimple(int key) {
		return isConfigEnabledWithUser(key, true);
	}

	/**
	 * Sends the caller's Bundle as is under command 11, the same command the single-key sync
	 * methods use, so the caller chooses which keys go along.
	 */
	public static void syncUserConfig(Bundle info) {
		try {
			Logger.debug("JCommonHelper", "syncUserConfig");
			CommonBridge.call(11, null, info);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in syncUserConfig: "), "JCommonHelper");
		}
	}

	/**
	 * Forwards includeSystem and next, in that order, to command 22. Null and non-List results
	 * give null, and the raw List leaves element types unchecked.
	 */
	public static List getAppList(boolean includeSystem, int next) {
		try {
		Object o = CommonBridge.call(22, null, null, includeSystem, next);
		if (null == o) {
			return null;
		}
		if (o instanceof List) {
			return (List) o;
		}
		return null;
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getAppList: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * getImei2 with "" as the fallback.
	 */
	public static String getImeiOrEmpty() {
		return getImei2("");
	}

	/**
	 * Packs the app key and the SDK version name and code into one Bundle and sends command 10
	 * through callWithContext. It is the only call here that hands a Context to the bridge. It
	 * catches its own failures, so initServerConfig's flag stays set even when this send fails.
	 */
	private static void initServerConfigImp(Context context, String appKey, String jversion_name, int jversion) {
		try {
		Logger.debug("JCommonHelper", "initServerConfig imp");
		Bundle data = new Bundle();
		data.putString("appKey", appKey);
		data.putString("jversion_name", jversion_name);
		data.putInt("jversion", jversion);
			CommonBridge.callWithContext(context, 10, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in init: "), "JCommonHelper");
		}
	}

	/**
	 * getFirstBoot2 with "" as the fallback.
	 */
	public static String getFirstBootDefault() {
		return getFirstBoot2("");
	}

	/**
	 * Key 1026; a result that is not a String, or a failure, gives "".
	 */
	public static String getTimeZone2() {
		try {
			Object result = getData(1026);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getTimeZone() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getTimeZone: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 2004; returns defaultVal for any result that is not a String, or for any failure.
	 */
	public static String getImei2(String defaultVal) {
		try {
		Object object = getData(2004);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getImei() returned non-String object: " + object);
				return defaultVal;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getImei: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * getNetworkOperator2 with "" as the fallback.
	 */
	public static String getNetworkOperatorDefault() {
		return getNetworkOperator2("");
	}

	/**
	 * Unboxes only a Boolean from key 2500. Null, any other type or a thrown exception all read as
	 * false.
	 */
	public static boolean getRootState2() {
		try {
		Object o = getData(2500);
			if (o instanceof Boolean) {
				return (Boolean) o;
			} else {
				Logger.warn("JCommonHelper", "getRootState() returned non-Boolean object: " + o);
			return false;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getRootState: "), "JCommonHelper");
			return false;
		}
	}

	public static void noOp(String value) {
		// Intentionally empty
	}

	/**
	 * Sends uid, regId and password together in one Bundle under command 12. Null strings are
	 * stored as given.
	 */
	public static void onRegister(long uid, String password, String regId) {
		try {
		Logger.debug("JCommonHelper", "onRegister");
		Bundle data = new Bundle();
		data.putLong("uid", uid);
		data.putString("regId", regId);
		data.putString("password", password);
			CommonBridge.call(12, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in onRegister: "), "JCommonHelper");
		}
	}

	/**
	 * Reads key 1011 through getData without the flag. getManufacturerApi2 reads the same key with
	 * the flag set.
	 */
	public static String getManufacturer2() {
		try {
		Object object = getData(1011);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getManufacturer() returned non-String object: " + object);
		return "";
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getManufacturer: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 1506; returns defaultVal for any result that is not a String, or for any failure.
	 */
	public static String getNetworkOperator2(String defaultVal) {
		try {
		Object object = getData(1506);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getNetworkOperator() returned non-String object: " + object);
		return defaultVal;
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getNetworkOperator: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * Private, so only initServerConfig registers callbacks. A registration failure is logged, and
	 * initServerConfig still goes on to send the init request.
	 */
	private static void addCallback(CommonCallback cb) {
		try {
			CommonBridge.addCallback(cb);
		} catch (Throwable e) {
		ExceptionLogger.logException(e, new StringBuilder("Exception in addCallback: "), "JCommonHelper");
		}
	}

	/**
	 * Reads key 1011 through getDataWithFlag with true, unlike getManufacturer2. The result
	 * handling is the same.
	 */
	public static String getManufacturerApi2() {
		try {
			Object result = getDataWithFlag(1011, true);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getManufacturerApi() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getManufacturerApi: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Calls command 20 with no extra arguments. A non-List result gives null.
	 */
	public static List getAppPackageNames2() {
		try {
			Object result = CommonBridge.call(20, null, null);
			if (result instanceof List) {
				return (List) result;
			} else {
				Logger.warn("JCommonHelper", "getAppPackageNames() returned non-List object: " + result);
			return null;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getAppPackageNames: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * Key 1017; falls back to "0*0" instead of an empty string.
	 */
	public static String getResolution() {
		try {
			Object result = getData(1017);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getResolutione() returned non-String object: " + result);
				return "0*0";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getResolutione: "), "JCommonHelper");
			return "0*0";
		}
	}

	/**
	 * Key 1002; a result that is not a String, or a failure, gives "".
	 */
	public static String getBrand2() {
		try {
			Object result = getData(1002);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getBrand() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getBrand: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Key 1901; a result that is not a String, or a failure, gives "".
	 */
	public static String getGaid2() {
		try {
			Object result = getData(1901);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getGaid() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getGaid: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * isConfigEnabledWithUser(key, true).
	 */
	public static boolean isConfigEnabledDefault(int key) {
		return isConfigEnabledWithUser(key, true);
	}

	/**
	 * Sends the single "connected" flag under command 11.
	 */
	public static void syncConnectedState(boolean isConnected) {
		try {
		Logger.debug("JCommonHelper", "syncConnectedState");
		Bundle data = new Bundle();
			data.putBoolean("connected", isConnected);
			CommonBridge.call(11, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in syncConnectedState: "), "JCommonHelper");
		}
	}

	/**
	 * Reads key 1013 with the flag set to true. getModel2 reads the same key without it, and both
	 * log under the "getModel" prefix.
	 */
	public static String getModelWithFlag() {
		try {
			Object object = getDataWithFlag(1013, true);
			if (object instanceof String) {
				return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getModel() returned non-String object: " + object);
		return "";
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getModel: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Sends serverTime under command 13, separate from the command 11 used for state syncs.
	 */
	public static void onLogin(long serverTime) {
		try {
		Logger.debug("JCommonHelper", "onLogin");
		Bundle data = new Bundle();
		data.putLong("serverTime", serverTime);
			CommonBridge.call(13, null, data);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in onLogin: "), "JCommonHelper");
		}
	}

	/**
	 * Key 1013 through plain getData; a result that is not a String, or a failure, gives "".
	 */
	public static String getModel2() {
		try {
			Object result = getData(1013);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getModel() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getModel: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Central reader: command 14 with the data key as the only extra argument. Any throwable
	 * becomes null, so the typed wrappers treat a failure the same as a missing value.
	 */
	public static Object getData(int id) {
		try {
			return CommonBridge.call(14, null, null, id);
			} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getData: "), "JCommonHelper");
			return null;
			}
		}

	/**
	 * Key 1032; returns defaultVal for any result that is not a String, or for any failure.
	 */
	public static String getFirstBoot2(String defaultVal) {
		try {
		Object object = getData(1032);
		if (object instanceof String) {
			return (String) object;
		} else {
				Logger.warn("JCommonHelper", "getFirstBoot() returned non-String object: " + object);
		return defaultVal;
		}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getFirstBoot: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * Casts directly, so a result that is not a JSONObject throws inside the try and is reported
	 * as null. A null result passes the cast and is logged and returned.
	 */
	public static JSONObject getConfig(int key) {
		try {
			JSONObject cfg = (JSONObject) CommonBridge.call(24, null, null, key);
			Logger.debug("JCommonHelper", "getConfig: " + cfg);
		return cfg;
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getConfig: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * getAppList with includeSystem false and key passed as next.
	 */
	public static List getAppListUnfiltered(int key) {
		return getAppList(false, key);
	}

	/**
	 * Passes -1 as the default, so failures, wrong types and the not-charging case all give -1.
	 */
	public static int getChargedStatusDefault() {
		return getChargedStatus2(-1);
	}

	/**
	 * Like getData, but adds flag as a second argument after the key.
	 */
	public static Object getDataWithFlag(int key, boolean flag) {
		try {
			return CommonBridge.call(14, null, null, key, flag);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getData: "), "JCommonHelper");
			return null;
		}
	}

	/**
	 * Returns early without touching serverConfigInited when the app key is null or empty, so a
	 * later call with a valid key can still initialize. Once the flag flips, further calls do
	 * nothing, even with a different Context.
	 */
	public static void initServerConfig(Context context) {
		try {
			Logger.debug("JCommonHelper", "initServerConfig");
			String appKey = AppKeyHelper.getAppKey(context);
			if (TextUtils.isEmpty(appKey)) {
				Logger.warn("JCommonHelper", "initServerConfig appKey: " + appKey);
				return;
			}
			// Registration comes before the init request, so the callback is already in place when
			// command 10 is sent.
			if (serverConfigInited.compareAndSet(false, true)) {
				addCallback(new ServerConfigCallback());
				initServerConfigImp(context, appKey, SdkVersion.versionName, SdkVersion.versionCode);
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in initServerConfig: "), "JCommonHelper");
		}
	}

	/**
	 * Reads command 27. If "isCharging" is false or missing, it returns -1 regardless of
	 * defaultVal; otherwise it returns "plugged", or -1 when that field is absent. Only a wrong
	 * type or an exception falls back to defaultVal. For example, {"isCharging":true,"plugged":2}
	 * gives 2, while {"isCharging":false,"plugged":2} gives -1.
	 */
	public static int getChargedStatus2(int defaultVal) {
		try {
			Object result = CommonBridge.call(27, null, null);
			if (result instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) result;
				if (!jsonObject.optBoolean("isCharging")) {
					return -1;
				}
				return jsonObject.optInt("plugged", -1);
			} else {
				Logger.warn("JCommonHelper", "getChargedStatus() returned non-Integer object: " + result);
				return defaultVal;
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getChargedStatus: "), "JCommonHelper");
			return defaultVal;
		}
	}

	/**
	 * Unlike the other sync methods, swallows failures without logging them.
	 */
	public static void syncInitState(int state) {
		try {
			Bundle data = new Bundle();
			data.putInt("init_state", state);
			CommonBridge.call(11, null, data);
		} catch (Throwable th) {
			// Failures are ignored
		}
	}

	/**
	 * Key 1608; a result that is not a String, or a failure, gives "".
	 */
	public static String getLocalSsid2() {
		try {
			Object result = getData(1608);
			if (result instanceof String) {
				return (String) result;
			} else {
				Logger.warn("JCommonHelper", "getLocalSsid() returned non-String object: " + result);
				return "";
			}
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in getLocalSsid: "), "JCommonHelper");
			return "";
		}
	}

	/**
	 * Returns the raw result of command 26 without any type check. Failures give null and are
	 * logged under the "sendAction" prefix.
	 */
	public static Object callAction(Bundle bundle, Object... args) {
		try {
		return CommonBridge.call(26, null, bundle, args);
		} catch (Throwable e) {
			ExceptionLogger.logException(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
		}
		return null;
	}

	/**
	 * Passes the action string as the second bridge argument under command 25 and discards the
	 * result.
	 */
	public static void sendActionWithBundle(String action, Bundle bundle) {
		try {
			CommonBridge.call(25, action, bundle);
		} catch (Throwable e) {
		ExceptionLogger.logException(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
		}
	}

	/**
	 * Sends the six arguments to command 18 in declaration order. Only a Boolean result is
	 * returned; null, a non-Boolean or a thrown exception all read as false. Exceptions go to
	 * Logger.warn with only their message, not to ExceptionLogger.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isConfigEnable(int configId, boolean useUserConfig, boolean useRegisterPro, boolean useForeground, boolean useMethodFrq, boolean useMethodCount) {
		try {
			Logger.debug("JCommonHelper", String.format("Checking isConfigEnable, params: configId=%d, useUserConfig=%b, useRegisterPro=%b, useForeground=%b, useMethodFrq=%b, useMethodCount=%b", 
				configId, useUserConfig, useRegisterPro, useForeground, useMethodFrq, useMethodCount));
			Object o = CommonBridge.call(18, null, null, configId, useUserConfig, useRegisterPro, useForeground, useMethodFrq, useMethodCount);
		if (o instanceof Boolean) {
				Logger.debug("JCommonHelper", "isConfigEnable result: " + o);
			return (Boolean) o;
		} else {
				Logger.warn("JCommonHelper", "isConfigEnable returned non-Boolean: " + o);
			return false;
			}
		} catch (Throwable e) {
			Logger.warn("JCommonHelper", String.format("Exception in isConfigEnable (configId=%d): %s", configId, e.getMessage()));
			return false;
		}
		}

	/**
	 * Register and foreground checks on; frequency and count checks off.
	 */
	public static boolean isConfigEnabledForeground(int key, boolean useUserConfig) {
		return isConfigEnable(key, useUserConfig, true, true, false, false);
	}

	/**
	 * Register check on; foreground, frequency and count checks off.
	 */
	public static boolean isConfigEnabledWithUser(int key, boolean useUserConfig) {
		return isConfigEnable(key, useUserConfig, true, false, false, false);
	}
	}

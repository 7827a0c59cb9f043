/*
 * Checks CommonBridge's device data through JCommonHelper on Robolectric, with locale, screen and
 * shadow system services set by the test. It covers single values, the cached device-info object,
 * installed-app lists, battery, the last GPS fix, root state and the two advertising ids. setUp
 * writes fresh meta-data and hands each test's application to ContextHolder; tearDown restores the
 * process-wide time zone.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;

import cn.jiguang.commons.location.ContextHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h800dp-xxhdpi")
public class DeviceDataTest {
	/**
	 * Saved here because tests change the process-wide default time zone, which tearDown puts
	 * back.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		// Only APP_KEY is set, with no SERVER_URL.
		info.metaData.putString("APP_KEY", "demo");
		JCommonHelper.initServerConfig(app);
		// initServerConfig hands the context on once per process.
		ContextHolder.init(app);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void dataById() {
		ShadowBuild.setBrand("Acme");
		ShadowBuild.setModel("A1");
		ShadowBuild.setManufacturer("Acme Devices");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));

		assertEquals("Acme", JCommonHelper.getBrand2());
		assertEquals("A1", JCommonHelper.getModel2());
		assertEquals("Acme Devices", JCommonHelper.getManufacturer2());
		assertEquals("9774d56d682e549c", JCommonHelper.getAndroidId2());
		// The qualifiers give 400 by 800 dp at xxhdpi, three pixels per dp, so 1200 by 2400
		// pixels.
		assertEquals("1200*2400", JCommonHelper.getResolution());
		assertEquals("Asia/Shanghai", JCommonHelper.getTimeZone2());
		// The language comes from the "fr" qualifier.
		assertEquals("fr", JCommonHelper.getLanguage2());
		// No IMSI is available here, so the given default comes back.
		assertEquals("none", JCommonHelper.getImsi2("none"));
		assertNull(JCommonHelper.getJsonArrayData());
		assertNull(JCommonHelper.getNcidBox2());
	}

	@Test
	public void deviceInfoIsKeptUntilRefreshed() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// Forces a build, so the next call returns a freshly filled cache.
		JCommonHelper.getDeviceInfo2(true);
		JSONObject info = JCommonHelper.getDeviceInfo2(false);
		for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// The boot time (1032) is the wall clock less the emulated uptime, which drift apart here.
			if (!key.equals("1032")) {
				// Each cached string equals a fresh single lookup under the same id.
				assertEquals(key, JCommonHelper.getData(Integer.parseInt(key)), info.get(key));
			}
		}
		assertEquals("Asia/Shanghai", info.getString("1026"));
		assertEquals(JCommonHelper.getBrand2(), info.getString("1002"));
		// Id 2500 answers a Boolean, and getDeviceInfo keeps only strings.
		assertFalse(info.has("2500"));

		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		// Without a forced refresh the same object comes back, so the new time zone is not yet
		// seen.
		assertSame(info, JCommonHelper.getDeviceInfo2(false));
		assertEquals("Europe/Paris", JCommonHelper.getDeviceInfo2(true).getString("1026"));
	}

	private static List<String> names(List apps) {
		List<String> names = new ArrayList<>();
		for (Object app : apps) {
			names.add(((PackageInfo) app).packageName);
		}
		return names;
	}

	private void install(String name, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void installedApps() {
		install("com.example.user", 0);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM);

		List packageNames = JCommonHelper.getAppPackageNames2();
		assertTrue(packageNames.contains("com.example.user"));
		assertTrue(packageNames.contains("com.example.system"));
		List<String> userApps = names(JCommonHelper.getAppList(false, 0));
		assertTrue(userApps.contains("com.example.user"));
		assertFalse(userApps.contains("com.example.system"));
		List<String> allApps = names(JCommonHelper.getAppList(true, 0));
		assertTrue(allApps.contains("com.example.system"));
		// An offset of 1 drops exactly the first entry of the same full list.
		assertEquals(allApps.subList(1, allApps.size()), names(JCommonHelper.getAppList(true, 1)));
		assertEquals("com.example.user", JCommonHelper.getPackageInfo("com.example.user", 0).packageName);
		assertNull(JCommonHelper.getPackageInfo("com.example.missing", 0));
	}

	private void battery(int status, int plugged) {
		// Sticky, so command 27's registerReceiver with a null receiver still finds it later.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	@Test
	public void chargedStatus() {
		// With no battery broadcast sent yet, the given default comes back.
		assertEquals(-5, JCommonHelper.getChargedStatus2(-5));
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(BatteryManager.BATTERY_PLUGGED_AC, JCommonHelper.getChargedStatus2(-5));
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// Discharging gives -1 rather than the plugged value 0.
		assertEquals(-1, JCommonHelper.getChargedStatus2(-5));
	}

	@Test
	public void gpsBundleOfTheLastFix() {
		// Null while the GPS provider has no last known fix.
		assertNull(JCommonHelper.getGps2());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		Bundle gps = JCommonHelper.getGps2();
		assertEquals(39.9, gps.getDouble("lat"), 0);
		assertEquals(116.4, gps.getDouble("lng"), 0);
	}

	@Test
	public void rootStateAndAdIds() {
		// None of the three directories holds an "su" file in the test environment.
		assertFalse(JCommonHelper.getRootState2());
		// The vendor client classes resolve on the test classpath, so the reflective lookup finds
		// them.
		assertEquals(com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), JCommonHelper.getOaid2());
		assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), JCommonHelper.getGaid2());
		// The two ids differ, which shows each getter reaches its own client.
		assertNotEquals(JCommonHelper.getOaid2(), JCommonHelper.getGaid2());
	}
}

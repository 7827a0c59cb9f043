/*
 * Runs one end-to-end pass on Robolectric: a local server serves config, the manifest meta-data
 * points the library at that server, and the test then fetches config, reads device data, sends a
 * report and makes two location requests, printing each outcome.
 */
package cn.jiguang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import cn.jiguang.commons.location.GpsStatusManager;
import cn.jiguang.commons.location.LocationConfig;
import cn.jiguang.commons.location.LocationListener;
import cn.jiguang.device.JCommonHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

// An app's use of the library, against the server stand-in: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// The config is keyed by app key and then by config id "1"; that entry is enabled and sets
		// a 30 s interval and a 10 m distance.
		SdkServer server = new SdkServer(new JSONObject("{\"example-key\": {\"1\": {\"enable\": true, \"sc\": 1700000000,"
				+ " \"gps_update_interval\": 30000, \"gps_update_distance\": 10}}}"));
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("APP_KEY", "example-key");
		metaData.putString("SERVER_URL", server.url());
		// Replacing the shadow package's meta-data is what lets AppKeyHelper find APP_KEY and
		// SERVER_URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		JCommonHelper.initServerConfig(app);
		// The config fetch runs on the bridge's executor, so the test polls every 20 ms for up to
		// 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		while (JCommonHelper.getConfig(1) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		JSONObject entry = JCommonHelper.getConfig(1);
		System.out.println("config 1: " + entry);
		System.out.println("isConfigEnabledDefault(1): " + JCommonHelper.isConfigEnabledDefault(1));
		System.out.println("brand: " + JCommonHelper.getBrand2());
		System.out.println("model: " + JCommonHelper.getModel2());
		System.out.println("resolution: " + JCommonHelper.getResolution());
		System.out.println("time zone: " + JCommonHelper.getTimeZone2());

		JCommonHelper.syncChannel("example-store");
		Bundle event = new Bundle();
		event.putString("event", "app_open");
		JCommonHelper.sendSiBundle(event);
		// awaitReport waits up to 5 s for the POST that the executor sends.
		System.out.println("server received /report/si: " + server.awaitReport("/report/si", 5000));

		// Permission and a last known GPS fix are set up before the first request, so it can
		// succeed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setAccuracy(8f);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		LocationListener listener = new LocationListener() {
			@Override
			public void onSuccess(String location) {
				results.add("location: " + location);
			}

			@Override
			public void onError(String message) {
				results.add("location error: " + message);
			}
		};
		// The fetched entry supplies the session's interval and distance.
		GpsStatusManager.getInstance().startLocating(new LocationConfig(entry), listener);
		// poll prints null if neither callback fires within 5 s.
		System.out.println(results.poll(5, TimeUnit.SECONDS));

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The same request with GPS off should end in the listener's onError.
		GpsStatusManager.getInstance().startLocating(new LocationConfig(entry), listener);
		System.out.println(results.poll(5, TimeUnit.SECONDS));
		server.stop();
	}
}

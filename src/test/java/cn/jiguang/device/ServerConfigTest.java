/*
 * Checks, against a local SdkServer, that JCommonHelper.initServerConfig fetches the config only
 * once an APP_KEY is in the manifest meta-data, and then only once per process. The first call has
 * SERVER_URL but no key and makes no request. The second fetches in the background, after which id
 * 7 gives the served config and unknown id 8 gives null and server time 0. A third call is
 * followed by a report so that the request count is read only after the queue has run.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

// Alone in its class, so in a process of its own: initServerConfig runs once per process.
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

	@Test
	public void initServerConfigFetchesTheConfigOnceWithAnAppKey() throws Exception {
		SdkServer server = new SdkServer(new JSONObject("{\"demo\": {\"7\": {\"enable\": true, \"sc\": 1700000000}}}"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Bundle metaData = new Bundle();
			metaData.putString("SERVER_URL", server.url());
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
			JCommonHelper.initServerConfig(app);
			assertEquals(0, server.configRequests());

			metaData.putString("APP_KEY", "demo");
			JCommonHelper.initServerConfig(app);
			// The fetch is asynchronous: poll every 20 ms for up to 5 s; if it never lands,
			// getConfig(7) stays null and the next line throws.
			long deadline = System.currentTimeMillis() + 5000;
			while (JCommonHelper.getConfig(7) == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(JCommonHelper.getConfig(7).getBoolean("enable"));
			// The served "sc" of 1700000000 comes back from getServerTime(7) as a long.
			assertEquals(1700000000L, JCommonHelper.getServerTime(7));
			assertNull(JCommonHelper.getConfig(8));
			assertEquals(0L, JCommonHelper.getServerTime(8));

			JCommonHelper.initServerConfig(app);
			// The reports go through the same background queue: once this one arrived, a second
			// fetch would have been made.
			JCommonHelper.sendSiBundle(new Bundle());
			assertNotNull(server.awaitReport("/report/si", 5000));
			assertEquals(1, server.configRequests());
		} finally {
			server.stop();
		}
	}
}

/*
 * Drives JCommonHelper's state through its sync methods and actions, then checks isConfigEnable,
 * the report bodies and callAction against a local SdkServer. setUp points the app's meta-data at
 * that server with app key "demo" before every test. The server serves no config, so the configs
 * come from "server_config" actions sent through sendActionWithBundle. Some checks depend on state
 * that earlier lines in the same test left behind, such as the frq and count rules, which pass
 * only while calls stay within their limits.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import cn.jiguang.commons.location.ContextHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StateAndActionsTest {
	// Holds no config for the app key: each test sets the config it needs as an action.
	private static SdkServer server;

	@Before
	public void setUp() throws Exception {
		// Created only when the field is still null, so later setUps reuse the same server and
		// port.
		if (server == null) {
			server = new SdkServer(new JSONObject());
		}
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("APP_KEY", "demo");
		metaData.putString("SERVER_URL", server.url());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		JCommonHelper.initServerConfig(app);
		// initServerConfig hands the context on once per process.
		ContextHolder.init(app);
	}

	/**
	 * Sets configs directly from a JSON string by way of the "server_config" action, with no HTTP
	 * fetch.
	 */
	private static void serverConfig(String config) {
		Bundle bundle = new Bundle();
		bundle.putString("config", config);
		JCommonHelper.sendActionWithBundle("server_config", bundle);
	}

	/**
	 * The booleans map in this order onto isConfigEnable's user, register, foreground, frq and
	 * count checks.
	 */
	private static boolean enabled(int id, boolean user, boolean register, boolean foreground, boolean frq, boolean count) {
		return JCommonHelper.isConfigEnable(id, user, register, foreground, frq, count);
	}

	@Test
	public void isConfigEnableRules() {
		// Id 1 is disabled, id 2 is enabled with no limits, id 3 has frq 60 and id 4 has count 2.
		serverConfig("{\"1\": {\"enable\": false}, \"2\": {\"enable\": true}, \"3\": {\"enable\": true, \"frq\": 60}, \"4\": {\"enable\": true, \"count\": 2}}");
		// Id 9 has no config at all, so it is refused even with every check turned off.
		assertFalse(enabled(9, false, false, false, false, false));
		assertFalse(enabled(1, false, false, false, false, false));
		assertTrue(enabled(2, false, false, false, false, false));

		// With the foreground check on, id 2 follows the last syncForegroundState value.
		JCommonHelper.syncForegroundState(false);
		assertFalse(enabled(2, false, false, true, false, false));
		JCommonHelper.syncForegroundState(true);
		assertTrue(enabled(2, false, false, true, false, false));

		// A uid of 0 with null ids counts as unregistered for the register check; uid 42 passes
		// it.
		JCommonHelper.onRegister(0, null, null);
		assertFalse(enabled(2, false, true, false, false, false));
		JCommonHelper.onRegister(42, "pw", "reg");
		assertTrue(enabled(2, false, true, false, false, false));

		Bundle userConfig = new Bundle();
		userConfig.putBoolean("2", false);
		JCommonHelper.syncUserConfig(userConfig);
		// With the user check on, the "2" key of the synced user Bundle decides the result.
		assertFalse(enabled(2, true, false, false, false, false));
		userConfig.putBoolean("2", true);
		JCommonHelper.syncUserConfig(userConfig);
		assertTrue(enabled(2, true, false, false, false, false));

		// frq 60: the first call passes and an immediate second call is refused.
		assertTrue(enabled(3, false, false, false, true, false));
		assertFalse(enabled(3, false, false, false, true, false));
		// count 2: the first two calls pass and the third is refused.
		assertTrue(enabled(4, false, false, false, false, true));
		assertTrue(enabled(4, false, false, false, false, true));
		assertFalse(enabled(4, false, false, false, false, true));
	}

	@Test
	public void reportsCarryTheBundleTheSyncedStateAndTheAppKey() throws Exception {
		JCommonHelper.syncChannel("store");
		JCommonHelper.onRegister(42, "pw", "reg");
		Bundle bundle = new Bundle();
		bundle.putString("event", "open");
		JCommonHelper.sendSiBundle(bundle);
		JCommonHelper.sendCmBundle(bundle);

		// Both report paths must carry the bundle's own key plus the synced channel, regId and uid
		// and the app key.
		for (String path : new String[] {"/report/si", "/report/cm"}) {
			JSONObject report = new JSONObject(server.awaitReport(path, 5000));
			assertEquals("open", report.getString("event"));
			assertEquals("store", report.getString(JCommonHelper.keyChannel));
			assertEquals("reg", report.getString("regId"));
			assertEquals(42, report.getLong("uid"));
			assertEquals("demo", report.getString("appKey"));
		}
	}

	@Test
	public void actionsReachTheCallbacks() {
		serverConfig("{\"7\": {\"sc\": 1}}");
		serverConfig("{\"8\": {\"sc\": 5}}");
		// After the second action, id 7 is expected to give no config, while id 8's sc of 5 is
		// returned.
		assertNull(JCommonHelper.getConfig(7));
		assertEquals(5, JCommonHelper.getServerTime(8));

		Bundle question = new Bundle();
		question.putString("q", "answer:");
		// The test expects null here, before its own callback is added.
		assertNull(JCommonHelper.callAction(question, 1));
		// The callback answers only a null action, joining "answer:" with args[0] to give
		// "answer:1".
		CommonBridge.addCallback((action, bundle, args) -> action == null ? bundle.getString("q") + args[0] : null);
		assertEquals("answer:1", JCommonHelper.callAction(question, 1));
	}
}

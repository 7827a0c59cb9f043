/*
 * Parses the "config" string of action "server_config" into JSON and publishes it through
 * CommonBridge's volatile serverConfig field; it answers null for every action, so it never ends
 * command 26's search.
 */
package cn.jiguang.device;

import logging.ExceptionLogger;

import android.os.Bundle;

import cn.jiguang.commons.callback.CommonCallback;

import org.json.JSONObject;

// Keeps the server config that arrives as action "server_config" as the bridge's server config.
class ServerConfigCallback implements CommonCallback {

	@Override
	public Object onCallback(String action, Bundle bundle, Object... args) {
		if ("server_config".equals(action)) {
			try {
				// If the string is missing or is not valid JSON, the exception is logged and the
				// previous config stays in place.
				CommonBridge.serverConfig = new JSONObject(bundle.getString("config"));
			} catch (Throwable e) {
				ExceptionLogger.logException(e, new StringBuilder("Exception in server config: "), "ServerConfigCallback");
			}
		}
		return null;
	}
}

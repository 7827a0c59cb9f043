/*
 * Wraps one JSON config entry and reads numeric settings from it by key.
 */
package cn.jiguang.commons.location;

import org.json.JSONObject;

/**
 * A server config entry read by the location session: gps_update_interval (ms) and
 * gps_update_distance (metres).
 */
public class LocationConfig {
    private final JSONObject config;

    public LocationConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * optLong gives 0 for a key that is absent or not numeric, so a missing interval or distance
     * reads as 0.
     */
    public long getNumber(String key) {
        return config.optLong(key);
    }
}

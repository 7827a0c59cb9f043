package cn.jiguang.commons.location;

/**
 * The listener an app hands to GpsStatusManager.startLocating.
 */
public interface LocationListener extends LocationResultCallback {
}

/*
 * Applies the same polling, throttling and caching rules as the GNSS callback, but through the
 * older GpsStatus.Listener interface, which GpsStatusManager registers below Android N. Only
 * satellite status events do work. Each one reads and updates the session fields held by the
 * manager; a delivered result or error ends the session via stopListening, while fruitless events
 * keep the listener in place.
 */
package cn.jiguang.commons.location;

import android.location.GpsStatus;
import android.location.Location;

import cn.jiguang.log.Logger;

final class GpsStatusCallback implements GpsStatus.Listener {
    final GpsStatusManager manager;
    final LocationResultCallback callback;

    GpsStatusCallback(GpsStatusManager gpsStatusManager, LocationResultCallback locationResultCallback) {
        this.manager = gpsStatusManager;
        this.callback = locationResultCallback;
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        // Other event codes fall through without touching session state.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            try {
                // Three polls within the current interval end the session: the cached fix is
                // reported if valid, otherwise an error.
                if (this.manager.attemptCount.get() >= 3) {
                    if (GpsStatusManager.isValidLocation(this.manager.lastLocation.get())) {
                        Logger.info("GpsStatusManager", "use cached location after max attempts");
                        this.callback.onSuccess(GpsStatusManager.formatLocation(this.manager.lastLocation.get()));
                    } else {
                        this.callback.onError("Max attempts reached without valid location");
                    }
                    this.manager.stopListening();
                    Logger.info("GpsStatusManager", "session terminated - max attempts");
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                LocationConfig config = this.manager.sessionConfig.get();
                long interval = config.getNumber("gps_update_interval");
                Logger.info("GpsStatusManager", "attempt location update");
                // When more than gps_update_interval milliseconds have passed since the session
                // start, the interval restarts and the poll count is cleared.
                if (currentTimeMillis - this.manager.sessionStartTime.get() > interval) {
                    this.manager.sessionStartTime.set(currentTimeMillis);
                    this.manager.attemptCount.set(0);
                    Logger.info("GpsStatusManager", "gps interval reset");
                }
                // An event within 2000 ms of the last poll answers from the cache, or does nothing
                // if no valid fix is cached yet.
                if (currentTimeMillis - this.manager.lastAttemptTime.get() < 2000) {
                    Location location = this.manager.lastLocation.get();
                    if (!GpsStatusManager.isValidLocation(location)) {
                        Logger.warn("GpsStatusManager", "no valid cached location");
                        return;
                    }
                    LocationConfig config2 = this.manager.sessionConfig.get();
                    Logger.info("GpsStatusManager", "use cached location, remaining:" + ((config2 != null ? config2.getNumber("gps_update_interval") - Math.abs(System.currentTimeMillis() - this.manager.lastAttemptTime.get()) : 0L) / 1000) + "s");
                    this.callback.onSuccess(GpsStatusManager.formatLocation(location));
                } else {
                    // Counting and stamping before the provider call means a poll that returns
                    // nothing still counts toward the limit of three.
                    this.manager.attemptCount.incrementAndGet();
                    this.manager.lastAttemptTime.set(System.currentTimeMillis());
                    Logger.info("GpsStatusManager", "attempt location, count:" + this.manager.attemptCount.get());
                    Location location = this.manager.requestLocation("gps");
                    if (!GpsStatusManager.isValidLocation(location)) {
                        Logger.warn("GpsStatusManager", "invalid gps location");
                        return;
                    }
                    Location cachedLocation = this.manager.lastLocation.get();
                    float minDistance = config.getNumber("gps_update_distance");
                    // A new fix replaces the cache only when it lies at least gps_update_distance
                    // metres away; a shorter move returns without stopping, so the session keeps
                    // waiting.
                    if (cachedLocation == null || location.distanceTo(cachedLocation) >= minDistance) {
                        this.manager.lastLocation.set(new Location(location));
                        this.callback.onSuccess(GpsStatusManager.formatLocation(location));
                    } else {
                        Logger.info("GpsStatusManager", "location not updated - distance threshold not met");
                        return;
                    }
                }
                this.manager.stopListening();
            } catch (Throwable th) {
                Logger.warn("GpsStatusManager", "location err:" + th.getMessage());
                this.callback.onError("Error: " + th.getMessage());
                this.manager.stopListening();
            }
        }
    }
}

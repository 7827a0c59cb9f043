/*
 * Handles GNSS status events for one location session on Android N and later, reading and updating
 * the session state held by GpsStatusManager. Start, stop and first-fix events are only logged. A
 * satellite status change may poll the gps provider, at most once per 2000 ms and three times per
 * update interval. A delivered result or error ends the session through stopListening. Events that
 * yield nothing leave the callback registered for the next event or the timeout.
 */
package cn.jiguang.commons.location;

import android.location.GnssStatus;
import android.location.Location;

import cn.jiguang.log.Logger;

final class GnssCallback extends GnssStatus.Callback {
    final GpsStatusManager manager;
    final LocationResultCallback callback;

    GnssCallback(GpsStatusManager gpsStatusManager, LocationResultCallback locationResultCallback) {
        this.manager = gpsStatusManager;
        this.callback = locationResultCallback;
    }

    @Override
    public final void onStarted() {
        Logger.info("GpsStatusManager", "gnss started");
    }

    @Override
    public final void onStopped() {
        Logger.info("GpsStatusManager", "gnss stopped");
    }

    @Override
    public final void onFirstFix(int ttffMillis) {
        Logger.info("GpsStatusManager", "gnss first fix:" + ttffMillis);
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus gnssStatus) {
        try {
            // This check runs before the interval reset, so after three polls the session ends
            // here with the cached fix if valid, or an error.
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
            // Starts a new interval once gps_update_interval has passed: with an interval of 60000
            // ms and a session start 61000 ms ago, the start moves to now and the poll count
            // returns to zero.
            if (currentTimeMillis - this.manager.sessionStartTime.get() > interval) {
                this.manager.sessionStartTime.set(currentTimeMillis);
                this.manager.attemptCount.set(0);
                Logger.info("GpsStatusManager", "gps interval reset");
            }
            // A poll less than 2000 ms after the previous one reuses the cached fix instead of
            // asking the provider; lastAttemptTime is 0 at session start, so the first event
            // polls.
            if (currentTimeMillis - this.manager.lastAttemptTime.get() < 2000) {
                Location location = this.manager.lastLocation.get();
                if (!GpsStatusManager.isValidLocation(location)) {
                    Logger.warn("GpsStatusManager", "no valid cached location");
                    return;
                }
                LocationConfig config2 = this.manager.sessionConfig.get();
                // Remaining time is the interval minus time since the last poll, in whole seconds:
                // 30000 ms minus 1500 ms gives 28 s.
                Logger.info("GpsStatusManager", "use cached location, remaining:" + ((config2 != null ? config2.getNumber("gps_update_interval") - Math.abs(System.currentTimeMillis() - this.manager.lastAttemptTime.get()) : 0L) / 1000) + "s");
                this.callback.onSuccess(GpsStatusManager.formatLocation(location));
            } else {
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
                // Distances are in metres; a fix 5 m from the cached one with a threshold of 10 is
                // dropped and listening goes on, while a session's first fix passes because the
                // cache starts null.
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

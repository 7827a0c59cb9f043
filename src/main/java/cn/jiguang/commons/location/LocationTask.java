/*
 * Starts a location session on the manager's handler thread. It first tries the gps provider's
 * current fix and, if usable, answers at once without registering anything. Otherwise it claims
 * the listening flag, resets the shared session fields, registers the status listener suited to
 * the Android version, and posts a timeout task.
 */
package cn.jiguang.commons.location;

import android.location.Location;
import android.os.Handler;

import cn.jiguang.log.Logger;

final class LocationTask implements Runnable {
    final GpsStatusManager manager;
    final LocationResultCallback callback;
    final LocationConfig config;

    LocationTask(GpsStatusManager gpsStatusManager, LocationResultCallback locationResultCallback, LocationConfig locationConfig) {
        this.manager = gpsStatusManager;
        this.callback = locationResultCallback;
        this.config = locationConfig;
    }

    @Override
    public final void run() {
        Location location = this.manager.requestLocation("gps");
        if (GpsStatusManager.isValidLocation(location)) {
            this.callback.onSuccess(GpsStatusManager.formatLocation(location));
            return;
        }
        if (this.manager.getLocationManager() == null) {
            this.callback.onError("LocationManager not available");
            StatsReporter.getInstance().report(3019);
            return;
        }
        // Fails if another session holds the flag; the flag is claimed before any state is
        // touched, so the active session's fields are not overwritten.
        if (!this.manager.listening.compareAndSet(false, true)) {
            this.callback.onError("GPS already listening");
            return;
        }
        try {
            this.manager.sessionConfig.set(this.config);
            this.manager.sessionStartTime.set(System.currentTimeMillis());
            // Zero ensures the first status event is not throttled by the 2000 ms rule.
            this.manager.lastAttemptTime.set(0L);
            this.manager.attemptCount.set(0);
            this.manager.lastLocation.set(null);
            if (GpsStatusManager.isGnssSupported()) {
                this.manager.gnssCallback = new GnssCallback(this.manager, this.callback);
                // Passing the manager's handler makes GNSS events arrive on the same thread as
                // this task and the timeout.
                if (!this.manager.getLocationManager().registerGnssStatusCallback(this.manager.gnssCallback, this.manager.handler)) {
                    this.callback.onError("Failed to register GNSS callback");
                    this.manager.stopListening();
                } else {
                    Logger.info("GpsStatusManager", "gnss callback registered");
                }
            } else {
                this.manager.registerGpsListener(this.callback);
            }
            Handler handler = this.manager.getHandler();
            if (handler == null) {
                this.callback.onError("Internal error");
                this.manager.stopListening();
            } else {
                // After 20000 ms the timeout finishes the session if still listening; when
                // registration failed above, stopListening already cleared the flag, so the
                // timeout does nothing.
                handler.postDelayed(new LocationTimeoutTask(this.manager, this.callback), 20000L);
            }
            Logger.info("GpsStatusManager", "gps listening started");
        } catch (Throwable th) {
            Logger.error("GpsStatusManager", "generic err:" + th.getMessage());
            this.callback.onError("Error: " + th.getMessage());
            this.manager.stopListening();
        }
    }
}

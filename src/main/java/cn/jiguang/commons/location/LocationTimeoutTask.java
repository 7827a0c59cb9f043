/*
 * Ends a location session that has produced no result within its timeout, falling back from the
 * cached gps fix to the network provider.
 */
package cn.jiguang.commons.location;

import android.location.Location;

import cn.jiguang.log.Logger;

final class LocationTimeoutTask implements Runnable {
    final GpsStatusManager manager;
    final LocationResultCallback callback;

    LocationTimeoutTask(GpsStatusManager gpsStatusManager, LocationResultCallback locationResultCallback) {
        this.manager = gpsStatusManager;
        this.callback = locationResultCallback;
    }

    @Override
    public final void run() {
        // If a listener already delivered a result and stopped the session, the flag is false and
        // this task does nothing.
        if (this.manager.listening.get()) {
            if (GpsStatusManager.isValidLocation(this.manager.lastLocation.get())) {
                Logger.info("GpsStatusManager", "use cached location on timeout");
                this.callback.onSuccess(GpsStatusManager.formatLocation(this.manager.lastLocation.get()));
            } else {
                Location location = this.manager.requestLocation("network");
                Logger.info("GpsStatusManager", "use coarse location");
                if (GpsStatusManager.isValidLocation(location)) {
                    this.callback.onSuccess(GpsStatusManager.formatLocation(location));
                } else {
                    this.callback.onError("No valid location available");
                }
            }
            // Ends the session whatever the outcome, unregistering the listener.
            this.manager.stopListening();
        }
    }
}

/*
 * Runs location sessions one at a time on a dedicated handler thread and holds the state they
 * share. startLocating checks the handler, permission and GPS setting, then posts a LocationTask.
 * That task resets the session fields, registers a GNSS callback or legacy GPS status listener,
 * and schedules a timeout. Those listeners and the timeout use the atomic fields here, deliver
 * results through formatLocation, and call stopListening, which clears the listening flag so the
 * next session may start.
 */
package cn.jiguang.commons.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import cn.jiguang.log.Logger;

public final class GpsStatusManager {
    GnssStatus.Callback gnssCallback;
    private GpsStatus.Listener gpsListener;

    Handler handler;
    /**
     * Last accepted fix of the current session; reset to null when a session starts.
     */
    final AtomicReference<Location> lastLocation = new AtomicReference<>();
    final AtomicReference<LocationConfig> sessionConfig = new AtomicReference<>();
    final AtomicLong sessionStartTime = new AtomicLong(0);
    final AtomicLong lastAttemptTime = new AtomicLong(0);
    final AtomicInteger attemptCount = new AtomicInteger(0);
    /**
     * Set while a session is active; LocationTask claims it with compareAndSet so only one session
     * runs at a time, and stopListening clears it.
     */
    final AtomicBoolean listening = new AtomicBoolean(false);
    private final AtomicReference<LocationManager> locationManagerRef = new AtomicReference<>();
    private final HandlerThread handlerThread = new HandlerThread("jg_c_v2", 5);

    /**
     * Returns the provider's fix only when isValidLocation accepts it; a rejected fix or any
     * thrown error yields null, so callers need only a validity check.
     */
    final Location requestLocation(String provider) {
        try {
            Location location = LocationHelper.getInstance().getLocation(getLocationManager(), provider);
            Logger.info("GpsStatusManager", "lk from " + provider);
            if (isValidLocation(location)) {
                Logger.info("GpsStatusManager", String.format("%s location - lat: %f, lon: %f, acc: %f, time: %d", provider, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime()));
                return location;
            }
            return null;
        } catch (Throwable th) {
            LogUtil.logger.error(th, new StringBuilder("get loc err:"), "GpsStatusManager");
            return null;
        }
    }

    GpsStatusManager() {
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        Logger.info("GpsStatusManager", "gps helper init ok");
    }

    /**
     * The JVM initialises INSTANCE, and so starts the handler thread, on the first getInstance
     * call.
     */
    private static final class Holder {
        static final GpsStatusManager INSTANCE = new GpsStatusManager();
    }

    /**
     * The one instance, created on first use.
     */
    public static GpsStatusManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns null once the handler thread has stopped, which callers treat as an internal error;
     * otherwise creates the handler if the field is null.
     */
    final Handler getHandler() {
        if (!this.handlerThread.isAlive()) {
            Logger.error("GpsStatusManager", "handler thread not alive");
            return null;
        }
        if (this.handler == null) {
            this.handler = new Handler(this.handlerThread.getLooper());
        }
        return this.handler;
    }

    static String formatLocation(Location location) {
        if (location == null) {
            return null;
        }
        // Fields are time|provider|longitude|latitude|altitude|bearing|accuracy; the time is when
        // formatting happens, not when the fix was taken, and Locale.US keeps the decimal
        // separator a dot.
        return String.format(Locale.US, "%d|%s|%f|%f|%f|%f|%f", System.currentTimeMillis(), location.getProvider(), location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getBearing(), location.getAccuracy());
    }

    void registerGpsListener(LocationResultCallback locationResultCallback) {
        this.gpsListener = new GpsStatusCallback(this, locationResultCallback);
        try {
            getLocationManager().addGpsStatusListener(this.gpsListener);
            Logger.info("GpsStatusManager", "gps listener registered");
        } catch (Throwable th) {
            locationResultCallback.onError("Failed to register GPS listener: " + th.getMessage());
            stopListening();
        }
    }

    /**
     * Removes every pending runnable on the handler, including the timeout task, then unregisters
     * whichever listener is set. The finally block clears the listening flag even if unregistering
     * throws, so a later session can still claim it.
     */
    final void stopListening() {
        try {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (!isGnssSupported() || this.gnssCallback == null) {
                if (this.gpsListener != null) {
                    getLocationManager().removeGpsStatusListener(this.gpsListener);
                    this.gpsListener = null;
                }
            } else {
                getLocationManager().unregisterGnssStatusCallback(this.gnssCallback);
                this.gnssCallback = null;
            }
        } catch (Throwable th) {
            Logger.warn("GpsStatusManager", "stop gps err:" + th.getMessage());
        } finally {
            this.listening.set(false);
        }
    }

    static boolean isValidLocation(Location location) {
        // Exactly 0.0 in either latitude or longitude counts as no fix, as does null.
        return location != null && location.getLatitude() != 0.0d && location.getLongitude() != 0.0d;
    }

    /**
     * Fetches the service from the held context on first success and caches it; returns null while
     * no context is available.
     */
    final LocationManager getLocationManager() {
        LocationManager locationManager = this.locationManagerRef.get();
        if (locationManager == null) {
            Context context = ContextHolder.getContext();
            if (context != null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                this.locationManagerRef.set(locationManager);
            }
        }
        return locationManager;
    }

    static boolean isGnssSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Each failed precondition reports its own error message and statistics code and returns; only
     * when all pass is the work moved onto the handler thread.
     */
    public final void startLocating(LocationConfig locationConfig, LocationListener locationListener) {
        Handler handler = getHandler();
        if (handler == null) {
            Logger.error("GpsStatusManager", "cannot get gps handler");
            locationListener.onError("Internal error");
            StatsReporter.getInstance().report(3035);
            return;
        }
        if (!PermissionChecker.isLocationPermissionGranted()) {
            Logger.warn("GpsStatusManager", "location permission denied");
            locationListener.onError("Location permission not granted");
            StatsReporter.getInstance().report(3018);
        } else if (!LocationHelper.getInstance().isGpsEnabled()) {
            Logger.warn("GpsStatusManager", "gps disabled");
            locationListener.onError("GPS is disabled");
            StatsReporter.getInstance().report(3024);
        } else {
            handler.post(new LocationTask(this, locationListener, locationConfig));
        }
    }
}

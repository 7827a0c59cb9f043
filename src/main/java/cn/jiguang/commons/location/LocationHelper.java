/*
 * Stateless singleton wrapping two LocationManager calls: reading a provider's last known fix and
 * asking whether the GPS provider is enabled.
 */
package cn.jiguang.commons.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class LocationHelper {
    private static final LocationHelper INSTANCE = new LocationHelper();

    static LocationHelper getInstance() {
        return INSTANCE;
    }

    Location getLocation(LocationManager locationManager, String provider) {
        // Returns null when the provider has no fix yet.
        return locationManager.getLastKnownLocation(provider);
    }

    boolean isGpsEnabled() {
        // The context comes from ContextHolder, so init must have run first; with no context held
        // this line throws a NullPointerException.
        LocationManager locationManager = (LocationManager) ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

/*
 * Tells whether this process holds fine-location permission, using the context held by
 * ContextHolder.
 */
package cn.jiguang.commons.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

final class PermissionChecker {

    /**
     * False while no context is held.
     */
    static boolean isLocationPermissionGranted() {
        Context context = ContextHolder.getContext();
        // checkPermission with this process's own pid and uid tests the app's own grant; only
        // ACCESS_FINE_LOCATION is checked, not coarse location.
        return context != null && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

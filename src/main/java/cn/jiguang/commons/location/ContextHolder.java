/*
 * init stores ctx.getApplicationContext() rather than ctx itself, and getContext returns null
 * until init has run once.
 */
package cn.jiguang.commons.location;

import android.content.Context;

/**
 * Keeps the application context for the location classes and CommonBridge.
 */
public final class ContextHolder {
    /**
     * Volatile, so a context stored by init on one thread is seen by readers on any other thread.
     */
    private static volatile Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

/*
 * Declares the single hook through which CommonBridge passes an action, a bundle and extra
 * arguments to every registered listener.
 */
package cn.jiguang.commons.callback;

import android.os.Bundle;

// Receives the actions that CommonBridge hands on; a non-null answer ends callAction's search.
public interface CommonCallback {
	Object onCallback(String action, Bundle bundle, Object... args);
}

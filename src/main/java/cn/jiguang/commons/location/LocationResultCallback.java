/*
 * Declares the two ways a location request can end, with a formatted fix or with an error message.
 */
package cn.jiguang.commons.location;

/**
 * Receives the result of one location request: the formatted fix or an error message.
 */
public interface LocationResultCallback {
    void onSuccess(String location);

    void onError(String message);
}

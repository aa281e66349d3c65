/*
 * Reports a fetch's outcome: apps received, or one of two kinds of error with a message.
 */
package com.velrivo.mypaidapps.fetchapps;

public interface AppsListCallback {
    void onAppsReceived();
    void uberTokenError(String message);
    void httpError(String message);
}

/*
 * Receives either a fetched list of App items or an HTTP error message.
 */
package com.velrivo.mypaidapps.applist;

import com.velrivo.mypaidapps.db.App;

import java.util.List;

public interface AppsListCallback {
    void onAppsReceived(List<App> apps);
    void httpError(String error);
}

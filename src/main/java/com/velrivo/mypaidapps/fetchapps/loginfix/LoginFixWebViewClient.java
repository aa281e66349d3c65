/*
 * Keeps every navigation inside the same WebView by loading each requested URL itself and
 * reporting the load as handled.
 */
package com.velrivo.mypaidapps.fetchapps.loginfix;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginFixWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {

        view.loadUrl(url);
        return true;
    }
}

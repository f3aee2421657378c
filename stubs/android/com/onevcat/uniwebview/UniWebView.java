package com.onevcat.uniwebview;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for UniWebView's web view (a Unity asset that no registry serves): a plain WebView.
 */
public class UniWebView extends WebView {

    public UniWebView(Context context) {
        super(context);
    }
}

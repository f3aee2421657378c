package com.onevcat.uniwebview;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for UniWebView's manager (a Unity asset that no registry serves): it holds the web
 * views Unity creates, each under the name of the GameObject that owns it.
 */
public class UniWebViewManager {

    private static final UniWebViewManager instance = new UniWebViewManager();

    private final Map<String, UniWebView> webViews = new HashMap<>();

    public static UniWebViewManager Instance() {
        return instance;
    }

    public void setUniWebView(String name, UniWebView webView) {
        webViews.put(name, webView);
    }

    public String getWebViewName(UniWebView webView) {
        for (Map.Entry<String, UniWebView> entry : webViews.entrySet()) {
            if (entry.getValue() == webView) {
                return entry.getKey();
            }
        }
        return null;
    }
}

/*
 * Extends the base wrapper for the WebResourceRequest form of the intercept callback, applying the
 * same routing. URLs starting with "uniwebview" go to the wrapped client. Other URLs are looked up
 * via getWebResourceResponseForUrl, and when that returns null the wrapped client answers. The
 * wrapped client receives the original request object, while the lookup works on its URL string.
 * Every response this wrapper builds is given HTTP status and headers, which the base version
 * leaves unset.
 */
package wedo.plugin.unity.trifork.com.pluginlib.uniwebview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

/**
 * This proxies the webviewclient to add capabilities for the webviewclient in tandem with the WebResourceRequest regiment of WebViewClient
 */
@TargetApi(21)
public class WebViewClientWrapperV21 extends WebViewClientWrapper {
    private final static String TAG = WebViewClientWrapperV21.class.getSimpleName();

    public WebViewClientWrapperV21(WebViewClient webViewClient) {
        super(webViewClient);
    }

    /**
     * Only the prefix test is lowercased. The logs and the lookup use the URL text as the request
     * holds it.
     */
    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String requestUrl = uri.toString();
        String lowerUrl = requestUrl.toLowerCase(Locale.US);

        // If the uniWebViewClient handles the url pass to it to check if it is interceptable or return null
        if (lowerUrl.startsWith("uniwebview")) {

            long start = System.currentTimeMillis();
            // Delegates with the full request, so the wrapped client still sees method and
            // headers.
            WebResourceResponse delegatedResponse = this.webViewClient.shouldInterceptRequest(view, request);
            long duration = System.currentTimeMillis() - start;

            if (AndroidUtils.isSideLoaded()) {

                boolean hasData = (delegatedResponse != null && delegatedResponse.getData() != null);
                WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + uri +
                        " was handled internally by uniwebview. Response from uniwebview webviewclient: [" +
                        "streamHasData: " + hasData + ", " +
                        "mimeType: " + (delegatedResponse != null ? delegatedResponse.getMimeType() : null) +
                        "] in " + duration + "ms");
            }

            return delegatedResponse;
        }

        // Get the webresource. If null return this.webViewClient.shouldInterceptRequest to let unity uniwebview handle it
        long start = System.currentTimeMillis();
        WebResourceResponse webResourceResponse = getWebResourceResponseForUrl(requestUrl);
        if (webResourceResponse != null) {

            long duration = System.currentTimeMillis() - start;
            if (AndroidUtils.isSideLoaded()) {
                boolean hasData = (webResourceResponse != null && webResourceResponse.getData() != null);
                WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + uri +
                        " was handled by wrapper. Response from wrapper: [" +
                        "streamHasData: " + hasData + ", " +
                        "mimeType: " + (webResourceResponse != null ? webResourceResponse.getMimeType() : null) +
                        "] in " + duration + "ms");
            }

            return webResourceResponse;
        }

        WebResourceResponse delegatedResponse = this.webViewClient.shouldInterceptRequest(view, request);
        long duration = System.currentTimeMillis() - start;

        if (AndroidUtils.isSideLoaded()) {

            boolean hasData = (delegatedResponse != null && delegatedResponse.getData() != null);
            WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + uri +
                    " was handled internally by uniwebview. Response from uniwebview webviewclient: [" +
                    "streamHasData: " + hasData + ", " +
                    "mimeType: " + (delegatedResponse != null ? delegatedResponse.getMimeType() : null) +
                    "] in " + duration + "ms");
        }

        return delegatedResponse;
    }

    @TargetApi(21)
    protected WebResourceResponse getWebResourceResponseWithHeaders(String mimeType, String encoding, InputStream data) {

        // Returns null rather than a response without a body. In getWebResourceResponseForUrl a
        // null result leads to delegation.
        if (data == null) {
            if (AndroidUtils.isSideLoaded()) {
                WeDoUnityLog.d(TAG + "::getWebResourceResponseWithHeaders returning null since inputstream is null");
            }
            return null;
        }

        // Reuses the base constructor call, then adds the headers and status that only this API
        // level exposes.
        WebResourceResponse webResourceResponse = super.getWebResourceResponseWithHeaders(mimeType, encoding, data);
        Map<String, String> headers = new HashMap<String, String>();
        // max-age=3600 lets the WebView cache each locally served file for one hour.
        headers.put("Cache-Control", "max-age=3600");
        headers.put("Server", "WeDo Content Server");
        webResourceResponse.setResponseHeaders(headers);
        // Sets 200 OK explicitly because the response is built locally rather than received from a
        // server.
        webResourceResponse.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_OK, "OK");
        return webResourceResponse;
    }


    @TargetApi(21)
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Forwarded unchanged, so the wrapped client decides how the certificate request is
        // answered.
        this.webViewClient.onReceivedClientCertRequest(view, request);
    }


    @TargetApi(21)
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        this.webViewClient.onUnhandledKeyEvent(view, event);
    }
}

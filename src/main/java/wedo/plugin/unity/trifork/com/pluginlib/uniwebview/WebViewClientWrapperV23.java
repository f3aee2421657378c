package wedo.plugin.unity.trifork.com.pluginlib.uniwebview;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This proxies the webviewclient to add capabilities for the webviewclient in tandem with the WebResourceRequest regiment of WebViewClient introduced in api 23
 */
@TargetApi(23)
public class WebViewClientWrapperV23 extends WebViewClientWrapperV21 {
    /**
     * Extends V21 so the API 23 callbacks below also reach the wrapped client instead of the
     * WebViewClient defaults.
     */
    public WebViewClientWrapperV23(WebViewClient webViewClient) {
        super(webViewClient);
    }

    @TargetApi(23)
    public void onPageCommitVisible(WebView view, String url) {
        // This method is available on Marshmallow and beyond.
        this.webViewClient.onPageCommitVisible(view, url);
    }


    /**
     * This overload reports errors for any resource, not only the main frame, and passes them on
     * unchanged.
     */
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This method is available on Marshmallow and beyond.
        this.webViewClient.onReceivedError(view, request, error);
    }


    /**
     * Forwarded for responses carrying an HTTP error status; the response is not altered.
     */
    @TargetApi(23)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // This method is available on Marshmallow and beyond.
        this.webViewClient.onReceivedHttpError(view, request, errorResponse);
    }
}

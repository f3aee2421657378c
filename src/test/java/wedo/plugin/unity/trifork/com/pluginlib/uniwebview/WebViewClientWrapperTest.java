package wedo.plugin.unity.trifork.com.pluginlib.uniwebview;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onevcat.uniwebview.UniWebView;
import com.onevcat.uniwebview.UniWebViewManager;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wedo.plugin.unity.trifork.com.pluginlib.MainActivity;
import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;

/**
 * The wrappers around UniWebView's client serve local content to the web views, send
 * uniwebview:// links to Unity and hand everything else to the wrapped client.
 */
public class WebViewClientWrapperTest extends PluginTestSupport {

    /**
     * The recorded list lets a test prove both sides: an empty list means the wrapper answered
     * alone, and a list of URLs shows what was forwarded and in what order.
     */
    private final UniWebViewClient wrapped = new UniWebViewClient();
    private final WebViewClientWrapperV23 wrapper = new WebViewClientWrapperV23(wrapped);
    private String apk;
    private UniWebView view;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = start();
        obb();
        apk = apk();
        view = new UniWebView(activity);
        // The name "Web" is the first field of the Unity message that
        // uniWebViewLinksGoToTheNamedViewInUnity expects, so it must match the registration here.
        UniWebViewManager.Instance().setUniWebView("Web", view);
    }

    /** UniWebView's own client, recording what reaches it. */
    static class UniWebViewClient extends WebViewClient {
        final List<String> calls = new ArrayList<>();
        /**
         * A single fixed response object, so assertSame can tell a forwarded request from one the
         * wrapper answered with its own response.
         */
        final WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            calls.add(request.getUrl().toString());
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            calls.add(url);
            // Returning false is what the assertFalse for a forwarded https link expects back from
            // the wrapper.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            calls.add("finished " + url);
        }
    }

    private WebResourceResponse request(String url) throws Exception {
        // The wrappers and the recording client only ask a request for its URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Every method of the proxy returns the parsed Uri, so a call to any method with another
        // return type (a boolean, a map) would throw ClassCastException.
        return piped(() -> wrapper.shouldInterceptRequest(view, request));
    }

    @Test
    public void localContentIsServedWithCacheHeaders() throws Exception {
        // Both the "undefined" prefix before projects/ and the traversal query are expected to
        // resolve to the same page as plain projects/p1/index.html.
        WebResourceResponse page = request(CONTENT + "undefinedprojects/p1/index.html?uniwebviewtraversal=true");
        assertEquals("text/html", page.getMimeType());
        assertEquals(OBB_PAGE, read(page.getData()));
        assertEquals(200, page.getStatusCode());
        // 3600 seconds, one hour of caching, is expected only on this request-object path, not on
        // the String overload.
        assertEquals("max-age=3600", page.getResponseHeaders().get("Cache-Control"));

        // The same page is expected from an android_asset URL, and app.js is expected to give the
        // same bytes by provider URL as by its jar path.
        assertEquals(OBB_PAGE, read(request("file:///android_asset/projects/p1/index.html").getData()));
        assertEquals(APK_SCRIPT, read(request(CONTENT + "projects/p1/app.js").getData()));
        WebResourceResponse script = request("jar:file://" + apk + "!/assets/projects/p1/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals(APK_SCRIPT, read(script.getData()));
        assertEquals(0, wrapped.calls.size());
    }

    @Test
    public void stringOverloadServesWithoutHeaders() throws Exception {
        // The base wrapper is called through WebViewClient's older String overload, with no
        // request object.
        WebViewClientWrapper plain = new WebViewClientWrapper(wrapped);

        // The leading "unsafe:" is expected not to stop the lookup of the provider URL behind it.
        WebResourceResponse page = plain.shouldInterceptRequest(view, "unsafe:" + CONTENT + "projects/p1/index.html");

        assertEquals(OBB_PAGE, read(page.getData()));
        assertNull(page.getResponseHeaders());
    }

    @Test
    public void uniWebViewLinksGoToTheNamedViewInUnity() {
        // True means the wrapper consumed the link itself; the https link returns false and is
        // forwarded instead.
        assertTrue(wrapper.shouldOverrideUrlLoading(view, "uniwebview://close?animated=true"));
        assertFalse(wrapper.shouldOverrideUrlLoading(view, "https://example.com/page.html"));

        // The message is "name|method|data", with the URL passed unchanged as the data.
        assertEquals(Arrays.asList("Web|ReceivedMessage|uniwebview://close?animated=true"), unityMessages());
        assertEquals(Arrays.asList("https://example.com/page.html"), wrapped.calls);
    }

    @Test
    public void everythingElseGoesToTheWrappedClient() throws Exception {
        String[] urls = {"https://example.com/logo.png", "uniwebview://unityweb/index.html",
                CONTENT + "projects/p1/missing.html", "jar:file://" + apk + "!/assets/missing.js"};
        for (String url : urls) {
            assertSame(wrapped.response, request(url));
        }
        wrapper.onPageFinished(view, urls[0]);

        List<String> expected = new ArrayList<>(Arrays.asList(urls));
        expected.add("finished " + urls[0]);
        // Forwarding keeps call order, so the onPageFinished record comes after all four request
        // URLs.
        assertEquals(expected, wrapped.calls);
    }
}

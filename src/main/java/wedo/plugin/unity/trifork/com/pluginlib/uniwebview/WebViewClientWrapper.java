package wedo.plugin.unity.trifork.com.pluginlib.uniwebview;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.onevcat.uniwebview.UniWebView;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

import wedo.plugin.unity.trifork.com.pluginlib.WeDoContentProvider;
import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.FileUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

/**
 * This proxies the webviewclient to add capabilities for the webviewclient
 */
public class WebViewClientWrapper extends WebViewClient {
    private final static String TAG = WebViewClientWrapper.class.getSimpleName();
    public static final String CONTENT_SCHEME = "content://";
    public static final String JAR_FILE_SCHEME = "jar:file://";
    public static final String OBB_PATH_SEPARATOR = "!/";
    public static final String ANDROID_ASSET_FILE = "file:///android_asset";
    /**
     * A content URL carrying this prefix has it cut off in getWebResourceResponseForUrl before the
     * data is loaded.
     */
    public static final String UNSAFE_PREFIX = "unsafe:";

    /**
     * Receives every callback this class does not answer itself, including fallbacks from
     * shouldInterceptRequest; the subclasses forward to it too.
     */
    protected final WebViewClient webViewClient;


    /**
     * The wrapped client must not be null, since nearly every callback dereferences it without a
     * check.
     */
    public WebViewClientWrapper(WebViewClient webViewClient) {
        super();

        this.webViewClient = webViewClient;
    }


    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Intercept the custom scheme and send it to Unity.
        String lowerUrl = url.toLowerCase(Locale.US);
        if (lowerUrl.startsWith("uniwebview://") && view instanceof UniWebView) {
            // Targets the Unity object named after this view in UniWebViewManager, calling its
            // ReceivedMessage method with the full url as the argument.
            UnityPlayer.UnitySendMessage(UniWebViewManager.Instance().getWebViewName((UniWebView)view), "ReceivedMessage", url);
            return true;
        }
        return this.webViewClient.shouldOverrideUrlLoading(view, url);
    }


    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.webViewClient.onPageStarted(view, url, favicon);
    }


    public void onPageFinished(WebView view, String url) {
        this.webViewClient.onPageFinished(view, url);
    }


    public void onLoadResource(WebView view, String url) {
        this.webViewClient.onLoadResource(view, url);
    }


    /**
     * Handles the legacy string form of the request callback. The test is for the bare prefix
     * "uniwebview" without "://", so any URL starting with those letters skips the wrapper lookup.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        String lowerUrl = url.toLowerCase(Locale.US);

        // If the uniWebViewClient handles the url pass to it to check if it is interceptable or return null
        if (lowerUrl.startsWith("uniwebview")) {

            long start = System.currentTimeMillis();
            WebResourceResponse delegatedResponse = this.webViewClient.shouldInterceptRequest(view, url);
            long duration = System.currentTimeMillis() - start;

            if (AndroidUtils.isSideLoaded()) {

                boolean hasData = (delegatedResponse != null && delegatedResponse.getData() != null);
                WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + url +
                        " was handled internally by uniwebview. Response from uniwebview webviewclient: [" +
                        "streamHasData: " + hasData + ", " +
                        "mimeType: " + (delegatedResponse != null ? delegatedResponse.getMimeType() : null) +
                        "] in " + duration + "ms");
            }

            return delegatedResponse;
        }

        // Get the webresource. If null return this.webViewClient.shouldInterceptRequest to let unity uniwebview handle it
        long start = System.currentTimeMillis();
        WebResourceResponse webResourceResponse = getWebResourceResponseForUrl(url);
        if (webResourceResponse != null) {

            long duration = System.currentTimeMillis() - start;
            if (AndroidUtils.isSideLoaded()) {
                boolean hasData = (webResourceResponse != null && webResourceResponse.getData() != null);
                WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + url +
                        " was handled by wrapper. Response from wrapper: [" +
                        "streamHasData: " + hasData + ", " +
                        "mimeType: " + (webResourceResponse != null ? webResourceResponse.getMimeType() : null) +
                        "] in " + duration + "ms");
            }

            return webResourceResponse;
        }

        WebResourceResponse delegatedResponse = this.webViewClient.shouldInterceptRequest(view, url);
        long duration = System.currentTimeMillis() - start;

        if (AndroidUtils.isSideLoaded()) {

            boolean hasData = (delegatedResponse != null && delegatedResponse.getData() != null);
            WeDoUnityLog.d(TAG + "::shouldInterceptRequest for url: " + url +
                    " was handled internally by uniwebview. Response from uniwebview webviewclient: [" +
                    "streamHasData: " + hasData + ", " +
                    "mimeType: " + (delegatedResponse != null ? delegatedResponse.getMimeType() : null) +
                    "] in " + duration + "ms");
        }

        return delegatedResponse;
    }


    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        this.webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
    }


    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.webViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }


    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        this.webViewClient.onFormResubmission(view, dontResend, resend);
    }


    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        this.webViewClient.doUpdateVisitedHistory(view, url, isReload);
    }


    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        this.webViewClient.onReceivedSslError(view, handler, error);
    }


    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        this.webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }


    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return this.webViewClient.shouldOverrideKeyEvent(view, event);
    }


    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        this.webViewClient.onUnhandledKeyEvent(view, event);
    }


    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        this.webViewClient.onScaleChanged(view, oldScale, newScale);
    }


    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        this.webViewClient.onReceivedLoginRequest(view, realm, account, args);
    }


    /**
     * Requires UnityPlayer.currentActivity to be set. It supplies the ContentResolver and
     * AssetManager used for every lookup.
     */
    protected Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }


    protected InputStream loadContentUriAsJarFilePath(Uri uri) {
        uri = removeQueryParamsFromUri(uri);
        boolean isObbAvailable = AndroidUtils.isObbAvailable();
        String replacedUri = isObbAvailable ? getReplacedUri(uri, this.getJarFileObbPrefix()) : getReplacedUri(uri, this.getJarFileApkPrefix());

        if (AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.d(TAG + "::loadContentUriAsJarFilePath - Attempting to load inputstream from jar path: " + replacedUri + " original uri: " + uri);
        }

        InputStream inputStream = FileUtils.getInputStreamFromJarPath(replacedUri);

        // The APK is retried only when the OBB was tried first and yielded nothing. Without an
        // OBB, the APK was already the first attempt.
        if (inputStream == null && isObbAvailable) {
            replacedUri = getReplacedUri(uri, this.getJarFileApkPrefix());
            inputStream = FileUtils.getInputStreamFromJarPath(replacedUri);
        }

        if (inputStream != null && AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.d(TAG + "::Found file using replacedUri: " + replacedUri + " original uri: " + uri);
        }
        return inputStream;
    }

    protected String getReplacedUri(Uri uri, String jarFilePrefix) {
        String replacedUri = uri.toString();
        String valueToReplace = CONTENT_SCHEME + WeDoContentProvider.AUTHORITY;
        if (uri.toString().toLowerCase().startsWith(valueToReplace)) {
            final String valueToReplaceWith = jarFilePrefix == null ? "" : jarFilePrefix;
            replacedUri = uri.toString().replaceAll("(?i)"+valueToReplace, valueToReplaceWith);
            // The jar prefix ends in "!/" and the remaining path begins with "/", so the joined
            // result would contain "!//". This collapses it to one slash.
            replacedUri = replacedUri.replace("!//", "!/");
        }
        return replacedUri;
    }

    protected String getJarFileApkPrefix() {
        return JAR_FILE_SCHEME + AndroidUtils.getApkLocation() + OBB_PATH_SEPARATOR;
    }


    private String join(String[] array) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length; i++) {

            out.append(array[i]);
            if (i + 1 < array.length) {
                out.append(", ");
            }
        }
        return out.toString();
    }

    @NonNull
    protected String getJarFileObbPrefix() {
        // Same as the APK prefix, but points into the OBB location.
        return JAR_FILE_SCHEME + AndroidUtils.getObbLocation() + OBB_PATH_SEPARATOR;
    }

    /**
     * Picks a MIME type for the URL, trying several sources in turn. Content URLs are first asked
     * of the ContentResolver. Then the extension is looked up in MimeTypeMap, followed by built-in
     * entries for mp4, json and js, then URLConnection's guess from the name. The result is never
     * null.
     */
    protected String getMimeType(String requestUrl) {
        String mimeType = null;
        if (requestUrl.startsWith(CONTENT_SCHEME)) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            mimeType = contentResolver.getType(Uri.parse(requestUrl));
            if (AndroidUtils.isSideLoaded() && mimeType != null) {
                WeDoUnityLog.d(TAG + "::getMimeType got type: " + mimeType + " from contentResolver for url: " + requestUrl);
            }
        }
        if (mimeType == null) {
            String requestUrlFileExtension = MimeTypeMap.getFileExtensionFromUrl(requestUrl);
            // MimeTypeMap.getFileExtensionFromUrl returns an empty string when there is no
            // extension, so blank values are skipped here.
            if (requestUrlFileExtension != null && !requestUrlFileExtension.trim().isEmpty()) {
                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(requestUrlFileExtension.toLowerCase(Locale.US));
                if (mimeTypeFromExtension != null && !mimeTypeFromExtension.trim().isEmpty()) {
                    mimeType = mimeTypeFromExtension;
                }
            }
            // These entries apply only when MimeTypeMap had no mapping. For example, an extension
            // of "JSON" is lowercased and yields application/json.
            if (mimeType == null && requestUrlFileExtension != null) {
                if (requestUrlFileExtension.toLowerCase().equals("mp4")) {
                    mimeType = "video/mp4";
                }
                if (requestUrlFileExtension.toLowerCase().equals("json")) {
                    mimeType = "application/json";
                }
                if (requestUrlFileExtension.toLowerCase().equals("js")) {
                    mimeType = "application/javascript";
                }
            }
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(requestUrl);
        }
        if (mimeType == null) {
            // A final default, so that callers always get a non-null MIME type.
            mimeType = "application/octet-stream";
        }
        if (AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.d(TAG + "::getMimeType - returning mimetype: '" + mimeType + "' for url: " + requestUrl);
        }
        return mimeType;
    }

    /**
     * Null-safe. The string is re-parsed after the query is cut.
     */
    protected Uri removeQueryParamsFromUri(Uri uri) {
        if (uri == null) return null;
        return Uri.parse(removeQueryParamsFromUri(uri.toString()));
    }

    protected String removeQueryParamsFromUri(String uri) {
        if (uri == null) return null;
        int indexOfQuestionMark = uri.indexOf("?");
        if (indexOfQuestionMark != -1) {
            return uri.substring(0, indexOfQuestionMark);
        }
        else {
            return uri;
        }
    }

    /**
     * Returns null for a null or uniwebview-prefixed URL, or when no source yields a stream. The
     * caller then delegates to the wrapped client.
     */
    @Nullable
    protected WebResourceResponse getWebResourceResponseForUrl(String url) {
        if (url != null && !url.toLowerCase(Locale.US).startsWith("uniwebview")) {

            String requestUrl = FileUtils.replaceUndefinedProjectsInPath(removeQueryParamsFromUri(url));

            final Context applicationContext = getApplicationContext();
            final ContentResolver contentResolver = applicationContext.getContentResolver();

            // The MIME type is computed before "unsafe:" is removed. An unsafe: URL therefore
            // skips the ContentResolver step and is typed by its extension or by the later
            // fallbacks.
            String mimeType = getMimeType(requestUrl);

            final String unsafeContentUriPrefix = UNSAFE_PREFIX + CONTENT_SCHEME + WeDoContentProvider.AUTHORITY;
            if (requestUrl.toLowerCase().startsWith(unsafeContentUriPrefix)) {
                WeDoUnityLog.d(TAG + "::Removing unsafe: from requestUrl: " + requestUrl + " before attempting to load the data");
                requestUrl = requestUrl.substring(UNSAFE_PREFIX.length());
            }

            //looks like we have a content provider uri
            if (requestUrl.toLowerCase().startsWith(CONTENT_SCHEME + WeDoContentProvider.AUTHORITY)) {
                Uri uri = Uri.parse(requestUrl);
                try {
                    // Tries the asset file descriptor, then the jar path, then the plain file
                    // descriptor. The first stream found wins.
                    InputStream inputStream = getContentInputStreamUsingStrategies(contentResolver, uri);
                    if (inputStream != null) {
                        if (AndroidUtils.isSideLoaded()) {
                            WeDoUnityLog.d(TAG + "::Found file using getContentInputStreamUsingStrategies for request url: " + requestUrl + " - input url: " + url);
                        }
                        return getWebResourceResponseWithHeaders(mimeType, "UTF-8", inputStream);
                    }
                    else {
                        final AssetManager assets = applicationContext.getAssets();
                        final String leadingSlash = "/";
                        String assetPath = getReplacedUri(uri, CONTENT_SCHEME + WeDoContentProvider.AUTHORITY + leadingSlash + "assets", "");
                        try {
                            if (assetPath != null && assetPath.startsWith(leadingSlash)) {
                                assetPath = assetPath.substring(1);
                            }
                            // A missing asset throws FileNotFoundException rather than returning
                            // null.
                            inputStream = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
                            if (inputStream != null) {
                                if (AndroidUtils.isSideLoaded()) {
                                    WeDoUnityLog.d(TAG + "::Found file using AssetManager path: " + assetPath + " for input url: " + url);
                                }
                                return getWebResourceResponseWithHeaders(mimeType, "UTF-8", inputStream);
                            }
                        } catch (FileNotFoundException fileNotFoundException) {
                            if (AndroidUtils.isSideLoaded()) {
                                WeDoUnityLog.d(TAG + "::No file found for asset path: " + assetPath + " for input url: " + url + " AssetManager threw FNFE with message: " + fileNotFoundException.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    //could not look up file description
                }
            }
            // jar:file URLs are read directly from the archive they name, without any rewriting.
            if (requestUrl.toLowerCase().startsWith(JAR_FILE_SCHEME)) {
                long start = System.currentTimeMillis();
                InputStream inputStream = FileUtils.getInputStreamFromJarPath(requestUrl);
                if (inputStream != null) {
                    if (AndroidUtils.isSideLoaded()) {
                        long duration = System.currentTimeMillis() - start;
                        WeDoUnityLog.d(TAG + "::Found file for requestUrl: " + requestUrl + " using FileUtils.getInputStreamFromJarPath in " + duration + "ms");
                    }
                    return getWebResourceResponseWithHeaders(mimeType, "UTF-8", inputStream);
                }
            }
            if (requestUrl.toLowerCase().startsWith(ANDROID_ASSET_FILE)) {
                final String SEPARATOR = "/";
                String newRequestUrl = getReplacedUri(Uri.parse(requestUrl), ANDROID_ASSET_FILE, CONTENT_SCHEME + WeDoContentProvider.AUTHORITY + SEPARATOR + "assets");

                long start = System.currentTimeMillis();
                InputStream inputStream = getContentInputStreamUsingStrategies(contentResolver, Uri.parse(newRequestUrl));
                if (inputStream != null) {
                    if (AndroidUtils.isSideLoaded()) {
                        long duration = System.currentTimeMillis() - start;
                        WeDoUnityLog.d(TAG + "::Found file for requestUrl: " + requestUrl + " using getContentInputStreamUsingStrategies in " + duration + "ms");
                    }
                    return getWebResourceResponseWithHeaders(mimeType, "UTF-8", inputStream);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the stream as is, with no status code or headers. WebViewClientWrapperV21 overrides
     * this to add them.
     */
    protected WebResourceResponse getWebResourceResponseWithHeaders(String mimeType, String encoding, InputStream data) {
        return new WebResourceResponse(mimeType, encoding, data);
    }

    /**
     * Unlike the two-argument overload, this does not collapse "!//". It replaces every
     * case-insensitive occurrence of originalUriPart, but only when the lowercased URI starts with
     * it.
     */
    private String getReplacedUri(Uri uri, String originalUriPart, String targetUriPart) {
        String newUri = uri.toString();
        if (uri.toString().toLowerCase().startsWith(originalUriPart)) {
            final String valueToReplaceWith = targetUriPart == null ? "" : targetUriPart;
            newUri = uri.toString().replaceAll("(?i)"+originalUriPart, valueToReplaceWith);
        }
        return newUri;
    }

    /**
     * Each strategy returns null on failure, so the next one is tried. Null from all three tells
     * the caller to try other sources.
     */
    private InputStream getContentInputStreamUsingStrategies(ContentResolver contentResolver, Uri uri) {
        InputStream inputStream = getInputStreamUsingAssetFileDescriptor(uri, contentResolver);
        if (inputStream == null) {
            inputStream = getInputStreamAsJarFile(uri);
        }
        if (inputStream == null) {
            inputStream = getInputStreamAsFileDescriptor(uri, contentResolver);
        }
        return inputStream;
    }

    private InputStream getInputStreamAsJarFile(Uri uri) {
        return this.loadContentUriAsJarFilePath(uri);
    }

    /**
     * The returned stream reads through the ParcelFileDescriptor's descriptor, so that descriptor
     * must stay open while the WebView reads: the stream holds the ParcelFileDescriptor and closes
     * it when the stream is closed.
     */
    private InputStream getInputStreamAsFileDescriptor(Uri uri, ContentResolver contentResolver) {
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
            if (pfd != null) {
                return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            }
        } catch (Exception ex) {
            //swallow
        }
        return null;
    }

    /**
     * Returns a stream from the descriptor the provider opens. Any exception yields null, which
     * lets the jar-path strategy run next.
     */
    private InputStream getInputStreamUsingAssetFileDescriptor(Uri uri, ContentResolver contentResolver) {
        try {
            AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
            if (assetFileDescriptor != null) {
                return assetFileDescriptor.createInputStream();
            }
        } catch (Exception ex) {
            //swallow it
        }
        return null;
    }

}

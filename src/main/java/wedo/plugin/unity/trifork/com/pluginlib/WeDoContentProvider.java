package wedo.plugin.unity.trifork.com.pluginlib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.android.vending.expansion.zipfile.APEZProvider;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.FileUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

public class WeDoContentProvider extends APEZProvider {
    private static final String TAG = WeDoContentProvider.class.getSimpleName();
    /**
     * The authority is the Java package name, so the manifest provider entry must declare that
     * exact authority for onCreate to report a match.
     */
    public static final String AUTHORITY = WeDoContentProvider.class.getPackage().getName(); // Package name of this class
    public static final String CONTENT_SCHEME = "content://";
    public static final String UNSAFE_PREFIX = "unsafe:";
    public static final String WEDO_PROVIDER_PREFIX = CONTENT_SCHEME + AUTHORITY + "/"; // content://<authority>/
    public static final String ANDROID_ASSET_FILE = "file:///android_asset"; // i.e. file:///android_asset/projects/<projectid>/projectassets/index.html
    public static final String JAR_FILE_SCHEME = "jar:file://"; // i.e. jar:file://<path>/index.html
    public static final String OBB_PATH_SEPARATOR = "!/"; // i.e. "<path to .apk or .obb>!/assets/index.html"

    private ZipResourceFile apkZipResource = null;
    private AssetManager assetManager;

    /**
     * Return the same as 'APEZProvider.AUTHORITY'
     * (Cannot inherit 'AUTHORITY' variable since it is static)
     */
    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        // This check only logs: a missing or mismatched manifest entry does not stop the provider
        // from starting.
        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_PROVIDERS);
            boolean found = false;
            for (int i = 0; i < pi.providers.length; i++) {
                ProviderInfo provider = pi.providers[i];
                // The entry must match both the package-name authority and this class's canonical
                // name to count as found.
                if (AUTHORITY.equals(provider.authority) && WeDoContentProvider.class.getCanonicalName().equals(provider.name)) {
                    WeDoUnityLog.i(TAG + "::" + "Found matching provider with authority='" + provider.authority + "' and name='" + provider.name + "'");

                    found = true;
                }
            }
            if (!found) {
                WeDoUnityLog.w(TAG + "::" + "Did not find provider with authority='" + AUTHORITY + "'"
                        + " and name=" + WeDoContentProvider.class.getCanonicalName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            WeDoUnityLog.w(e);
        }

        // The asset manager is stored before super.onCreate() runs and is closed in shutdown().
        assetManager = getContext().getAssets();

        return super.onCreate();
    }

    private void initApkZipResourceIfNeeded()
    {
        if (apkZipResource == null) {
            try {
                apkZipResource = new ZipResourceFile(AndroidUtils.getApkLocation());
            } catch (Exception e) {
                WeDoUnityLog.e(TAG + "::" + "Failed initializing APK ZipResource ", e);
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // This close runs after the base class has shut down.
        assetManager.close();
    }

    /**
     * Finds an asset file descriptor for the given uri, trying several lookup strategies in turn.
     *
     * @param uri    The URI to find a resource file for.
     * @param mode   The mode to open the file with (ex. "r", "w", "rw").
     * @return Asset file descriptor or null if not found.
     * @throws FileNotFoundException Not thrown - instead returns null if asset with given 'uri' cannot be found.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Ignore UniWebView '/unityweb' assets:
        if (uri.getScheme().equals("uniwebview")) {
            return null;
        }

        AssetFileDescriptor afDescr = null;

        // The "/undefinedprojects/" rewrite runs before the query is cut off, and both work on the
        // whole URI string, so a match inside the query is also rewritten before being dropped.
        uri = removeQueryParamsFromUri(replaceUndefinedProjectsInPath(uri));
        String pathWithoutSchemeAndProvider = getAssetPathWithoutSchemeAndProvider(uri);

        long startTime = System.currentTimeMillis();

        // Try the APEZProvider implementation first
        if (pathWithoutSchemeAndProvider != null) {
            try {
                // APEZProvider gets only the stripped relative path (e.g.
                // "assets/projects/p1/index.html"), not the content URI, so its lookup is keyed on
                // the same string the later fallbacks use.
                afDescr = super.openAssetFile(Uri.parse(pathWithoutSchemeAndProvider), mode);

                // Lookup misses are logged only for side-loaded builds, so normal installs stay
                // quiet on every request.
                if (AndroidUtils.isSideLoaded()) {
                    if (afDescr == null) {
                        WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found using openAssetFile for: " + pathWithoutSchemeAndProvider);
                    }
                }
            } catch (FileNotFoundException e) {
                if (AndroidUtils.isSideLoaded()) {
                    WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found (FileNotFoundException) using openAssetFile for: " + pathWithoutSchemeAndProvider);
                }
            }
        }

        /*
            Treat the .apk/.obb like a JAR, addressing an asset inside it as:
                jar:file://<path to .apk>!/assets/index.html
            or, if not found there:
                jar:file://<path to .obb>!/assets/index.html
         */
        if (afDescr == null && pathWithoutSchemeAndProvider != null) {
            String jarPath;
            ParcelFileDescriptor parcelFileDescriptor = null;

            jarPath = JAR_FILE_SCHEME + AndroidUtils.getApkLocation() + OBB_PATH_SEPARATOR + pathWithoutSchemeAndProvider;
            parcelFileDescriptor = FileUtils.getParcelFileDescriptor(jarPath);

            if (parcelFileDescriptor == null) {
                // Fall back to the .obb location
                jarPath = JAR_FILE_SCHEME + AndroidUtils.getObbLocation() + OBB_PATH_SEPARATOR + pathWithoutSchemeAndProvider;
                parcelFileDescriptor = FileUtils.getParcelFileDescriptor(jarPath);
            }

            if (parcelFileDescriptor != null) {
                if (AndroidUtils.isSideLoaded()) {
                    WeDoUnityLog.d(TAG + "::" + "Found ParcelFileDescriptor for path: " + jarPath);
                }

                // The length is left unknown, so readers take the data from offset 0 to the end of
                // the descriptor.
                afDescr = new AssetFileDescriptor(parcelFileDescriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }

            // Look up the asset inside the APK zip
            if (afDescr == null) {
                // A failed init leaves the field null, so creation is tried again on every later
                // miss rather than only once.
                initApkZipResourceIfNeeded();
                if (apkZipResource != null) {
                    afDescr = apkZipResource.getAssetFileDescriptor(pathWithoutSchemeAndProvider);

                    if (AndroidUtils.isSideLoaded()) {
                        if (afDescr == null) {
                            WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found using apkZipResource.getAssetFileDescriptor for path: " + pathWithoutSchemeAndProvider);
                        } else {
                            WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor found using apkZipResource.getAssetFileDescriptor for path: " + pathWithoutSchemeAndProvider);
                        }
                    }
                }
            }

            // Last fallback: the AssetManager
            if (afDescr == null) {
                try {
                    // AssetManager.openFd throws FileNotFoundException for entries stored
                    // compressed, which is handled here as an ordinary miss and leaves null. Its
                    // paths are relative to the assets folder, so the leading "assets/" is dropped.
                    afDescr = getContext().getAssets().openFd(pathWithoutSchemeAndProvider.replaceFirst("^assets/", ""));

                    if (AndroidUtils.isSideLoaded()) {
                        if (afDescr == null) {
                            WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found using AssetManager for: " + pathWithoutSchemeAndProvider);
                        }
                    }
                } catch (FileNotFoundException e) {
                    if (AndroidUtils.isSideLoaded()) {
                        WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found (FileNotFoundException) using AssetManager for: " + pathWithoutSchemeAndProvider);
                    }
                } catch (IOException ioException) {
                    WeDoUnityLog.e(TAG + "::" + "Failed opening '" + pathWithoutSchemeAndProvider + "' using asset manager", ioException);
                }
            }
        }

        if (AndroidUtils.isSideLoaded()) {
            long timeDif = System.currentTimeMillis() - startTime;
            if (afDescr == null) {
                WeDoUnityLog.d(TAG + "::" + "Returning null AssetFileDescriptor for uri: " + uri + " (" + pathWithoutSchemeAndProvider + ")");
            } else {
                WeDoUnityLog.v(TAG + "::" + "AssetFileDescriptor found for uri: " + uri + " (" + pathWithoutSchemeAndProvider + ") in " + timeDif + "ms");
            }
        }

        return afDescr;
    }

    /**
     * Return file mime type for given uri.
     *
     * @param uri Uri to find mime-type for.
     * @return Detected mime-type or 'application/octet-stream' for unknown file.
     */
    @Override
    public String getType(Uri uri) {
        // getMimeType always ends with a non-null value, "application/octet-stream" at worst.
        String mimeType = getMimeType(uri);

        WeDoUnityLog.d(TAG + "::" + "getMimeType returned: '" + mimeType + "' for uri: " + uri.toString());

        if (mimeType != null) {
            return mimeType;
        }

        String type = super.getType(uri);

        WeDoUnityLog.d(TAG + "::" + "super.GetType returned: '" + mimeType + "' for uri: " + uri.toString());

        return type;
    }

    /**
     * Return file mime-type based on filename extension.
     *
     * @param uri Uri to find mime-type for.
     * @return mime-type (i.e. "text/plain") or 'application/octet-stream' if mime-type cannot be given.
     */
    private String getMimeType(Uri uri) {
        String mimeType = null;
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        if (fileExtension != null && !fileExtension.trim().isEmpty())
        {
            // Lowercasing with Locale.US keeps "JSON" from changing letters under locales with
            // special case rules, such as Turkish.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.US));

            // Fallbacks for extensions MimeTypeMap gives no mime-type for
            if (mimeType == null || mimeType.trim().isEmpty()) {
                // A blank result is turned into null so that the extension fallbacks and the
                // name-based guess below still get a chance.
                mimeType = null;
            }
            if (mimeType == null && fileExtension != null) {
                if (fileExtension.toLowerCase().equals("mp4")) {
                    mimeType = "video/mp4";
                }
                if (fileExtension.toLowerCase().equals("json")) {
                    mimeType = "application/json";
                }
                if (fileExtension.toLowerCase().equals("js")) {
                    mimeType = "application/javascript";
                }
            }
        }

        if (mimeType == null) {
            // This is reached when the extension is missing or unknown to both MimeTypeMap and the
            // fallbacks above; the guess uses the JDK's own name table.
            mimeType = URLConnection.guessContentTypeFromName(uri.toString());
        }

        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * Return path to asset that is relative to the 'assets' folder (apk/obb root).
     *
     * @param uri Uri that may contain 'content://provider/assets/rest/of-asset-path'
     *            or simply 'assets/rest/of-asset-path'.
     * @return Relative asset path or original uri path if no assets/ can be found in path
     * (i.e. uri.toString() if uri does not contain /assets/).
     */
    @Nullable
    private String getAssetPathWithoutSchemeAndProvider(Uri uri) {
        String resultPath = null;

        // Trimming down to 'assets/relative/path' part of uri.toString
        // (Uri's may have a path part like 'google.com/assets/something.html'
        //  or the usual 'content://provider/path/to/asset')
        if (uri.toString().startsWith(WEDO_PROVIDER_PREFIX)) {
            resultPath = uri.toString().substring(WEDO_PROVIDER_PREFIX.length());
        } else {
            int indexOfAssetFolder = uri.toString().indexOf("/assets/");
            if (indexOfAssetFolder != -1) {
                resultPath = uri.toString().substring(indexOfAssetFolder + "/".length()); // Start from 'assets/something.html' in i.e. 'google.com/assets/something.html'
            }
        }
        if (resultPath != null) {
            // Removing leading slash:
            if (resultPath.startsWith("/")) {
                resultPath = resultPath.substring(1);
            }
            // Ensure path starts with 'assets/'
            if (!resultPath.startsWith("assets/")) {
                resultPath = "assets/" + resultPath;
            }
        }
        // If Uri does not contain '/assets/' simply return the uri as string
        if (resultPath == null) {
            // Whenever this line is reached, the method returns the whole URI string, so it never
            // returns null.
            resultPath = uri.toString();
        }

        return resultPath;
    }

    private AssetFileDescriptor getAssetFileDescriptor(String path) {
        File file = new File(path);
        AssetFileDescriptor afDescr = null;

        try {
            ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            afDescr = new AssetFileDescriptor(parcel, 0, file.length());
        } catch (FileNotFoundException e) {
            if (AndroidUtils.isSideLoaded()) {
                WeDoUnityLog.d(TAG + "::" + "AssetFileDescriptor not found (FileNotFoundException) using AssetManager for: " + file.getPath() + " (" + path + ")");
            }
        }

        return afDescr;
    }

    private Uri replaceUndefinedProjectsInPath(Uri uri) {
        if (uri.toString().indexOf("/undefinedprojects/") != -1) {
            return Uri.parse(uri.toString().replace("/undefinedprojects/", "/projects/"));
        } else {
            return uri;
        }
    }

    /**
     * Opens the resource at the given content URI for reading.
     *
     * @param uri  The URI to find a resource file for.
     * @param mode The mode to open the file with (ex. "r", "w", "rw").
     * @return A parcelableFileDescriptor that can be used to read the
     * file data. Returns null if file could not be found.
     * @throws FileNotFoundException Not thrown - instead returns null if the content URI cannot be found.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = null;

        // Ignore UniWebView '/unityweb' assets:
        if (uri.getScheme().equals("uniwebview")) {
            return null;
        }

        uri = removeQueryParamsFromUri(replaceUndefinedProjectsInPath(uri));
        long startTime = System.currentTimeMillis();

        if (AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.d(TAG + "::" + "Opening ParcelFileDescriptor for uri: " + uri);
        }

        try {
            // Unlike openAssetFile, the full content URI is passed to the base class here. A miss
            // is swallowed and reported as null.
            descriptor = super.openFile(uri, mode);
        } catch (FileNotFoundException e) {
        }

        if (AndroidUtils.isSideLoaded()) {
            long timeDif = System.currentTimeMillis() - startTime;
            WeDoUnityLog.d(TAG + "::" + "ParcelFileDescriptor " + ((descriptor == null) ? "not " : " ") + "found for: " + uri + " in " + timeDif + "ms");
        }

        return descriptor;
    }

    /**
     * Removes "?foobar" query strings from Uri.
     * Used to convert: content://<authority>/projects/something.htm/?uniwebviewtraversal=true
     * into:            content://<authority>/projects/something.htm
     *
     * @param uri Uri that may or may not contain "?" query string.
     * @return Uri with no query string.
     */
    private Uri removeQueryParamsFromUri(Uri uri) {
        if (uri != null) {
            int index = uri.toString().indexOf("?");
            if (index != -1) {
                // Everything from the first "?" on is dropped, fragment included;
                // ".../something.htm/?uniwebviewtraversal=true" becomes ".../something.htm/",
                // keeping the trailing slash.
                uri = Uri.parse(uri.toString().substring(0, index));
            }
        }

        return uri;
    }
}

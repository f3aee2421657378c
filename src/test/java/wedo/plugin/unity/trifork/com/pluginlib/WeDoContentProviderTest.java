/*
 * Checks WeDoContentProvider both through the resolver and directly. The expansion file and the
 * APK each hold one different entry, so the path that gets served shows which source answered.
 * Some reads are wrapped in piped(), so that the threads filling Robolectric's file-backed pipes
 * have finished before the stream is read.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


/**
 * WeDoContentProvider serves the web content of the expansion file and the APK, as the
 * manifest registers it, through the app's ContentResolver.
 */
public class WeDoContentProviderTest extends PluginTestSupport {

    private ContentResolver resolver;

    /**
     * Both sources are written before each test; apk() also points the app's sourceDir at its zip
     * so APK lookups find it.
     */
    @Before
    public void setUp() throws Exception {
        obb();
        apk();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the provider instance the resolver created for AUTHORITY, so openFile and
     * openAssetFile can be called directly.
     */
    private WeDoContentProvider provider() {
        return (WeDoContentProvider) resolver.acquireContentProviderClient(WeDoContentProvider.AUTHORITY).getLocalContentProvider();
    }

    @Test
    public void servesObbAndApkContentWithItsType() throws Exception {
        // The /undefinedprojects/ rewrite and the dropped query string, as UniWebView asks.
        Uri page = Uri.parse(CONTENT + "undefinedprojects/p1/index.html?uniwebviewtraversal=true");
        Uri script = Uri.parse(CONTENT + "projects/p1/app.js");

        // index.html exists only in the OBB and app.js only in the APK.
        assertEquals(OBB_PAGE, read(resolver.openInputStream(page)));
        assertEquals(APK_SCRIPT, read(piped(() -> resolver.openInputStream(script))));
        assertEquals("text/html", resolver.getType(page));
        assertEquals("text/javascript", resolver.getType(script));
    }

    @Test
    public void typeComesFromTheExtensionOrIsOctetStream() {
        // Upper-case JSON still yields application/json, and a name with no extension falls back
        // to octet-stream.
        assertEquals("application/json", resolver.getType(Uri.parse(CONTENT + "projects/p1/data.JSON")));
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(CONTENT + "projects/p1/blob")));
    }

    @Test
    public void otherUrisAreServedFromTheirAssetsFolder() throws Exception {
        // For other schemes the path after assets/ is what matters, whatever the host or the
        // folders before it.
        Uri page = Uri.parse("https://host/x/assets/projects/p1/index.html");
        Uri script = Uri.parse("file:///x/assets/projects/p1/app.js");

        assertEquals(OBB_PAGE, read(provider().openAssetFile(page, "r").createInputStream()));
        assertEquals(APK_SCRIPT, read(piped(() -> provider().openAssetFile(script, "r")).createInputStream()));
    }

    @Test
    public void openFilePipesTheEntry() throws Exception {
        // Reading through AutoCloseInputStream closes the descriptor together with the stream.
        ParcelFileDescriptor page = piped(() -> provider().openFile(Uri.parse(CONTENT + "undefinedprojects/p1/index.html?x=1"), "r"));

        assertEquals(OBB_PAGE, read(new ParcelFileDescriptor.AutoCloseInputStream(page)));
    }

    @Test
    public void missingAndUniWebViewContentIsNotServed() throws Exception {
        // A missing entry yields null rather than an exception, both through the resolver and
        // directly; uniwebview URIs get null from both provider methods.
        Uri missing = Uri.parse(CONTENT + "projects/p1/missing.html");

        assertNull(resolver.openInputStream(missing));
        assertNull(provider().openFile(missing, "r"));
        assertNull(provider().openAssetFile(Uri.parse("uniwebview://unityweb/index.html"), "r"));
        assertNull(provider().openFile(Uri.parse("uniwebview://unityweb/index.html"), "r"));
    }
}

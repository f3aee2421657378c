package wedo.plugin.unity.trifork.com.pluginlib.utils;

import static org.junit.Assert.*;

import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;


/**
 * The FileUtils calls Unity makes to read web content from the APK, the expansion file,
 * the provider and plain files.
 */
public class FileUtilsTest extends PluginTestSupport {

    private String apkScript;
    private File plain;

    @Before
    public void setUp() throws Exception {
        start();
        obb();
        apkScript = "jar:file://" + apk() + "!/assets/projects/p1/app.js";
        // The file holds "notes", and its parent path is reused below to try the "undefined"
        // prefix.
        plain = write("projects/p1/notes.txt", "notes");
    }

    @Test
    public void unityReadsContentFromJarProviderAndFilePaths() throws Exception {
        assertEquals(APK_SCRIPT, FileUtils.loadStringFromJarPath(apkScript));
        assertEquals(OBB_PAGE, FileUtils.loadStringFromJarPath(CONTENT + "undefinedprojects/p1/index.html"));
        assertArrayEquals("notes".getBytes(StandardCharsets.UTF_8), FileUtils.loadBytesFromJarPath(plain.getPath()));
        assertEquals("notes", read(FileUtils.getInputStreamFromJarPath("file://" + plain.getPath())));
        ParcelFileDescriptor descriptor = piped(() -> FileUtils.getParcelFileDescriptor(apkScript));
        // AutoCloseInputStream closes the descriptor when the stream is closed.
        assertEquals(APK_SCRIPT, read(new ParcelFileDescriptor.AutoCloseInputStream(descriptor)));
    }

    @Test
    public void missingContentReadsAsNull() {
        // A null path and an unknown scheme are expected to give null from all four readers, the
        // same as a missing file.
        String[] missing = {null, file("missing.txt").getPath(), apkScript.replace("app.js", "missing.js"),
                CONTENT + "projects/p1/missing.html", "nonsense:/x"};
        for (String path : missing) {
            assertNull(path, FileUtils.loadStringFromJarPath(path));
            assertNull(path, FileUtils.loadBytesFromJarPath(path));
            assertNull(path, FileUtils.getInputStreamFromJarPath(path));
            assertNull(path, FileUtils.getParcelFileDescriptor(path));
        }
    }

    @Test
    public void existsChecksJarEntriesAndFiles() {
        assertTrue(FileUtils.exists(apkScript));
        assertFalse(FileUtils.exists(apkScript.replace("app.js", "missing.js")));
        assertTrue(FileUtils.exists(plain.getPath()));
        assertTrue(FileUtils.exists("file://" + plain.getPath()));
        assertFalse(FileUtils.exists("file://" + file("missing.txt").getPath()));
        // Rewriting /projects/ to /undefinedprojects/ is expected to still find the file, so plain
        // file paths tolerate that prefix too.
        assertTrue(FileUtils.exists(plain.getParent().replace("/projects/", "/undefinedprojects/") + "/notes.txt"));
        assertFalse(FileUtils.exists(file("missing.txt").getPath()));
        // A remote URL is expected never to count as existing.
        assertFalse(FileUtils.exists("https://example.com/index.html"));
    }
}

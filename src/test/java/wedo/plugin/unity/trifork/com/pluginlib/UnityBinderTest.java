/*
 * Drives UnityBinder's static share, PDF and expansion-file calls against a started MainActivity
 * and checks what they leave behind in Robolectric: copies under the fixed EXTERNAL folder,
 * MediaStore inserts recorded by the shadow content resolver, the next started activity's intent,
 * and messages logged under Unity's tag. Each test writes its own inputs with the base class
 * helpers, and the static state and storage are reset around every test, so the tests don't depend
 * on each other. The expansion-file tests call idle() after mounting, so pending main-looper work
 * runs before the messages are read.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;

/**
 * Sharing media, showing a PDF, and mounting the expansion file.
 */
public class UnityBinderTest extends PluginTestSupport {

    /**
     * Assigned in setUp, so every test gets a newly created activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is ready when the
        // test body runs.
        activity = start();
    }

    /**
     * The shadow keeps the inserts in call order, and the list is read again on each call, so
     * index 0 is always the first insert.
     */
    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    /**
     * Image and video go to different public folders and different MediaStore tables, typed
     * image/jpeg and video/mp4, and the two inserts are checked in the order of the calls.
     */
    @Test
    public void sharedImageAndVideoAreCopiedAndRegistered() throws Exception {
        File image = write("project/photo.jpg", "image");
        File video = write("project/clip.mp4", "video");

        UnityBinder.sendImageToSharedLocation(activity, image.getPath());
        UnityBinder.sendVideoToSharedLocation(activity, video.getPath());

        // After the reset EXTERNAL is both the storage and the public directory, so the copies sit
        // directly under it.
        assertEquals("image", read(new File(EXTERNAL, "Pictures/WeDo/photo.jpg")));
        assertEquals("video", read(new File(EXTERNAL, "Movies/WeDo/clip.mp4")));
        assertEquals(2, inserts().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
        assertEquals("image/jpeg", inserts().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts().get(1).getUri());
        assertEquals("video/mp4", inserts().get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * A local PDF is copied to documents/WeDo and handed to the viewer as a content URI under the
     * FILES authority, with a read grant and no history.
     */
    @Test
    public void localPdfOpensInViewerThroughFileProvider() throws Exception {
        File pdf = write("project/guide.pdf", "%PDF-1.4");

        UnityBinder.presentPDFToExternalApp(activity, pdf.getPath());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(FILES + "documents/WeDo/guide.pdf", view.getData().toString());
        // These are bit tests because other flags may also be set, whereas the URL case checks the
        // flags for equality.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The viewer reads the copy through the FileProvider.
        assertEquals("%PDF-1.4", read(activity.getContentResolver().openInputStream(view.getData())));
    }

    /**
     * A remote URL is not copied: it goes unencoded into an online viewer's url parameter and is
     * opened as text/html with exactly NO_HISTORY and no read grant.
     */
    @Test
    public void pdfUrlOpensOnlineViewer() {
        UnityBinder.presentPDFToExternalApp(activity, "https://example.com/files/guide.pdf");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/html", view.getType());
        assertEquals("https://docs.google.com/viewer?url=https://example.com/files/guide.pdf", view.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());
    }

    /**
     * Paths under a folder that was never created: none of the three calls throws, inserts into
     * MediaStore or starts an activity.
     */
    @Test
    public void missingSourceFilesShareAndOpenNothing() {
        String missing = file("gone").getPath();

        UnityBinder.sendImageToSharedLocation(activity, missing + "/photo.jpg");
        UnityBinder.sendVideoToSharedLocation(activity, missing + "/clip.mp4");
        UnityBinder.presentPDFToExternalApp(activity, missing + "/guide.pdf");

        assertEquals(0, inserts().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The first call mounts the OBB written by obb() and reports its mount point. The second call
     * finds the file mounted and unmounts it without a new message, so the count stays at one.
     */
    @Test
    public void expansionFileMountsThenUnmounts() throws Exception {
        File obb = obb();
        StorageManager storage = activity.getSystemService(StorageManager.class);
        String prefix = "ExpansionFilePluginCallbackReceiver|OnMountedOBB|";

        UnityBinder.mountExpansionFile(activity);
        idle();

        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith(prefix));
        // The data after the prefix is the mount-point path, and the zip entry must be readable as
        // a plain file under it.
        File mountPoint = new File(messages.get(0).substring(prefix.length()));
        assertEquals(OBB_PAGE, read(new File(mountPoint, "assets/projects/p1/index.html")));
        assertTrue(storage.isObbMounted(obb.getPath()));

        UnityBinder.mountExpansionFile(activity);
        idle();

        assertFalse(storage.isObbMounted(obb.getPath()));
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void missingExpansionFileSendsNothing() {
        // With no file at the OBB location, nothing is mounted and Unity gets no message.
        new File(AndroidUtils.getObbLocation()).delete();

        UnityBinder.mountExpansionFile(activity);
        idle();

        assertFalse(activity.getSystemService(StorageManager.class).isObbMounted(AndroidUtils.getObbLocation()));
        assertEquals(0, unityMessages().size());
    }
}

/*
 * Drives UnityBinder's static camera calls against Robolectric's camera and recorder shadows, with
 * two fake cameras: id 0 facing back and id 1 facing front. The CameraPreview that UnityBinder
 * keeps in a private static field is cleared by reflection before and after each test. Its camera
 * and mediaRecorder fields are read the same way to inspect their shadows. Tests call
 * showSurface() after startPreview, before checking the camera, and compare Unity's messages in
 * order once the log has been cleared.
 */
package wedo.plugin.unity.trifork.com.pluginlib.mediacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;
import wedo.plugin.unity.trifork.com.pluginlib.UnityBinder;
import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;

/**
 * The camera calls Unity makes through UnityBinder, with their effects on the camera, the
 * recorder, the files and the preview view, and the messages Unity gets.
 */
public class CameraPreviewTest extends PluginTestSupport {

    /**
     * The game-object part of every capture message; the expected entries add the event and the
     * data after it.
     */
    private static final String RECEIVER = "CaptureToolPluginCallbackReceiver|";

    /**
     * A fresh folder per test for captured images and videos.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    /**
     * The preview is cleared before the cameras are added and the activity starts, and the log is
     * cleared last, so only messages the test itself causes are compared.
     */
    @Before
    public void setUp() throws Exception {
        resetPreview();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = start();
        ShadowLog.clear();
    }

    /**
     * Camera info in the shadow is static, so the two cameras added in setUp must be removed here.
     */
    @After
    public void tearDown() throws Exception {
        resetPreview();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void previewCaptureAndRecordingReachUnity() throws Exception {
        UnityBinder.startPreview(activity);
        SurfaceView view = showSurface();
        // The camera opened for the preview must be previewing onto the view's own holder.
        Camera camera = field("camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(view.getHolder(), shadowOf(camera).getPreviewDisplay());

        // The arguments are x, y, width and height, which become the view's left and top margins
        // and its layout size.
        UnityBinder.setLivePreviewPosition(activity, 10, 20, 300, 200);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);

        String image = new File(folder.getRoot(), "photo.jpg").getPath();
        UnityBinder.captureImage(activity, image);
        assertTrue(new File(image).exists());
        // In Unity mode a capture also sets the project path to the image path.
        assertEquals(image, PluginApplication.projectPath);

        String video = new File(folder.getRoot(), "video.mp4").getPath();
        UnityBinder.startRecording(activity, video);
        // Recording writes to the given path using the preview's camera, and stopRecording
        // releases the recorder.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(video, recorder.getOutputPath());
        assertSame(camera, recorder.getCamera());
        UnityBinder.stopRecording(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Stopping the preview releases the camera and removes the view from the content layout.
        UnityBinder.stopPreview(activity);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.getParent());

        // Events that carry no data end in an empty field after the last pipe.
        List<String> expected = new ArrayList<>();
        expected.add(RECEIVER + "OnPreviewStarted|");
        expected.add(RECEIVER + "OnImageRecorded|" + image);
        expected.add(RECEIVER + "OnVideoRecordingStart|");
        expected.add(RECEIVER + "OnVideoRecordingEnd|" + video);
        assertEquals(expected, unityMessages());
    }

    /**
     * A toggle before any preview selects the front camera, id 1, for the next start. A toggle
     * during preview releases the front camera and previews the back one, id 0, and Unity gets two
     * messages in all.
     */
    @Test
    public void toggleSwitchesBetweenBackAndFrontCamera() throws Exception {
        UnityBinder.toggleFrontBackCamera(activity);
        UnityBinder.startPreview(activity);
        showSurface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = field("camera");

        UnityBinder.toggleFrontBackCamera(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf((Camera) field("camera")).isPreviewing());
        assertEquals(2, unityMessages().size());
    }

    /**
     * The second clear drops OnPreviewStarted, so an empty list shows that stopping without a
     * recording sends no end message.
     */
    @Test
    public void stopRecordingWithoutStartSendsNothing() throws Exception {
        UnityBinder.startPreview(activity);
        showSurface();
        ShadowLog.clear();

        UnityBinder.stopRecording(activity);
        assertTrue(unityMessages().isEmpty());
    }

    /**
     * In DEMO_MODE the image is still written, but the project path keeps its earlier value and
     * nothing reaches Unity's tag.
     */
    @Test
    public void demoModeCapturesWithoutProjectPathOrMessages() throws Exception {
        UnityBinder.setMode(UnityBinder.Mode.DEMO_MODE);
        PluginApplication.setProjectPath("/project");
        UnityBinder.startPreview(activity);
        showSurface();

        String image = new File(folder.getRoot(), "demo.jpg").getPath();
        UnityBinder.captureImage(activity, image);
        assertTrue(new File(image).exists());
        assertEquals("/project", PluginApplication.projectPath);
        assertTrue(unityMessages().isEmpty());
    }

    /**
     * Does what the window does once the preview view is laid out: its surface comes up.
     */
    private SurfaceView showSurface() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        SurfaceView view = null;
        // Keeps the last SurfaceView among the content view's children.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SurfaceView) {
                view = (SurfaceView) content.getChildAt(i);
            }
        }
        assertFalse(view == null);
        // The fake holder passes the change to the callbacks registered on the view's holder.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        return view;
    }

    /**
     * Reads a private field of the CameraPreview stored in UnityBinder's static field, which is
     * read with a null target. The cast is unchecked, so a wrong type only fails at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        Field preview = UnityBinder.class.getDeclaredField("cameraPreview");
        preview.setAccessible(true);
        Field field = CameraPreview.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(preview.get(null));
    }

    /**
     * Only facing is set; the other CameraInfo fields keep their defaults.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Nulls the static preview, so no camera or recorder carries over between tests.
     */
    private static void resetPreview() throws Exception {
        Field preview = UnityBinder.class.getDeclaredField("cameraPreview");
        preview.setAccessible(true);
        preview.set(null, null);
    }
}

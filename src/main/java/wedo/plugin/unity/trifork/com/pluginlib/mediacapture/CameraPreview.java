package wedo.plugin.unity.trifork.com.pluginlib.mediacapture;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import wedo.plugin.unity.trifork.com.pluginlib.UnityBinder;
import wedo.plugin.unity.trifork.com.pluginlib.UnityMessaging;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

/**
 * The camera for Unity: a live preview in a SurfaceView over the activity's content, pictures and
 * videos written to the paths Unity gives, and a switch between the front and back cameras.
 * Results go to Unity's CAPTURE_RECEIVER. Unity calls in from its own thread, so all work runs on
 * the UI thread, in the order of the calls.
 */
public class CameraPreview implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getCanonicalName();

    private final Activity activity;

    private Camera camera;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private SurfaceView surfaceView;
    private boolean surfaceReady = false;

    private MediaRecorder mediaRecorder;
    private String videoPath;

    // The preview fills the content until Unity sets a position.
    private int previewX = 0;
    private int previewY = 0;
    private int previewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int previewHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * The mode is only logged: what DEMO_MODE changes, UnityMessaging (no messages reach Unity)
     * and UnityBinder (the project path) already do.
     */
    public CameraPreview(Activity activity, UnityBinder.Mode mode) {
        this.activity = activity;
        WeDoUnityLog.d(TAG + "::Camera preview created in " + mode);
    }

    /**
     * Opens the camera and adds the preview view. The preview starts once the view's surface
     * exists (surfaceChanged), or at once when it already does.
     */
    public void startPreview() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    openCamera();
                }
                if (surfaceView == null) {
                    surfaceView = new SurfaceView(activity);
                    // A media overlay is drawn above Unity's own surface.
                    surfaceView.setZOrderMediaOverlay(true);
                    surfaceView.getHolder().addCallback(CameraPreview.this);
                    FrameLayout content = activity.findViewById(android.R.id.content);
                    content.addView(surfaceView, previewLayoutParams());
                } else if (surfaceReady) {
                    showPreview();
                }
            }
        });
    }

    /**
     * Stops the preview, releases the camera and removes the preview view.
     */
    public void stopPreview() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                if (surfaceView != null) {
                    ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                    surfaceView = null;
                    surfaceReady = false;
                }
            }
        });
    }

    /**
     * Places the preview at x, y (pixels from the content's top left) with the given size.
     */
    public void setPreviewPosition(int x, int y, int width, int height) {
        previewX = x;
        previewY = y;
        previewWidth = width;
        previewHeight = height;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceView != null) {
                    surfaceView.setLayoutParams(previewLayoutParams());
                }
            }
        });
    }

    /**
     * Takes a picture and writes the JPEG to path, then reports ON_IMAGE_RECORDED with the path.
     * Taking a picture stops the preview, so it is started again.
     */
    public void captureImage(final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera takenBy) {
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            out.write(data);
                        } catch (IOException e) {
                            WeDoUnityLog.e(TAG + "::Couldn't write image to " + path, e);
                            return;
                        }
                        takenBy.startPreview();
                        UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER,
                                UnityMessaging.UnityMessageEvent.ON_IMAGE_RECORDED, path);
                    }
                });
            }
        });
    }

    /**
     * Switches between the back and the front camera. A running preview goes on with the other
     * camera; otherwise the next startPreview opens it.
     */
    public void toggleFrontBackCamera() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                WeDoUnityLog.d(TAG + "::Camera facing: " + cameraFacing);
                if (camera != null) {
                    releaseCamera();
                    openCamera();
                    if (surfaceReady) {
                        showPreview();
                    }
                }
            }
        });
    }

    /**
     * Records video and sound from the open camera into path (MPEG-4), and reports
     * ON_VIDEO_RECORDING_START.
     */
    public void startRecording(final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPath = path;
                mediaRecorder = new MediaRecorder();
                camera.unlock();
                mediaRecorder.setCamera(camera);
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setOutputFile(path);
                mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
                try {
                    mediaRecorder.prepare();
                } catch (IOException e) {
                    WeDoUnityLog.e(TAG + "::Couldn't prepare recording to " + path, e);
                    releaseMediaRecorder();
                    return;
                }
                mediaRecorder.start();
                UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER,
                        UnityMessaging.UnityMessageEvent.ON_VIDEO_RECORDING_START, "");
            }
        });
    }

    /**
     * Ends the recording and reports ON_VIDEO_RECORDING_END with the video's path. Without a
     * recording it only logs.
     */
    public void stopRecording() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaRecorder == null) {
                    WeDoUnityLog.w(TAG + "::stopRecording called while not recording");
                    return;
                }
                mediaRecorder.stop();
                releaseMediaRecorder();
                UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER,
                        UnityMessaging.UnityMessageEvent.ON_VIDEO_RECORDING_END, videoPath);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WeDoUnityLog.d(TAG + "::Preview surface created");
    }

    /**
     * Called once the surface exists and again on each size change: (re)starts the preview on it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void openCamera() {
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing) {
                cameraId = id;
                break;
            }
        }
        WeDoUnityLog.d(TAG + "::Opening camera " + cameraId);
        camera = Camera.open(cameraId);
    }

    private void showPreview() {
        camera.stopPreview();
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            WeDoUnityLog.e(TAG + "::Couldn't set the preview display", e);
            return;
        }
        camera.startPreview();
        UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER,
                UnityMessaging.UnityMessageEvent.ON_PREVIEW_STARTED, "");
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Releases the recorder and gives the camera back to the preview.
     */
    private void releaseMediaRecorder() {
        mediaRecorder.release();
        mediaRecorder = null;
        camera.lock();
    }

    private FrameLayout.LayoutParams previewLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight,
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = previewX;
        params.topMargin = previewY;
        return params;
    }
}

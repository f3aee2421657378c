/*
 * Static entry points that Unity, or the demo app in DEMO_MODE, calls to reach Android features:
 * OBB expansion-file mounting, a gallery picker, camera preview, capture and recording, and
 * copying images, videos and PDFs into public shared folders. Every camera call goes through one
 * lazily created CameraPreview held in a static field, so it is built with the first Activity
 * passed in and the mode set at that moment. Results come back asynchronously, either as a Unity
 * message from the OBB mount callback or through the Activity's onActivityResult for the picker.
 * All fields are static, so their state is shared by every caller in the process.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;
import wedo.plugin.unity.trifork.com.pluginlib.mediacapture.CameraPreview;
import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.FileUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

/**
 * This class is responsible for all communication received from within Unity (or the demo app)
 * All Unity calls are specified in this class and should only forward some "useful" information to the specialized classes.
 */
public class UnityBinder {

    /**
     * Request code that openGallery passes to startActivityForResult; the host Activity's
     * onActivityResult must check for this value (100) to recognise the picker's answer.
     */
    public static final int REQUEST_CODE_OPEN_GALLERY = 100;

    /**
     * Shared by every camera method; it is null until ensureAvailableCameraPreview first builds
     * it, and it is never replaced after that.
     */
    private static CameraPreview cameraPreview;

    private static final String TAG = UnityBinder.class.getCanonicalName();

    /**
     * DEMO_MODE runs without Unity: UnityMessaging drops outgoing messages, and captureImage skips
     * setting the project path.
     */
    public enum Mode {
        DEMO_MODE, UNITY_MODE
    }

    /**
     * Read when the camera preview is first built and on every outgoing Unity message; changing it
     * later does not reach a CameraPreview that already exists.
     */
    private static Mode mode = Mode.UNITY_MODE;

    /**
     * Subfolder created under the public Pictures, Movies and Documents directories, and used as
     * the destination folder for PDF downloads.
     */
    private static final String SHARED_MEDIA_FOLDER_NAME = "WeDo";

    /**
     * Maps a PDF URL to the DownloadManager id of its last enqueued download, so a repeat request
     * for the same URL can query that download's status; entries are only added or overwritten,
     * never removed.
     */
    private static Map<String, Long> pdfs = new HashMap<>();

    /**
     * Only stored and returned by setImagePath and getImagePath; nothing else in this class reads
     * it.
     */
    private static String imagePath = "";

    public static void setMode(Mode mode) {
        UnityBinder.mode = mode;
    }

    public static Mode getMode() {
        return mode;
    }

    /**
     * Toggles the expansion file. If the OBB at AndroidUtils.getObbLocation() is already mounted,
     * it is force-unmounted and this call mounts nothing. Otherwise it is mounted, and once the
     * system reports MOUNTED, Unity is sent the directory where the contents are visible.
     */
    public static void mountExpansionFile(final Activity activity) {
        String obbPath = AndroidUtils.getObbLocation();
        WeDoUnityLog.d(TAG + "::Trying to mount OBB: " + obbPath);

        final StorageManager storageManager = (StorageManager) activity
                .getSystemService(Context.STORAGE_SERVICE);

        if (storageManager.isObbMounted(obbPath)) {
            WeDoUnityLog.d(TAG + "::Patch file already mounted. Unmounting...");
            // The true argument forces the unmount even while the OBB is in use.
            storageManager.unmountObb(obbPath, true,
                    new OnObbStateChangeListener() {
                        @Override
                        public void onObbStateChange(String path, int state) {
                            WeDoUnityLog.d(TAG + "::OnOBBStateChange for OBB on path: "+path+" State: "+state);
                            super.onObbStateChange(path, state);
                            if (state == OnObbStateChangeListener.UNMOUNTED) {
                                WeDoUnityLog.d(TAG + "::OBB file successfully unmounted.");
                            }
                        }
                    });
        } else {
            // The null key mounts the OBB without a decryption key.
            storageManager.mountObb(obbPath, null, new OnObbStateChangeListener() {
                @Override
                public void onObbStateChange(String path, int state) {
                    WeDoUnityLog.d(TAG + "::OnOBBStateChange for OBB on path: "+path+" State: "+state);
                    super.onObbStateChange(path, state);
                    if (state == OnObbStateChangeListener.MOUNTED) {
                        // The callback's path is the OBB file path; getMountedObbPath turns it
                        // into the directory where the contents are mounted, and that directory is
                        // what Unity receives.
                        String mountedPath = storageManager.getMountedObbPath(path);
                        UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.EXPANSION_FILE_RECEIVER,
                                UnityMessaging.UnityMessageEvent.ON_MOUNTED_OBB, mountedPath);
                    }
                }
            });
        }
    }

    /**
     * Stores destinationPath in PluginApplication before launching a chooser for local images or
     * videos. The data Uri points at the shared Pictures or Movies subfolder through the
     * FileProvider whose authority is the package name plus ".provider". A provider must be
     * declared for that authority, or getUriForFile throws.
     */
    public static void openGallery(Activity activity, String destinationPath, boolean openImages) {
        PluginApplication.setProjectPath(destinationPath);
        Intent intent;
        Uri uri;
        String type;
        if(openImages) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            uri = FileProvider.getUriForFile(activity, activity.getApplication().getPackageName() + ".provider", getPicturesStorageDir());
            type = "image/*";
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            uri = FileProvider.getUriForFile(activity, activity.getApplication().getPackageName() + ".provider", getVideosStorageDir());
            type = "video/*";
        }
        intent.setDataAndType(uri, type);
        // Grants the receiving app read access to the content Uri only on API levels above 23.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(Intent.createChooser(intent, ""), REQUEST_CODE_OPEN_GALLERY);
    }

    /**
     * Every camera entry point first makes sure the shared preview exists, so any of them may be
     * the first call.
     */
    public static void startPreview(Activity activity) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.startPreview();
    }

    public static void stopPreview(Activity activity) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.stopPreview();
    }

    /**
     * Copies the file into the shared Pictures subfolder under its own name, then registers the
     * copy with MediaStore as a JPEG taken now. The name is everything after the last '/':
     * "/data/x/shot.jpg" gives "shot.jpg". A path with no '/' gives lastIndexOf -1, so
     * substring(0) keeps the whole string. Failures are logged and swallowed, so the caller gets
     * no error signal.
     */
    public static void sendImageToSharedLocation(Activity activity, String fileLocation) {
        File imagesFolder = getPicturesStorageDir();
        String filename = fileLocation.substring(fileLocation.lastIndexOf("/")+1);
        File sharedFile = new File(imagesFolder.getAbsolutePath() + "/" + filename);
        try {
            FileUtils.copyFile(new FileInputStream(fileLocation),sharedFile);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, "");
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            FileUtils.putMediaColumnData(values, sharedFile.getAbsolutePath());
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch(FileNotFoundException e) {
            WeDoUnityLog.w(TAG + "::Couldn't copy image to shared media folder: " + sharedFile.getAbsolutePath());
        } catch (Exception e) {
            WeDoUnityLog.w(TAG + "::Exception when copying image to shared media folder: " + sharedFile.getAbsolutePath() + ", exception:"+e.getMessage());
        }
    }

    /**
     * Same steps as sendImageToSharedLocation, but for the Movies subfolder and with the copy
     * registered as video/mp4; every exception produces one log message without its cause.
     */
    public static void sendVideoToSharedLocation(Activity activity, String fileLocation) {
        File videosFolder = getVideosStorageDir();
        String filename = fileLocation.substring(fileLocation.lastIndexOf("/")+1);
        File sharedFile = new File(videosFolder.getAbsolutePath() + "/" + filename);
        try {
            FileUtils.copyFile(new FileInputStream(fileLocation),sharedFile);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, "");
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, "");
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            FileUtils.putMediaColumnData(values, sharedFile.getAbsolutePath());
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            WeDoUnityLog.w(TAG + "::Couldn't copy video to shared media folder: " + sharedFile.getAbsolutePath());
        }
    }

    public static void sendPDFToSharedLocationAndDisplay(Activity activity, String fileLocationOrUrl) {
        File documentsFolder = getDocumentsStorageDir();
        String filename = fileLocationOrUrl.substring(fileLocationOrUrl.lastIndexOf("/") + 1);
        File sharedFile = new File(documentsFolder.getAbsolutePath() + "/" + filename);
        try {
            if(fileLocationOrUrl.matches("https?://.*")) {
                // if it is a URL, open it in the online viewer
                viewPdfOnline(activity, Uri.parse(fileLocationOrUrl));
            } else {
                FileUtils.copyFile(new FileInputStream(fileLocationOrUrl), sharedFile);
                viewPdf(activity, sharedFile, null);
            }
        } catch (Exception e) {
            WeDoUnityLog.w(TAG + "::Couldn't copy PDF to shared media folder: " + sharedFile.getAbsolutePath() + " - error message: "+e.getMessage());
        }
    }

    /**
     * Opens a web viewer page with the PDF URL appended as its url query parameter, typed
     * text/html so a browser handles it; NO_HISTORY keeps the viewer off the back stack once the
     * user leaves it.
     */
    private static void viewPdfOnline(Activity activity, Uri pdfUrl) {
        Intent onlineIntent = new Intent(Intent.ACTION_VIEW);
        onlineIntent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=" + pdfUrl.toString()), "text/html");
        onlineIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(onlineIntent);
    }

    /**
     * A null pdfUri means the local file pdfPath is opened; otherwise the given Uri is opened as
     * it is. Either way the viewer is started with NO_HISTORY, as with the online viewer.
     */
    private static void viewPdf(Activity activity, File pdfPath, Uri pdfUri) {

        Uri localPdfUri;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "application/pdf");
        if(pdfUri == null) {
            FileUtils.putMediaColumnData(values, pdfPath.getAbsolutePath());
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                localPdfUri = Uri.fromFile(pdfPath);
            } else {
                localPdfUri = FileProvider.getUriForFile(activity, activity.getApplication().getPackageName() + ".provider", pdfPath);
            }
        } else {
            FileUtils.putMediaColumnData(values, pdfUri.toString());
            localPdfUri = pdfUri;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(localPdfUri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(intent);
    }

    /**
     * Starts or reuses a DownloadManager download of the PDF into the public Documents subfolder,
     * then opens it when a download-complete broadcast arrives. For a URL seen before, the stored
     * id is queried: pending or running returns early, paused or failed downloads are removed, and
     * a successful one is opened from its downloaded Uri. Only the in-progress case returns. The
     * others go on to register a receiver and enqueue a new request, whose id replaces the old map
     * entry.
     */
    private static void downloadAndViewPdf(final Activity activity, final String urlToPDF) {
        final String filename = urlToPDF.substring(urlToPDF.lastIndexOf("/")+1);
        final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean isDownloadInProgress = false;
        boolean shouldProcessDownloadCompletion = false;
        if(pdfs.containsKey(urlToPDF)) {

            long downloadId = pdfs.get(urlToPDF);

            DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = manager.query(q);
            cursor.moveToFirst();
            int bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int downloadSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if(status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                WeDoUnityLog.d(TAG + "::Download progress for "+filename+" " + bytesSoFar+"/"+downloadSize + " - download status: "+status);
                isDownloadInProgress = true;
            } else if(status == DownloadManager.STATUS_PAUSED) {
                // paused download, remove it from the download manager
                manager.remove(downloadId);
            } else if(status == DownloadManager.STATUS_SUCCESSFUL) {
                // downloaded, but still not viewed
                shouldProcessDownloadCompletion = true;
            } else if(status == DownloadManager.STATUS_FAILED) {
                // download failed, remove it from the download manager
                manager.remove(downloadId);
            }
        }

        if(shouldProcessDownloadCompletion) {
            Uri uri = manager.getUriForDownloadedFile(pdfs.get(urlToPDF));
            viewPdf(activity, null, uri);
        } else if(isDownloadInProgress) {
            WeDoUnityLog.d(TAG + "::File download of "+urlToPDF+" is already in progress");
            return;
        }

        // The filter matches every ACTION_DOWNLOAD_COMPLETE broadcast, not just this download's
        // id. The map is read when the broadcast fires, so the receiver opens whichever id is
        // stored for this URL at that moment.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WeDoUnityLog.i(TAG + "::Got ACTION_DOWNLOAD_COMPLETE broadcast with intent payload: "+intent.toString());

                Uri uri = manager.getUriForDownloadedFile(pdfs.get(urlToPDF));
                viewPdf(activity, null, uri);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlToPDF));
        request.setDescription("Fetching "+filename);
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved as Documents/<shared folder>/<filename> in public external storage, the same
        // folder getDocumentsStorageDir returns.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, SHARED_MEDIA_FOLDER_NAME+"/"+filename);

        // Recording the id after enqueue is what lets a later call for the same URL find and query
        // this download.
        long downloadId = manager.enqueue(request);
        pdfs.put(urlToPDF, downloadId);
    }

    public static void setLivePreviewPosition(Activity activity, int x, int y, int width, int height) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.setPreviewPosition(x, y, width, height);
    }

    /**
     * In UNITY_MODE the target path is also stored as PluginApplication's project path; in
     * DEMO_MODE only the preview receives it.
     */
    public static void captureImage(Activity activity, String path) {
        if(mode == Mode.UNITY_MODE) {
            PluginApplication.setProjectPath(path);
        }
        ensureAvailableCameraPreview(activity);
        cameraPreview.captureImage(path);
    }

    public static void toggleFrontBackCamera(Activity activity) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.toggleFrontBackCamera();
    }

    public static void startRecording(Activity activity, String path) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.startRecording(path);
    }

    public static void stopRecording(Activity activity) {
        ensureAvailableCameraPreview(activity);
        cameraPreview.stopRecording();
    }

    /**
     * Forwards unchanged to sendPDFToSharedLocationAndDisplay, so URLs and local paths are handled
     * the same way here.
     */
    public static void presentPDFToExternalApp(Activity activity, String fileLocation) {
        sendPDFToSharedLocationAndDisplay(activity, fileLocation);
    }

    /**
     * Builds the single shared preview on first use with the given Activity and current mode;
     * later calls with a different Activity keep using the first one.
     */
    private static void ensureAvailableCameraPreview(Activity activity) {
        if(cameraPreview == null) {
            WeDoUnityLog.d(TAG + "::Creating new camera preview");
            cameraPreview = new CameraPreview(activity, mode);
        }
    }

    /**
     * Returns the shared Pictures subfolder, creating it if needed. mkdirs returns false both on
     * failure and when the folder already exists, so exists() tells the two apart. A failure is
     * only logged and the File is returned anyway, so callers find out only when they write to it.
     */
    public static File getPicturesStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), SHARED_MEDIA_FOLDER_NAME);
        if (!file.mkdirs()) {
            if(!file.exists()) {
                WeDoUnityLog.e(TAG + "::Directory '" + file.getAbsolutePath() + "' not created");
            }
        }
        return file;
    }

    /**
     * Same create-or-log pattern as getPicturesStorageDir, for the public Movies directory.
     */
    public static File getVideosStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), SHARED_MEDIA_FOLDER_NAME);
        if (!file.mkdirs()) {
            if(!file.exists()) {
                WeDoUnityLog.e(TAG + "::Directory '" + file.getAbsolutePath() + "' not created");
            }
        }
        return file;
    }

    /**
     * Same create-or-log pattern as getPicturesStorageDir, for the public Documents directory,
     * which downloads also target.
     */
    public static File getDocumentsStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), SHARED_MEDIA_FOLDER_NAME);
        if (!file.mkdirs()) {
            if(!file.exists()) {
                WeDoUnityLog.e("Directory '" + file.getAbsolutePath() + "' not created");
            }
        }
        return file;
    }

    public static void setImagePath(String path) {
        imagePath = path;
    }

    public static String getImagePath() {
        return imagePath;
    }
}

/*
 * Resolves path strings to input streams and turns them into text, raw bytes, or the read end of a
 * pipe. Every loader goes through getInputStream. That method first rewrites "/undefinedprojects/"
 * to "/projects/". It then sends URIs of the plugin's own content provider to the content
 * resolver, and everything else to java.net.URL. exists uses the same rewrite but checks presence
 * per scheme without opening a stream. Failures are logged and turned into null or false, with
 * extra diagnostics only when AndroidUtils.isSideLoaded() is true. Content URIs need
 * UnityPlayer.currentActivity to be set.
 */
package wedo.plugin.unity.trifork.com.pluginlib.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import wedo.plugin.unity.trifork.com.pluginlib.WeDoContentProvider;

@SuppressWarnings({"WeakerAccess", "unused", "ResultOfMethodCallIgnored", "UnusedReturnValue"})
public class FileUtils {
    // Used only as a prefix inside message text; the actual logcat tag comes from WeDoUnityLog.
    private static final String TAG = FileUtils.class.getSimpleName();
    // Used for decoding text in loadStringFromJarPath, and as the fallback when
    // inputStreamToString gets an empty encoding.
    private static final String DEFAULT_ENCODING = "UTF-8";

    // Copies the rest of is into dstFile, replacing any earlier contents. Both streams are closed,
    // whether or not the copy completes. An IOException is logged, not thrown.
    public static void copyFile(InputStream is, File dstFile) {
        try (InputStream in = is; OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            WeDoUnityLog.w(TAG + "::Error writing " + dstFile, e);
        }
    }

    // From API level R onward cv is left untouched; below it, data is stored in the MediaStore
    // DATA column.
    public static void putMediaColumnData(ContentValues cv, String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        cv.put(MediaStore.Files.FileColumns.DATA, data);
    }

    // Reads the whole stream as UTF-8 text and closes it in finally. Returns null for a null path,
    // for no stream, or when the content resolver throws FileNotFoundException. An empty stream
    // yields "" rather than null.
    public static String loadStringFromJarPath(String jarPath) {
        if (jarPath == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = getInputStream(jarPath);
            String fileContent = null;
            if (is != null) {
                fileContent = inputStreamToString(is, DEFAULT_ENCODING);
                // In the size log, empty content is shown as "0" instead of calling length().
                if (AndroidUtils.isSideLoaded()) {
                    WeDoUnityLog.d(TAG + "::Read path '" + jarPath + "' using content resolver - returning " + (TextUtils.isEmpty(fileContent) ? "0" : fileContent.length()) + " characters");
                }
                return fileContent;
            }
            WeDoUnityLog.d(TAG + "::No inputstream found for path " + jarPath);
            return null;
        } catch (FileNotFoundException e) {
            WeDoUnityLog.d(TAG + "::File not found for path " + jarPath);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    // Same flow as loadStringFromJarPath but returns raw bytes, and also turns read failures into
    // null. A null path needs no check here, because getInputStream returns null for it and the
    // method logs and returns null.
    public static byte[] loadBytesFromJarPath(String jarPath) {
        InputStream is = null;
        try {
            is = getInputStream(jarPath);
            byte[] bytes = null;
            if (is != null) {
                bytes = readBytes(is);
                if (AndroidUtils.isSideLoaded()) {
                    WeDoUnityLog.d(TAG + "::Read path '" + jarPath + "' using content resolver - returning " + (bytes == null ? "0" : bytes.length) + " bytes");
                }
                return bytes;
            }
            WeDoUnityLog.d(TAG + "::No inputstream found for path " + jarPath);
            return null;
        } catch (FileNotFoundException e) {
            WeDoUnityLog.w(TAG + "::File not found for path " + jarPath);
            return null;
        } catch (IOException e) {
            WeDoUnityLog.w(TAG + "::Failed reading path " + jarPath, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    WeDoUnityLog.i(TAG + "::Failed closing inputstream");
                }
            }
        }
    }

    public static String replaceUndefinedProjectsInPath(String uri) {
        if (uri == null) {
            return null;
        }

        if (uri.indexOf("/undefinedprojects/") != -1) {
            uri = uri.replace("/undefinedprojects/", "/projects/");
            WeDoUnityLog.d(TAG + "::Replaced /undefinedprojects/ - new uri: " + uri);
        }
        return uri;
    }

    // The caller owns the returned stream and must close it. It is null when the path is null, the
    // stream could not be opened, or the resolver threw FileNotFoundException.
    public static InputStream getInputStreamFromJarPath(String jarPath) {
        try {
            return getInputStream(jarPath);
        } catch (FileNotFoundException e) {
            WeDoUnityLog.w(TAG + "::Failed getting stream from path " + jarPath);
            return null;
        }
    }

    // The order matters: rewrite first, then the provider-authority check, then turn an absolute
    // path into a file URL, and only then open it through java.net.URL.
    private static InputStream getInputStream(String jarPath) throws FileNotFoundException {
        if (jarPath == null) {
            return null;
        }

        jarPath = replaceUndefinedProjectsInPath(jarPath);

        // check content resolver
        if (jarPath.startsWith("content://" + WeDoContentProvider.AUTHORITY)) {
            ContentResolver resolver = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
            if (resolver != null) {
                InputStream is = resolver.openInputStream(Uri.parse(jarPath));
                if (is != null) {
                    if (AndroidUtils.isSideLoaded()) {
                        WeDoUnityLog.d(TAG + "::Stream opened for path: '" + jarPath + "' using content resolver");
                    }
                }
                return is;
            }
        }

        if (jarPath.startsWith("/")) {
            jarPath = "file://" + jarPath;
        }

        // Every URL failure, including FileNotFoundException, is caught and logged here. For file
        // and jar URLs the method therefore returns null instead of throwing.
        InputStream is = null;
        try {
            URL url = new URL(jarPath);
            is = url.openStream();
            if (is != null) {
                if (AndroidUtils.isSideLoaded()) {
                    WeDoUnityLog.d(TAG + "::Stream opened for path: '" + jarPath + "'");
                }
            }
        } catch (MalformedURLException e) {
            WeDoUnityLog.e(TAG + "::Unparseable URL - path: " + jarPath, e);
        } catch (FileNotFoundException e) {
            WeDoUnityLog.e(TAG + "::File not found at path '" + jarPath + "' - " + e.getMessage());
        } catch (IOException e) {
            WeDoUnityLog.e(TAG + "::Failed reading path '" + jarPath + "' - " + e.getMessage());
        }
        return is;
    }

    // Returns the read end of a pipe that a background thread fills from the resolved stream, or
    // null if no stream could be opened or the pipe failed. The caller must close the returned
    // descriptor.
    public static ParcelFileDescriptor getParcelFileDescriptor(String jarPath) {
        try {
            InputStream is = getInputStream(jarPath);
            if (is != null) {
                return FileUtils.pipeFrom(is);
            }
        } catch (FileNotFoundException e) {
            WeDoUnityLog.w(TAG + "::Failed getting stream from path: " + jarPath);
        } catch (IOException e) {
            WeDoUnityLog.w(TAG + "::Failed piping stream to parcelfiledescriptor for path: " + jarPath);
        }

        return null;
    }

    // createPipe gives [read, write]. The write end is wrapped in AutoCloseOutputStream, so
    // closing the stream closes the descriptor and the reader sees end of file. The read end is
    // returned before any data is copied, so reads on it block until the thread writes.
    private static ParcelFileDescriptor pipeFrom(InputStream inputStream)
            throws IOException {
        ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor readSide = descriptors[0];
        ParcelFileDescriptor writeSide = descriptors[1];

        // Start a new thread to move the inputStream to a
        // FileOutputStream
        new TransferThread(inputStream,
                new ParcelFileDescriptor.AutoCloseOutputStream(writeSide)).start();
        return readSide;
    }

    // Picks a check by scheme: content URIs open a descriptor, jar:file URIs look up the entry
    // inside the archive, and file URIs or scheme-less strings use File.exists. Any other scheme,
    // or any IOException, gives false.
    public static boolean exists(String uri) {
        WeDoUnityLog.i(TAG + "::Checking if path: '" + uri + "' exists");
        uri = replaceUndefinedProjectsInPath(uri);
        boolean exists = false;
        if (uri.startsWith("content://")) {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor fileDescriptor = null;
            try {
                fileDescriptor = contentResolver.openFileDescriptor(Uri.parse(uri), "r");
                long length = fileDescriptor.getStatSize();
                fileDescriptor.close();
                // A descriptor whose size cannot be determined, such as a pipe, reports
                // UNKNOWN_LENGTH (-1) and counts as absent.
                if (length != AssetFileDescriptor.UNKNOWN_LENGTH) {
                    exists = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (uri.startsWith("jar:file://")) {
            String path = uri.substring(11);
            if (path.indexOf("!") != -1) {
                String jarPath = path.substring(0, path.lastIndexOf("!"));
                try (JarFile apk = new JarFile(jarPath)) {
                    JarEntry entry = apk.getJarEntry(path.substring(path.lastIndexOf("!") + 2));
                    exists = (entry != null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (uri.startsWith("file://") || uri.indexOf("://") == -1) {
            File f = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
            if (f.exists()) {
                exists = true;
            }
        }
        WeDoUnityLog.i(TAG + "::Path: '" + uri + "' exists = " + exists);
        return exists;
    }

    // The "\\A" delimiter matches only at the start of input, so a single next() returns the whole
    // stream. An empty stream makes hasNext false and gives "". Scanner treats read errors as end
    // of input, so a failing stream yields what was read so far. The stream is left for the caller
    // to close.
    private static String inputStreamToString(InputStream inputStream, String inputEncoding) {
        String encoding = TextUtils.isEmpty(inputEncoding) ? DEFAULT_ENCODING : inputEncoding;
        Scanner scanner = new Scanner(inputStream, encoding).useDelimiter("\\A");
        if (scanner.hasNext()) {
            String s = scanner.next();
            if (AndroidUtils.isSideLoaded()) {
                WeDoUnityLog.d(TAG + "::Returning " + s.length() + " bytes for inputstream");
            }
            return s;
        }
        if (AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.w(TAG + "::Scanner did not read inputstream returning empty string");
        }
        return "";
    }

    // Reads in 1 KiB chunks until read returns -1. An empty stream gives a zero-length array,
    // never null, and read errors propagate to the caller.
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        try {
            byteBuffer.flush();
            return byteBuffer.toByteArray();
        } finally {
            byteBuffer.close();
        }
    }

    // Daemon thread, so an unfinished copy does not keep the process alive. It copies mIn to mOut
    // and then closes both, whether or not the copy succeeded.
    static class TransferThread extends Thread {
        final InputStream mIn;
        final OutputStream mOut;

        TransferThread(InputStream in, OutputStream out) {
            super("ParcelFileDescriptor Transfer Thread");
            mIn = in;
            mOut = out;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = mIn.read(buf)) > 0) {
                    mOut.write(buf, 0, len);
                }
                mOut.flush();
            } catch (IOException e) {
                WeDoUnityLog.e(TAG + "::writing failed", e);
            } finally {
                // Each close has its own try, so a failure closing the input still closes the
                // output. Closing the output is what lets the pipe's reader see end of file.
                try {
                    mIn.close();
                } catch (IOException e) {
                    WeDoUnityLog.e(TAG + "::Unable to close inputstream", e);
                }
                try {
                    mOut.close();
                } catch (IOException e) {
                    WeDoUnityLog.e(TAG + "::Unable to close outputstream", e);
                }
            }
        }
    }
}

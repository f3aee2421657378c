package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's APK expansion zip provider (which no registry serves): it serves the
 * stored entries of the app's main expansion file (main.N.package.obb in its OBB folder) by the
 * URI's path, e.g. content://authority/a/b.html gives the entry "a/b.html".
 */
public abstract class APEZProvider extends ContentProvider {

    private static final String TAG = "APEZProvider";

    private final List<ZipResourceFile> expansionFiles = new ArrayList<>();

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        final String suffix = "." + getContext().getPackageName() + ".obb";
        File[] files = getContext().getObbDir().listFiles((dir, name) ->
                name.startsWith("main.") && name.endsWith(suffix));
        if (files != null) {
            for (File file : files) {
                try {
                    expansionFiles.add(new ZipResourceFile(file.getAbsolutePath()));
                } catch (IOException e) {
                    Log.w(TAG, "Unreadable expansion file " + file, e);
                }
            }
        }
        return true;
    }

    @Override
    public void shutdown() {
        expansionFiles.clear();
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        for (ZipResourceFile expansionFile : expansionFiles) {
            AssetFileDescriptor descriptor = expansionFile.getAssetFileDescriptor(path);
            if (descriptor != null) {
                return descriptor;
            }
        }
        throw new FileNotFoundException("No expansion file entry " + path);
    }

    /**
     * A descriptor of a whole file or stream is handed out as it is; a slice of a file, such as an
     * expansion file entry, as a pipe that carries only its bytes.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final AssetFileDescriptor descriptor = openAssetFile(uri, mode);
        if (descriptor == null) {
            return null;
        }
        if (descriptor.getDeclaredLength() == AssetFileDescriptor.UNKNOWN_LENGTH) {
            return descriptor.getParcelFileDescriptor();
        }
        try {
            final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            new Thread(() -> {
                try (InputStream in = descriptor.createInputStream();
                     OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    byte[] buffer = new byte[1024];
                    long left = descriptor.getLength();
                    int read;
                    while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed piping " + uri, e);
                }
            }).start();
            return pipe[0];
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Subclasses give the type; WeDoContentProvider always does, before it would get here.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

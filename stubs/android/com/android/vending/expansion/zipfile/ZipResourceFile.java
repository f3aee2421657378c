package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Stand-in for Google's APK expansion zip library (which no registry serves): it reads the zip's
 * central directory and hands out each stored (uncompressed) entry as a slice of the zip file.
 * Compressed entries cannot be a slice, so, as in the library, they are not handed out.
 */
public class ZipResourceFile {

    private final File zipFile;
    /** Entry name to {offset of its data, its length}. */
    private final Map<String, long[]> storedEntries = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new File(zipFileName);
        try (RandomAccessFile file = new RandomAccessFile(zipFile, "r")) {
            // The end record is 22 bytes, followed by a comment of at most 65535 bytes.
            int tailLength = (int) Math.min(file.length(), ZipEntry.ENDHDR + 0xFFFF);
            ByteBuffer tail = read(file, file.length() - tailLength, tailLength);
            int end = tailLength - ZipEntry.ENDHDR;
            while (end >= 0 && tail.getInt(end) != ZipEntry.ENDSIG) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            int entryCount = tail.getShort(end + ZipEntry.ENDTOT) & 0xFFFF;
            ByteBuffer directory = read(file, tail.getInt(end + ZipEntry.ENDOFF) & 0xFFFFFFFFL, tail.getInt(end + ZipEntry.ENDSIZ));
            int position = 0;
            for (int i = 0; i < entryCount; i++) {
                int method = directory.getShort(position + ZipEntry.CENHOW) & 0xFFFF;
                long length = directory.getInt(position + ZipEntry.CENLEN) & 0xFFFFFFFFL;
                int nameLength = directory.getShort(position + ZipEntry.CENNAM) & 0xFFFF;
                int extraLength = directory.getShort(position + ZipEntry.CENEXT) & 0xFFFF;
                int commentLength = directory.getShort(position + ZipEntry.CENCOM) & 0xFFFF;
                long localHeader = directory.getInt(position + ZipEntry.CENOFF) & 0xFFFFFFFFL;
                String name = new String(directory.array(), position + ZipEntry.CENHDR, nameLength, StandardCharsets.UTF_8);
                if (method == ZipEntry.STORED) {
                    // The local header's own name and extra lengths decide where the data starts.
                    ByteBuffer local = read(file, localHeader, ZipEntry.LOCHDR);
                    long offset = localHeader + ZipEntry.LOCHDR + (local.getShort(ZipEntry.LOCNAM) & 0xFFFF) + (local.getShort(ZipEntry.LOCEXT) & 0xFFFF);
                    storedEntries.put(name, new long[]{offset, length});
                }
                position += ZipEntry.CENHDR + nameLength + extraLength + commentLength;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns null for an entry that is missing or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = storedEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}

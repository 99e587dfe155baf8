/*
 * Stand-in for the Play APK expansion zip library's ZipResourceFile (see APKExpansionSupport.java
 * in this folder): entries of one or more zip files, the first file that holds a path wins.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<File> files;
    private final List<ZipFile> zips = new ArrayList<ZipFile>();

    ZipResourceFile(List<File> files) throws IOException {
        this.files = files;
        for (File file : files) {
            zips.add(new ZipFile(file));
        }
    }

    /**
     * The entry's contents, or null when no file holds assetPath.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zip : zips) {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        return null;
    }

    /**
     * A descriptor of the entry's bytes inside its zip file, or null when no file holds assetPath.
     * As with the library it stands for, only stored (uncompressed) entries can be read this way;
     * a compressed entry also gives null.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        for (int i = 0; i < zips.size(); i++) {
            ZipEntry entry = zips.get(i).getEntry(assetPath);
            if (entry == null) {
                continue;
            }
            if (entry.getMethod() != ZipEntry.STORED) {
                return null;
            }
            try {
                File file = files.get(i);
                long offset = dataOffset(file, entry.getName());
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(fd, offset, entry.getSize());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Where the named entry's data starts: its local header offset from the central directory,
     * plus the local header's own length.
     */
    private static long dataOffset(File file, String name) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            long end = -1;
            for (long pos = length - 22; pos >= Math.max(0, length - 22 - 0xFFFF); pos--) {
                raf.seek(pos);
                if (Integer.reverseBytes(raf.readInt()) == 0x06054b50) {
                    end = pos;
                    break;
                }
            }
            if (end < 0) {
                throw new IOException("No zip central directory in " + file);
            }
            raf.seek(end + 10);
            int count = Short.reverseBytes(raf.readShort()) & 0xFFFF;
            raf.seek(end + 16);
            long pos = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
            for (int i = 0; i < count; i++) {
                raf.seek(pos + 28);
                int nameLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                int extraLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                int commentLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                raf.seek(pos + 42);
                long localHeader = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
                byte[] entryName = new byte[nameLength];
                raf.readFully(entryName);
                if (name.equals(new String(entryName, "UTF-8"))) {
                    raf.seek(localHeader + 26);
                    int localNameLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                    int localExtraLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                    return localHeader + 30 + localNameLength + localExtraLength;
                }
                pos += 46 + nameLength + extraLength + commentLength;
            }
            throw new IOException(name + " is not in " + file);
        }
    }
}

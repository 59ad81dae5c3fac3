package com.nordelin.common;

import android.content.Context;

import com.nordelin.ads.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A disk cache of media files in the app's cache folder, keyed by each file's network URL.
 */
public class CacheService {

    private static final String DISK_CACHE_DIRECTORY = "nordelin-media";

    private static File sDiskCacheDirectory;

    public static void initialize(Context context) {
        initializeDiskCache(context);
    }

    /**
     * Whether the cache folder exists or could be made; it is looked for again on each call, as
     * the system may clear the app's cache folder.
     */
    public static synchronized boolean initializeDiskCache(Context context) {
        File directory = new File(context.getCacheDir(), DISK_CACHE_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        sDiskCacheDirectory = directory;
        return true;
    }

    public static boolean containsKeyDiskCache(String key) {
        File file = fileFor(key);
        return file != null && file.isFile();
    }

    public static String getFilePathDiskCache(String key) {
        File file = fileFor(key);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Stores the stream under the key; a partial file never stands under it.
     */
    public static boolean putDiskCache(String key, InputStream in) {
        File file = fileFor(key);
        if (file == null) {
            return false;
        }
        File partial = new File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return partial.renameTo(file);
        } catch (IOException e) {
            Log.e(ErrorCode.CACHE_SERVICE_ERROR, e);
            partial.delete();
            return false;
        }
    }

    private static File fileFor(String key) {
        if (sDiskCacheDirectory == null || key == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            return new File(sDiskCacheDirectory, String.format("%040x", new BigInteger(1, digest)));
        } catch (Exception e) {
            Log.e(ErrorCode.CACHE_SERVICE_ERROR, e);
            return null;
        }
    }
}

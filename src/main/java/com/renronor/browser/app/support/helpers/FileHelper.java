/*
 * File-system helpers for cache and media files: creating empty files, resolving the cache
 * directory, deleting files and directory trees, and turning URIs into paths. getCacheDir returns
 * the external cache when external storage is mounted and the internal cache otherwise, and most
 * creators build on it. Named temp files go in its temp subfolder, which
 * getTempCacheFileFromFilename resolves again later. IOExceptions during creation are logged to
 * Crashlytics and returned as null instead of thrown.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.renronor.browser.app.App;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class FileHelper {

    /**
     * Creates empty File into Cache/temp Directory with setted filename
     * @param filename name of file
     */
    public static File createTempCacheFile(String filename) {
        File file = null;
        try {
            File tempDirectory = getCacheDir();
            tempDirectory = new File(tempDirectory, "temp");
            // The mkdirs result is ignored. If the folder still does not exist, createNewFile
            // throws IOException and the method returns null.
            tempDirectory.mkdirs();
            file = new File(tempDirectory, filename);
            // createNewFile returns false for a file that already exists, and that file is still
            // returned with its contents, so a repeated name reuses it.
            file.createNewFile();
        } catch (IOException e) {
            Crashlytics.log(e.toString());
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Creates empty temporary in Cache folder
     */
    public static File createTempCacheFile() {
        File file = null;
        try {
            File cacheDir = getCacheDir();
            // createTempFile already creates the file under a unique name with the default .tmp
            // suffix, so the following createNewFile just returns false.
            file = File.createTempFile("temp", null, cacheDir);
            file.createNewFile();
        } catch (IOException e) {
            Crashlytics.log(e.toString());
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The result stays null when the extension is missing or has no known MIME type.
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Creates empty File into Cache/temp Directory with current millis + setted postfix (.apk, .pdf and e.t.c)
     */
    public static File createTempCacheFileWithExtension(String postfix) {
        // For example, postfix .pdf when currentTimeMillis is 1000 gives 1000.pdf in cache/temp.
        // Two calls in the same millisecond get the same name and so the same file.
        return createTempCacheFile(System.currentTimeMillis() + postfix);
    }

    /**
     * Only builds the cache/temp path; it creates nothing and does not check that the file exists.
     */
    public static File getTempCacheFileFromFilename(String filename) {
        File tempDirectory = getCacheDir();
        tempDirectory = new File(tempDirectory, "temp");
        File file = new File(tempDirectory, filename);
        return file;
    }

    public static File getCacheDir() {
        boolean cardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return cardAvailable
                ? App.getInstance().getApplicationContext().getExternalCacheDir()
                : App.getInstance().getApplicationContext().getCacheDir();
    }

    public static File createTempFile() {
        // With an empty postfix, the file in cache/temp is named by the current millis alone.
        return createTempCacheFileWithExtension("");
    }

    @Nullable
    public static File createImageMediaFile() {
        try {
            String state = Environment.getExternalStorageState();
            File file;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        , "image" + System.currentTimeMillis() + ".jpg");
            } else {
                file = new File(getCacheDir(), "image" + System.currentTimeMillis() + ".jpg");
            }
            // Creates a missing parent folder first. The existence check keeps an existing file
            // instead of treating it as an error.
            file.getParentFile().mkdirs();
            if(!file.exists()) {
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            Crashlytics.log(e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static boolean removeFile(String filePath) {
        File file = new File(filePath);
        // Returns false both when the file is absent and when deletion fails; the two cases are
        // not told apart.
        return file.exists() && file.delete();
    }

    public static void deleteDirectoryAndContents(String localPath) {
        File dir = new File(localPath);
        // dir.isDirectory() - this will automatically return true for directories and
        // will return false in the case of files, no need to check if it is a file or directory.
        if (dir.isDirectory()) {
            // Deletes only direct children and keeps the directory itself. A child directory that
            // still has contents is not removed, because File.delete returns false for it.
            String[] children = dir.list();
            for (String child : children) {
                File childFile = new File(dir, child);
                childFile.delete();
            }
        }
    }

    /**
     * Clear all data in cache directory.
     * */
    public static void clearApplicationCache() {
        File cacheDir = FileHelper.getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            String[] files = cacheDir.list();
            // Each top-level entry is removed with clearDir, but the cache directory itself is
            // kept.
            for (String file : files) {
                clearDir(new File(cacheDir, file));
            }
        }
        File externalCacheDir = App.getInstance().getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            String[] files = externalCacheDir.list();
            for (String file : files) {
                clearDir(new File(externalCacheDir, file));
            }
        }
    }

    /**
     * Deletes depth-first, removing children before their directory. The first child that fails
     * stops the walk and returns false, leaving the rest in place. A null dir counts as success,
     * and a plain file is simply deleted.
     */
    public static boolean clearDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = clearDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir == null || dir.delete();
    }

    public static File createDirectory(String localPath) {
        File gallery = new File(localPath);
        // The File is returned even when mkdirs fails, so the result does not show whether the
        // directory now exists.
        if(!gallery.exists()) {
            gallery.mkdirs();
        }
        return gallery;
    }

    public static String getFilePathFromUri(Context context, @NotNull Uri fileUri) {
        String path;
        if ("content".equals(fileUri.getScheme())) {
            // Only content URIs exposing the DATA column work. The path is taken from the first
            // row; no cursor or no row gives a null path.
            final Cursor cursor = context.getContentResolver().query(fileUri,
                    new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            path = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            // File
            path = fileUri.getPath();
        }
        return path;
    }

    public static File getFileFromUri(Context context, @NotNull Uri fileUri) {
        String path = getFilePathFromUri(context, fileUri);
        // A null path from the lookup becomes a null File rather than a File with no path.
        File file = path == null ? null : new File(path);
        return file;
    }

}

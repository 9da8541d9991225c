/*
 * Maps between image files and the URIs used to capture or pick them. getImageUriFromFile builds
 * FileProvider URIs under the package name plus ".fileprovider", and getPathFromUri reverses them
 * by hand. getPathFromUri also accepts file: URIs and, as a last try, queries the content resolver
 * for the _data column. copyUriToFile leaves the copy to AndroidUtils and only prints a failure.
 */
package com.yang.androidaar.oss;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.yang.androidaar.AndroidUtils;
import com.yang.androidaar.IOUtil;

import java.io.File;
import java.util.List;

/**
 * Turns image URIs into file paths and back, for the app's FileProvider (res/xml/file_paths).
 */
public class UriTools {
    private static String authority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * The file behind a file: URI, a URI of the app's FileProvider, or a MediaStore URI's _data
     * column; null if none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        List<String> segments = uri.getPathSegments();
        // A provider path is /<root-name>/<rest>, and segments.size() > 1 makes sure a rest
        // exists. "external_files" maps to getExternalFilesDir(null) and any other root name to
        // the internal files dir. Example: for /external_files/Pictures/a.jpg the first segment
        // has 14 characters, so substring(16) drops both slashes and the name, leaving
        // Pictures/a.jpg.
        if (authority(context).equals(uri.getAuthority()) && segments.size() > 1) {
            File root = "external_files".equals(segments.get(0)) ? context.getExternalFilesDir(null) : context.getFilesDir();
            return new File(root, uri.getPath().substring(segments.get(0).length() + 2)).getAbsolutePath();
        }
        Cursor cursor = null;
        try {
            // A query error is printed and falls through to null, and the cursor is closed on
            // every path.
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * The caller gets no signal on failure, so it has to check the file itself.
     */
    public static void copyUriToFile(Context context, Uri uri, File file) {
        Exception e = AndroidUtils.copyUri(context, uri, file);
        if (e != null) {
            e.printStackTrace();
        }
    }

    public static Uri getImageUriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context, authority(context), file);
    }
}

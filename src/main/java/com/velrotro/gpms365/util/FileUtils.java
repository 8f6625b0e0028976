/*
 * Image file helpers. createImageFile makes an empty, uniquely named JPEG file in the public
 * Pictures folder. getFilePathFromContentUri turns an intent's data Uri into a File: file Uris are
 * read directly, and any other Uri is looked up in the content resolver's DATA column.
 */
package com.velrotro.gpms365.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static File createImageFile() throws IOException {
        // Locale.ENGLISH keeps the stamp in ASCII digits, whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result is ignored; if the folder still does not exist, createTempFile throws
        // IOException.
        storageDir.mkdirs();
        // createTempFile adds a random part, giving JPEG_<yyyyMMdd>_<HHmmss>_<random>.jpg, so two
        // calls in the same second do not collide.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    public static File getFilePathFromContentUri(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath());
        String path = null;
        // Null comes back when the query returns no cursor, no row or a null DATA value.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path == null ? null : new File(path);
    }
}

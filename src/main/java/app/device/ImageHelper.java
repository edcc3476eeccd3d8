package app.device;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import app.logging.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageHelper {

    /**
     * The photo at row offset (0 = the oldest) among the photos taken from fromMs to toMs, both
     * included, as its content Uri and its date taken in ms. Null when there is none.
     */
    public static Pair<Uri, Long> getPhotoBetweenTimestamps(Context context, int offset, long fromMs, long toMs, LogWrapper lw) {
        return queryPhoto(context,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " >= ? AND " + MediaStore.Images.ImageColumns.DATE_TAKEN + " <= ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC", offset, lw);
    }

    /**
     * The newest photo taken after timestampMs, or null.
     */
    public static Pair<Uri, Long> getLastPhotoAfterTimestamp(Context context, long timestampMs, LogWrapper lw) {
        return queryPhoto(context,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " > ?",
                new String[]{String.valueOf(timestampMs)},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC", 0, lw);
    }

    private static Pair<Uri, Long> queryPhoto(Context context, String selection, String[] args, String order, int offset, LogWrapper lw) {
        Pair<Uri, Long> photo = null;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN},
                selection, args, order)) {
            if (cursor != null && cursor.moveToPosition(offset)) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                photo = new Pair<>(uri, cursor.getLong(1));
            }
        } catch (RuntimeException e) {
            // e.g. SecurityException without the storage permission
            lw.logError("queryPhoto, selection:" + selection, e);
        }
        lw.trace("queryPhoto, selection:" + selection + ",from:" + args[0] + ",photo:" + (photo != null ? photo.first + " " + photo.second : null));
        return photo;
    }

    /**
     * Writes the image at path, scaled down so that its longer side is at most maxSide, as a JPEG
     * of the given quality to a temp file in the cache directory. Returns that file's path, or
     * null when the image cannot be read or written.
     */
    public static String compressImage(Context context, String path, int maxSide, int quality, LogWrapper lw) {
        if (path == null) {
            lw.trace("compressImage, no path");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            lw.trace("compressImage, not an image:" + path);
            return null;
        }

        // decode at the largest power-of-two reduction that still leaves at least maxSide
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= maxSide)
            sampleSize *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            lw.trace("compressImage, decoding failed:" + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > maxSide) {
            float scale = (float) maxSide / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }

        File compressed = null;
        try {
            compressed = File.createTempFile("photo", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(compressed)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
                    throw new IOException("JPEG encoding failed");
            }
            return compressed.getAbsolutePath();
        } catch (IOException e) {
            lw.logError("compressImage " + path, e);
            if (compressed != null)
                compressed.delete();
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The MediaStore DATE_ADDED of uri in ms (the column holds seconds); 0 when unknown.
     */
    public static long getDateAddedFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATE_ADDED}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getLong(0) * 1000L;
        } catch (RuntimeException e) {
            // providers without a DATE_ADDED column
        }
        return 0;
    }
}

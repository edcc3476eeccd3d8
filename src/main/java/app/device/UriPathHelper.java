package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import app.logging.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriPathHelper {
    private static final LogWrapper log = LogWrapper.forClass(UriPathHelper.class);

    /**
     * A file: Uri gives its path; a content: Uri the file path the provider names in its DATA
     * column, or else a copy of its content in the cache directory. Null when nothing can be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();

        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                path = cursor.getString(0);
        } catch (RuntimeException e) {
            // providers without a DATA column throw here
            log.trace("getFilePathFromUri, no DATA column for " + uri + ": " + e);
        }
        if (path != null && new File(path).canRead())
            return path;

        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null)
                return null;
            File copy = File.createTempFile("uri", ".tmp", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1)
                    out.write(buf, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            log.logError("getFilePathFromUri " + uri, e);
            return null;
        }
    }

    /**
     * Tries the extension map first, then the content resolver. Returns null if neither knows the
     * type, and callers supply a fallback.
     */
    public static String getMimeType(Context context, String url) {
        String type = null;
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
            if (type == null) {
                Uri fileUri = Uri.fromFile(new File(url));
                type = context.getContentResolver().getType(fileUri);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            log.logError("getMimeType", throwable);
        }
        return type;
    }
}

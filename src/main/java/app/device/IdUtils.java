/*
 * Derives identifier strings and reads call data. One helper Base64-encodes and reverses a string,
 * two pad or cut an ID to 15 characters through padWithZeros, and one reads the newest call
 * duration from the call log.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.logging.LogWrapper;

import com.obrazo.alarmnew.core.AppComponents;

public class IdUtils {

    /**
     * Empty or null input yields "anonymous". Otherwise the bytes, in the platform default
     * charset, are Base64-encoded without line breaks and reversed: "ab" gives "YWI=", then
     * "=IWY".
     */
    public static String encodeAndReverse(String str) {
        String _str = "anonymous";

        if (!TextUtils.isEmpty(str)) {
            String uid = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
            _str = new StringBuffer(uid).reverse().toString();
        }

        return _str;
    }

    @SuppressLint("MissingPermission")
    public static int getLastPhoneCallDuration(Context context, String phoneNumber, LogWrapper lw) {
        lw.trace("getLastPhoneCallDuration, callDuration:" + 0 + " else");
        int lastCallDuration = 0;
        // Newest call-log row for the number (any number when it is unknown). Without
        // READ_CALL_LOG the duration stays 0.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DURATION},
                phoneNumber != null ? CallLog.Calls.NUMBER + " = ?" : null,
                phoneNumber != null ? new String[]{phoneNumber} : null,
                CallLog.Calls.DATE + " DESC")) {
            // Only the first row is read, which the DATE DESC ordering makes the newest call; a
            // query with no rows keeps 0.
            if (cursor != null && cursor.moveToFirst())
                lastCallDuration = cursor.getInt(0);
        } catch (SecurityException e) {
            lw.logError("getLastPhoneCallDuration", e);
        }

        lw.trace("getLastPhoneCallDuration, callDuration:" + lastCallDuration + " return");
        return  lastCallDuration;
    }

    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(AppComponents.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Appending 17 zeros guarantees at least 15 characters: ID "abc" becomes
        // "abc000000000000", and a null ID gives fifteen zeros.
        return padWithZeros(androidId).substring(0, 15);
    }

    public static String getPaddedId(String str) {
        // Drops the first character and keeps the next 15: "abc" gives "bc0000000000000".
        return padWithZeros(str).substring(1, 16);
    }

    private static String padWithZeros(String str) {
        if (str != null) {
            return str + "00000000000000000";
        } else {
            return "00000000000000000";
        }
    }
}

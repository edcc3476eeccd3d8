/*
 * Builds and launches system intents. It finds apps that handle calls and keeps only
 * platform-signed ones, offers a chooser of gallery and camera apps for an image, and opens this
 * app's settings page. isSignedByAndroid serves getDialerApps; the other methods stand alone.
 */
package app.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.sensec.personlarm.R;

public class IntentUtils {

    public static List<ResolveInfo> getDialerApps(Context context) {

        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse("tel:0123456789"));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(phoneIntent, 0);

        // Filtering happens only when more than one handler exists. With zero or one, the raw list
        // is returned, so a sole dialer is kept whatever its signature.
        if (activities.size()>1) {
            List<ResolveInfo> filteredResolveInfos = new ArrayList<>();
            for (ResolveInfo resInfo : activities) {
                if (isSignedByAndroid(pm, resInfo.activityInfo.packageName)) {
                    filteredResolveInfos.add(resInfo);
                }
            }
            return filteredResolveInfos;
        } else
            return activities;
    }

    public static boolean isSignedByAndroid(PackageManager pm, String packageName) {
        try {
            PackageInfo packageInfo= pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // Compares the first signing certificate with that of the "android" framework package;
            // a package that cannot be found yields false instead of an exception.
            return (packageInfo != null && packageInfo.signatures != null && sys.signatures[0].equals(packageInfo.signatures[0]));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startImageCapture(Activity activity, int requestCode, String path) {
        List<Intent> intents = new ArrayList<>();
        Intent baseIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> res = activity.getPackageManager().queryIntentActivities(baseIntent, 0);
        for (ResolveInfo resInfo : res) {
            String packageName = resInfo.activityInfo.packageName;
            // Each camera app gets its own explicit copy of the base intent so that it can appear
            // in the chooser as an initial choice.
            Intent intent = new Intent(baseIntent);
            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (path.contains(Environment.DIRECTORY_PICTURES) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity,
                                activity.getApplication().getPackageName() + ".fileProvider",
                                new File(path)));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intents.add(intent);
        }

        Intent takePictureIntent = new Intent();
        takePictureIntent.setType("image/*");
        takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(takePictureIntent, activity.getString(R.string.select));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

        // Show a chooser to pick an image, offering the camera apps as well
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets this start from a context that is not an activity; if no settings screen
        // can handle the intent, the exception is silently ignored.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}

/*
 * Builds the file paths for a downloaded APK and its temporary file, and relays download progress
 * and completion to registered listeners. Both paths sit in the app's external Downloads folder
 * and are named after the app version stored in settings. Listeners are held by weak reference,
 * and each notification is posted to the main looper. Entries whose listener has been
 * garbage-collected are pruned during notification.
 */
package com.obrazo.alarmnew.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import se.sensec.personlarm.R;

public class ApkDownloader {
    /**
     * Weak references let a listener be collected even if it never unregisters. The copy-on-write
     * list iterates over a snapshot, so removing cleared entries inside the notify loops is
     * allowed.
     */
    private final CopyOnWriteArrayList<WeakReference<ApkDownloadListener>> listeners = new CopyOnWriteArrayList<>();
    private final LogWrapper logger = LogWrapper.forClass(ApkDownloader.class);
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * reports the download.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public ApkDownloader(Context context) {
        this.context = context;
    }

    /**
     * A null listener is ignored, and a listener already present (compared by identity) is not
     * added twice.
     */
    public void addListener(ApkDownloadListener listener) {
        if (listener != null) {
            for (WeakReference<ApkDownloadListener> it : listeners) {
                if (it.get() != null && it.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    public File getApkFile() {
        PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();
        // The version comes from settings and defaults to 2051, so a stored version of 2060 gives
        // "app2060.apk".
        int appVersion = preferenceStore.getInt(context.getString(R.string.server_setting_app_version), 2051);
        File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // mkdir creates only this single folder level.
        if (!downloadFolder.exists()) downloadFolder.mkdir();
        File newApkFile = new File(downloadFolder, String.format("app%d.apk", appVersion));
        return newApkFile;
    }

    public File getTempApkFile() {
        PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();
        int appVersion = preferenceStore.getInt(context.getString(R.string.server_setting_app_version), 2051);
        File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadFolder.exists()) downloadFolder.mkdir();
        // Uses the same folder and version as getApkFile and differs only in the ".tmp" extension,
        // so both names for one version come in pairs.
        File newApkFile = new File(downloadFolder, String.format("app%d.tmp", appVersion));
        return newApkFile;
    }

    public final void notifyDownloadFinished(String apkFilePath) {
        logger.trace("notifyListenersAboutFinishDownloadingApk");
        // A cleared reference is removed while the loop runs. Live listeners are each posted one
        // task, queued in list order.
        for (final WeakReference<ApkDownloadListener> weakReference : listeners) {
            ApkDownloadListener listener = weakReference.get();
            if (listener == null) {
                listeners.remove(weakReference);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFinished(apkFilePath);
                    }
                });
            }
        }
    }

    /**
     * The value is passed on unchanged, with no range check.
     */
    public final void notifyProgress(float progressPercent) {
        logger.trace("notifyListenersProgress,progressPercent:" + progressPercent);
        for (final WeakReference<ApkDownloadListener> weakReference : listeners) {
            ApkDownloadListener listener = weakReference.get();
            if (listener == null) {
                listeners.remove(weakReference);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressChanged(progressPercent);
                    }
                });
            }
        }
    }

    /**
     * Removes every entry whose referent is this exact instance.
     */
    public void removeListener(ApkDownloadListener listener) {
        if (listener != null) {
            for (WeakReference<ApkDownloadListener> it : listeners) {
                if (it.get() != null && it.get() == listener) {
                    listeners.remove(it);
                }
            }
        }
    }

    /**
     * Both methods are invoked on the main thread through mainHandler.
     */
    public interface ApkDownloadListener {
        void onProgressChanged(float progress);

        void onDownloadFinished(String apkPath);
    }
}

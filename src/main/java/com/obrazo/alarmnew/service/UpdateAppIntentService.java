/*
 * Downloads the app update APK in the background and reports progress and the final path to the
 * shared ApkDownloader. The download is written to a temporary file and renamed to the final APK
 * file only after it completes. An APK already present is reported as finished at once, and any
 * failure is reported as finished with a null path.
 */
package com.obrazo.alarmnew.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.core.ApkDownloader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;

import se.sensec.personlarm.R;

public class UpdateAppIntentService extends IntentService {

    ApkDownloader apkDownloader;

    public UpdateAppIntentService() {
        super("UpdateAppIntentService");
    }

    /**
     * Throws IOException for an unsuccessful HTTP status or any read or write error, so the caller
     * never renames a partial or error body. It requires apkDownloader to be set first.
     */
    private void downloadApk(String urlString, File file) throws IOException {

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(urlString).build();

        Response response = client.newCall(request).execute();
        // An error status carries an error page, not the APK; it is never saved as one.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("APK download failed: HTTP " + response.code());
        }
        ResponseBody body = response.body();

        long bodyLength = body.contentLength();
        BufferedSource source = body.source();
        BufferedSink sink = Okio.buffer(Okio.sink(file));

        Buffer sinkBuffer = sink.buffer();

        long totalBytesRead = 0;
        int bufferSize = 8192;
        long bytesRead;

        try {
            // Each read moves up to 8192 bytes straight into the sink's buffer.
            // emitCompleteSegments then writes whole buffered segments to the file, so memory use
            // stays bounded.
            while ((bytesRead = source.read(sinkBuffer, bufferSize)) != -1) {
                sink.emitCompleteSegments();

                totalBytesRead += bytesRead;
                // For example, 4096 of 16384 bytes gives 25. With an unknown length of -1 the
                // value is negative, and it is not reported.
                float progress = (totalBytesRead * 100f) / bodyLength;

                // An unknown length (-1) gives no percentage to report.
                if (bodyLength > 0) apkDownloader.notifyProgress(progress);
            }
        } finally {
            // The sink is flushed before closing so the last partial segment reaches the file,
            // even when the loop throws.
            sink.flush();
            sink.close();
            source.close();
        }
    }

    public static void startSelf(Context context) {
        context.startService(new Intent(context, UpdateAppIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The field must be set here before downloadApk runs, because downloadApk reports progress
        // through it.
        apkDownloader = AppComponents.getInstance().getApkDownloader();
        File tempApkFile = apkDownloader.getTempApkFile();

        // A leftover temporary file from an earlier interrupted run is removed so the download
        // starts from an empty file.
        if (tempApkFile.exists()) {
            tempApkFile.delete();
        }

        File apkFile = apkDownloader.getApkFile();

        if (apkFile.exists()) {
            apkDownloader.notifyProgress(100);
            apkDownloader.notifyDownloadFinished(apkFile.getAbsolutePath());
        } else {
            try {
                downloadApk(getString(R.string.server_url_apk), tempApkFile);

                // Only a complete download reaches the final name, so the exists check above sees
                // finished APKs only. A failed rename is reported as a null path.
                if (tempApkFile.renameTo(apkFile)) {
                    apkDownloader.notifyDownloadFinished(apkFile.getAbsolutePath());
                } else {
                    apkDownloader.notifyDownloadFinished(null);
                }

            } catch (IOException e) {
                e.printStackTrace();
                apkDownloader.notifyDownloadFinished(null);
            }
        }
    }

    public UpdateAppIntentService(String name) {
        super(name);
    }
}

/*
 * Collects a diagnostic report from the device and uploads it to the error-report API as two
 * multipart files. doWork runs under a class-wide lock and does the steps in order. It builds a
 * text report and a one-line header, writes a filtered copy of the default shared preferences to
 * safe_preferences.txt, and stops logcat. It then gathers log files from the app data directory
 * into a zip, writes header plus report to a txt file, and uploads both. The listener gets success
 * or failure, the zip and txt are deleted after the upload attempt, and logcat is restarted in a
 * finally block.
 */
package app.alarm.request;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.Push;

import app.api.callback.VoidCallback;
import app.command.Command;
import app.device.AppUtils;
import app.device.IdUtils;
import app.device.UriPathHelper;
import app.device.ZipCompressor;
import app.settings.PreferenceStore;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

import se.sensec.personlarm.R;

public class ErrorReportTask extends Command<VoidCallback> {

	/**
	 * Static, so report runs from all instances are serialized; they reuse the same
	 * safe_preferences.txt and the same files directory for zips and reports.
	 */
	private static final Object lock = new Object();
	private final String comment;
	private final String errorMessage;
	/**
	 * Optional; when non-null its id, timestamp and argument are added to the report body, and its
	 * id is added to the header.
	 */
	private Push push;
	private PreferenceStore settings;

	public ErrorReportTask(Context context, String comment) {
		this(context, comment, null, null);
	}

	public ErrorReportTask(Context context, String comment, String errorMessage) {
		this(context, comment, null, errorMessage);
	}

	/**
	 * Both shorter constructors delegate here with a null push, and the one-argument form also
	 * passes a null error message.
	 */
	public ErrorReportTask(Context context, String comment, Push push, String errorMessage) {
		super(context, null);
		this.comment = comment;
		this.push = push;
		this.errorMessage = errorMessage;
		settings = AppComponents.getInstance().getSettings();
	}

	/**
	 * Builds the report body, which starts with three blank lines. The ErrorMessage block appears
	 * only when the message is non-empty; TextUtils.isEmpty treats null and "" alike. doWork
	 * passes the device id as deviceName.
	 */
	private String buildReportText(String deviceName) {
		StringBuilder report = new StringBuilder("\n\n\n");
		report.append("-------------").append("\n");
		report.append("Comment:\n").append(comment).append("\n");
		report.append("-------------").append("\n");
		if (!TextUtils.isEmpty(errorMessage)) {
			report.append("-------------").append("\n");
			report.append("ErrorMessage:\n").append(errorMessage).append("\n");
			report.append("-------------").append("\n");
		}
		report.append("Application name - ").append(context.getString(R.string.app_name)).append("\n");
		report.append("Device name - ").append(deviceName).append("\n");
		report.append("Android version - ").append(Build.VERSION.SDK_INT).append("\n");
		report.append("Android locale - ").append(Locale.getDefault().toString()).append("\n");
		report.append("Timestamp - ").append(SimpleDateFormat.getDateTimeInstance().format(new Date())).append("\n");
		if (push != null) {
			report.append("Push id - ").append(push.getPushId()).append("\n");
			report.append("Push timestamp - ").append(push.getTimestamp()).append("\n");
			report.append("Push argument - ").append(push.getArgument()).append("\n");
		}

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		report.append("Screen width x height - ").append(width).append(" x ").append(height).append("\n");
		report.append("Screen density - ").append(context.getResources().getDisplayMetrics().density).append("\n");
		report.append("Device misc - ").append(Build.FINGERPRINT).append("\n");
		// Reads the token that RegisterClientTask stores under PUSH_TOKEN; this prints "null" when
		// none has been saved.
		report.append("Push token - ").append(settings.getStringOrDefault("PUSH_TOKEN", null)).append("\n");

		report.append("VM Heap Size - ").append(AppUtils.formatBytes(Runtime.getRuntime().totalMemory())).append("\n");
		report.append("Allocated VM Memory  - ").append(AppUtils.formatBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())).append("\n");
		report.append("VM Heap Size Limit  - ").append(AppUtils.formatBytes(Runtime.getRuntime().maxMemory())).append("\n");
		report.append("Get Native Allocated Memory  - ").append(AppUtils.formatBytes((Debug.getNativeHeapAllocatedSize()))).append("\n");

		// If the service lookup returns null, memoryInfo keeps its default field values, so the
		// three lines below still print zero sizes and false.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		if (activityManager != null) {
			activityManager.getMemoryInfo(memoryInfo);
		}
		report.append("memoryInfo.availMem   - ").append(AppUtils.formatBytes(memoryInfo.availMem)).append("\n");
		report.append("memoryInfo.lowMemory    - ").append(memoryInfo.lowMemory).append("\n");
		report.append("memoryInfo.threshold   - ").append(AppUtils.formatBytes(memoryInfo.threshold)).append("\n");

		report.append("available internal memory   - ").append(AppUtils.getAvailableInternalMemory()).append("\n");
		report.append("total internal memory   - ").append(AppUtils.getTotalInternalMemory()).append("\n");
		report.append("available external memory    - ").append(AppUtils.getAvailableExternalMemory()).append("\n");
		report.append("total external memory    - ").append(AppUtils.getTotalExternalMemory()).append("\n");

		return report.toString();
	}

	/**
	 * The two formats differ only by the trailing push id. Locale.US keeps the %d numbers in ASCII
	 * digits whatever the device locale is.
	 */
	private String buildReportHeader(String deviceName, String encodedPhoneNumber) {
		String errorReportHeader = push != null
				? String.format(Locale.US, "AndroidAlarmApplication %s (%d): Error report from %s with %s and android api %d by demand with push id:%s", "3.3.24-p4", 2051, encodedPhoneNumber, deviceName, Build.VERSION.SDK_INT, push.getPushId())
				: String.format(Locale.US, "AndroidAlarmApplication %s (%d): Error report from %s with %s and android api %d", "3.3.24-p4", 2051, encodedPhoneNumber, deviceName, Build.VERSION.SDK_INT);
		return errorReportHeader;
	}

	/**
	 * Removes every .zip file directly inside logDir, but not in its subdirectories, and logs each
	 * delete result.
	 */
	private void deleteOldZips(File logDir) {
		String[] list = logDir.list(new SuffixFilter(".zip"));
		if (list.length == 0)
			return;
		for (String entry : list) {
			String toBeDeleted = logDir.getAbsolutePath() + File.separator + entry;
			File file = new File(toBeDeleted);
			boolean delete = file.delete();
			log.trace("file : " + toBeDeleted + " is deleted : " + delete);
		}
	}

	/**
	 * Walks rootDir recursively and adds the absolute path of each regular file whose name
	 * contains logcat, application-log or safe_preferences. It skips any directory whose path
	 * contains the cache directory's name. The per-directory HashSet removes duplicates but does
	 * not keep listing order.
	 */
	private void collectLogFiles(File rootDir, ArrayList<String> logFilePaths) {
		if (!rootDir.exists()) {
			return;
		}

		HashSet<String> currentPathAttachments = new HashSet<>();
		for (File childFile : rootDir.listFiles()) {
			if (!childFile.isDirectory()) {
				String fileName = childFile.getName();
				if (fileName.contains("logcat") || fileName.contains("application-log") || fileName.contains("safe_preferences")) {
					currentPathAttachments.add(childFile.getAbsolutePath());
				}
			} else if (!childFile.getAbsolutePath().contains(context.getCacheDir().getName())) {
				collectLogFiles(childFile, logFilePaths);
			}
		}
		if (!currentPathAttachments.isEmpty()) {
			logFilePaths.addAll(currentPathAttachments);
		}
	}

	/**
	 * Leaves an empty file at the path. The delete result is ignored, and an IOException from
	 * createNewFile reaches doWork's IOException catch.
	 */
	private void recreateFile(File file) throws IOException {
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
	}

	@Override
	public void doWork() {
		synchronized (lock) {
			log.trace("comment:" + comment + ",errorMessage:" + errorMessage);
			String deviceId = AppComponents.getInstance().getDeviceId();

			String errorReport = buildReportText(deviceId);

			// Falls back to NOTVALID when no number is stored. The encoded form is used in the
			// header, both file names and the upload arguments.
			String phoneNumber = settings.getStringOrDefault("phonenumber", "NOTVALID");
			String encodedPhoneNumber = IdUtils.encodeAndReverse(phoneNumber);
			String errorReportHeader = buildReportHeader(deviceId, encodedPhoneNumber);

			// preferences without the access code and with the phone number encoded
			StringBuilder safeSettings = new StringBuilder();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String, ?> allEntries = preferences.getAll();
			// A key equal to the stored phone number has the key encoded. The phonenumber key has
			// its value encoded, and accesscode is left out. Every other entry is written as a
			// key=value line.
			for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (key.equals(phoneNumber)) {
					safeSettings.append(IdUtils.encodeAndReverse(key)).append("=").append(value).append("\n");
				} else if (key.equals("phonenumber")) {
					safeSettings.append(key).append("=").append(IdUtils.encodeAndReverse(value.toString())).append("\n");
				} else if (!key.equals("accesscode")) {
					safeSettings.append(key).append("=").append(value).append("\n");
				}
			}

			ArrayList<String> logsSafety = new ArrayList<>();
			try {
				// The file is written into the files directory before collectLogFiles runs, so it
				// is picked up by its safe_preferences name and ends up in the zip.
				File file = new File(context.getFilesDir(), "safe_preferences.txt");
				recreateFile(file);
				FileWriter safePreferencesWriter = new FileWriter(file);
				try {
					safePreferencesWriter.write(safeSettings.toString());
					safePreferencesWriter.flush();
				} finally {
					safePreferencesWriter.close();
				}
				// Logcat is stopped, then the code waits 3000 ms before any log file is read. On
				// interruption the method returns without uploading, and the outer finally still
				// restarts logcat.
				AppComponents.getInstance().stopLogcat();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				// Old zips in the files directory are removed first. The log walk then starts at
				// its parent, the app data directory, so sibling directories are searched too.
				File directory = new File(context.getFilesDir().toString());
				deleteOldZips(directory);

				collectLogFiles(directory.getParentFile(), logsSafety);

				// One timestamp string is shared by the zip and txt names, so each report's pair
				// of files match.
				String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());

				// build compressed file with logs
				String zipFileNameFormat = String.format("report_%s_%s.zip", encodedPhoneNumber, date);
				File zipFile = new File(context.getFilesDir(), zipFileNameFormat);
				recreateFile(zipFile);
				// Compresses every collected path into the freshly recreated zip file.
				ZipCompressor zipCompressor = new ZipCompressor(logsSafety, zipFile.getAbsolutePath(), "ZIP_PASSWORD_PLACEHOLDER");
				zipCompressor.zipFiles();

				String txtFileNameFormat = String.format("report_%s_%s.txt", encodedPhoneNumber, date);
				File txtFile = new File(context.getFilesDir(), txtFileNameFormat);
				recreateFile(txtFile);
				// The header goes on the first line ending in CRLF, followed by the report body.
				FileWriter writer = new FileWriter(txtFile);
				try {
					writer.write(errorReportHeader + "\r\n");
					writer.write(errorReport);
					writer.flush();
				} finally {
					writer.close();
				}

				// The nested finally blocks delete the zip and then the txt whether the upload
				// returned or threw. Any Throwable in the upload path posts failure, while
				// IOExceptions from the earlier file steps reach the outer catch.
				try {
					try {
						String zipFileMimeType = UriPathHelper.getMimeType(context, zipFile.getAbsolutePath());
						// A null MIME type from the helper falls back to a fixed type for each
						// part.
						if (zipFileMimeType == null) {
							zipFileMimeType = "application/zip";
						}
						TypedFile zipTypedFile = new TypedFile(zipFileMimeType, zipFile);
						String txtFileMimeType = UriPathHelper.getMimeType(context, txtFile.getAbsolutePath());
						if (txtFileMimeType == null) {
							txtFileMimeType = "text/plain";
						}
						TypedFile txtTypedFile = new TypedFile(txtFileMimeType, txtFile);
						MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
						multipartTypedOutput.addPart("metainfo", txtTypedFile);
						multipartTypedOutput.addPart("appfiles", zipTypedFile);
						// postSuccess runs only after this upload call returns without throwing.
						ObrazoApiClient.getErrorReportApiClient(context).upload(multipartTypedOutput, "com.example.alarmapp", "3.3.24-p4", encodedPhoneNumber);
						listener.postSuccess(requestId);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
						listener.postFailure(requestId);
					} finally {
						zipFile.delete();
					}
				} finally {
					txtFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				listener.postFailure(requestId);
			} finally {
				// Runs on every exit from the try, including the interrupted early return, so
				// logcat is restarted after each report attempt.
				AppComponents.getInstance().startLogcat();
			}
		}

	}

	/**
	 * Accepts names ending in the given suffix; the match is case-sensitive.
	 */
	public class SuffixFilter implements FilenameFilter {
		private String suffix;

		SuffixFilter(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(suffix);
		}
	}
}

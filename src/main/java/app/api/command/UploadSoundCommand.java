/*
 * Uploads an AMR recording for a user, stamped with the file's last-modified time in UTC, and can
 * delete the file after upload.
 */
package app.api.command;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.joda.time.DateTimeZone;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadSoundCommand extends HttpCommand {
	public static final String MIME_TYPE = "audio/AMR";
	
	private String soundFilePath;
	private String userId;
	private boolean deleteAfterUpload = false;
	
	public UploadSoundCommand(Context context, String userId, String soundFilePath, boolean deleteAfterUpload) {
		super(context, null);
		
		this.userId = userId;
		this.soundFilePath = soundFilePath;
		this.deleteAfterUpload = deleteAfterUpload;
	}
	
	@Override
	protected Response performRequest() {
		Response response = null;
		
		File f = new File(soundFilePath);
		log.trace("soundFilePath:" + soundFilePath + ", file exists:" + f.exists() + ", file length:" + f.length());
		Log.d(this.getClass().getSimpleName(), "soundFilePath:" + soundFilePath + ", file exists:" + f.exists() + ", file length:" + f.length());
		
		// A missing file sends nothing and returns null, which HttpCommand posts as a success with
		// a null response.
		if (f.exists()) {
			String timestamp = timestampFormat.print(new org.joda.time.DateTime(f.lastModified(), DateTimeZone.UTC));
			TypedFile sound = new TypedFile(MIME_TYPE, f);
			
			response = apiService.uploadSound(userId, timestamp, sound);
			
			// Deletion happens only after uploadSound returns; if it throws, the file is kept.
			if (deleteAfterUpload) {
				f.delete();
			}
		}
		
		return response;
	}
}

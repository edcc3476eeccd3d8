/*
 * Uploads a picture for a user. It resolves the Uri to a file path, compresses that file with
 * ImageHelper, and sends the result as image/jpeg with an optional capture timestamp. After the
 * request returns, it deletes the compressed copy.
 */
package app.api.command;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.device.ImageHelper;
import app.device.UriPathHelper;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadImageCommand extends HttpCommand {
	private Uri imageUri;
	private String userId;

	public UploadImageCommand(Context context, String userId, Uri imageUri) {
		super(context, null);
		
		this.imageUri = imageUri;
		this.userId = userId;
	}
	
	@Override
	protected Response performRequest() {
		String pathImage = UriPathHelper.getFilePathFromUri(context, imageUri);
		
		Response response = null;
		String compressedImageFilePath = app.device.ImageHelper.compressImage(context, pathImage, 640, 60, log);
		
		// If compression yields no path, no request is made and null is returned, which
		// HttpCommand posts as a success with a null response.
		if (compressedImageFilePath != null) {
			File f = new File(compressedImageFilePath);
			
			log.trace("pathImage:" + pathImage + ",compressedImageFilePath:" + compressedImageFilePath + ", file exists:" + f.exists() + ", file length:" + f.length());
			Log.d(this.getClass().getSimpleName(), "pathImage:" + pathImage + ",compressedImageFilePath:" + compressedImageFilePath + ", file exists:" + f.exists() + ", file length:" + f.length());
			
			String timestamp = null;
			long dateAdded = ImageHelper.getDateAddedFromUri(context, imageUri);
			
			// A date-added value of 0 leaves the timestamp null, and null is what gets sent.
			if  (dateAdded != 0) {
				timestamp = timestampFormat.print(dateAdded);
			}
			
			TypedFile image = new TypedFile("image/jpeg", f);
			
			response = apiService.uploadImage(userId, timestamp, image);
			f.delete();
		}
		
		return response;
	}

}

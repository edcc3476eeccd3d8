/*
 * Uploads a profile photo given either as a Uri or as a file path. It reads the image as a Bitmap,
 * re-encodes it as JPEG at quality 75 into a temp file, and posts it with the device id and the
 * padded phone-number user id. The temp file is deleted after the request, whether the request
 * succeeds or throws. A read or write IOException is rethrown as an unexpected RetrofitError,
 * which HttpCommand reports as ERROR_UNKNOWN.
 */
package app.api.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.device.IdUtils;
import app.device.UriPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadProfilePhotoCommand extends HttpCommand {
	private Uri photoUri;
	private String imagePath;
	
	public UploadProfilePhotoCommand(Context context, Uri photoUri) {
		super(context, null);
		
		this.photoUri = photoUri;
	}
	
	public UploadProfilePhotoCommand(Context context, String imagePath) {
		super(context, null);
		
		this.imagePath = imagePath;
	}

	@Override
	protected Response performRequest() {
		Response result = null;
		
		String userId = storage.getString("phonenumber");
		userId = IdUtils.getPaddedId(userId);
		
		String deviceId = IdUtils.getDeviceId();
		
		// A Uri, when given, takes precedence and overwrites imagePath with the resolved file
		// path.
		if (photoUri != null) {
			imagePath = UriPathHelper.getFilePathFromUri(context, photoUri);
		}
		
		File f = new File(imagePath);
		
		File compressedFile = null;
		FileOutputStream fos = null;
		
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(f));
			
			// When the media store returns no bitmap, the code falls back to decoding the raw file
			// stream.
			if (bitmap == null) {
				try (FileInputStream in = new FileInputStream(f)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			}
			
			compressedFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg");
			
			try {
				fos = new FileOutputStream(compressedFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		} catch (IOException e) {
			e.printStackTrace();
			
			log.logError("compressing stream error", e);
			// Without a compressed copy there is nothing to upload: HttpCommand reports a failure.
			throw RetrofitError.unexpectedError(imagePath, e);
		} finally {
			// Flushing and closing here puts the JPEG bytes on disk before the upload reads
			// compressedFile.
			try {
				if (fos != null) {
					fos.flush();
					
					fos.close();
				}
			} catch (IOException e1) {
				log.logError("closing stream error", e1);
			}
		}
		
		String mimeType = UriPathHelper.getMimeType(context, compressedFile.getAbsolutePath());
		
		// Use jpeg if mime type was not found.
		if (mimeType == null) {
			mimeType = "image/jpeg";
		}
		
		TypedFile photo = new TypedFile(mimeType, compressedFile);
		
		// The logged existence and length refer to the source file f, not to the compressed copy
		// that is sent.
		log.trace("getResponse pathImage:" + imagePath + ",mimeType:" + mimeType + ",file exist:" + f.exists() + ",file length:" + f.length());
		Log.d(this.getClass().getSimpleName(), "getResponse pathImage:" + imagePath + ",mimeType:" + mimeType + ",file exist:" + f.exists() + ",file length:" + f.length());
		
		try {
			result = apiService.uploadProfilePhoto(deviceId, userId, photo);
		} finally {
			if (compressedFile != null) {
				compressedFile.delete();
			}
		}
		
		return result;
	}
}

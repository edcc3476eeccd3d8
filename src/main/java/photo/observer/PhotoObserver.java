/*
 * Watches a content URI for changes and, on each change, asks ImageHelper for the latest photo
 * taken after a start timestamp, passing the URI and the long value paired with it to the
 * listener. The handler given to the constructor sets the thread on which onChange runs.
 */
package photo.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import app.device.ImageHelper;
import app.logging.LogWrapper;

public class PhotoObserver extends ContentObserver {
    private final LogWrapper logger = LogWrapper.forClass(PhotoObserver.class);
    private final Context context;
    private PhotoListener listener;
    /**
     * Defaults to 0 until setStartTimestamp is called, which lets any earlier photo match.
     */
    private long startTimestamp;
    public interface PhotoListener {
        void onPhotoChanged(Pair<Uri, Long> photoData);
    }

    public PhotoObserver(Context ctx, Handler handler, PhotoListener listener) {
        super(handler);
        this.context = ctx;
        this.listener = listener;
    }

    public void setStartTimestamp(long ts) {
        this.startTimestamp = ts;
    }
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        logger.trace("photo change, selfChange:" + selfChange + ",startTimestamp:" + startTimestamp);
        // With no listener no lookup is made; a null lookup result is only logged and the listener
        // is not called.
        if (this.listener != null) {
            Pair<Uri, Long> photoData =
                    ImageHelper.getLastPhotoAfterTimestamp(
                            this.context, this.startTimestamp, this.logger);
            if (photoData != null) {
                this.listener.onPhotoChanged(photoData);
            } else {
                this.logger.trace("photo change, photo = null");
            }
        }
    }
}

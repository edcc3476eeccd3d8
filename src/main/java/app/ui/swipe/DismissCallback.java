/*
 * Receives the Banner that has been dismissed, so the implementer can respond.
 */
package app.ui.swipe;

import app.ui.Banner;

public interface DismissCallback {
    void onDismiss(Banner item);
}

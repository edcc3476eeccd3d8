/*
 * Receives swipe phase events for a Banner: start, move, end, cancel, reset and dismissal.
 */
package app.ui.swipe;

import app.ui.Banner;

public interface SwipeStateListener {

    void onSwipeStarted(Banner item);

    void onSwipeMoved(Banner item);

    void onSwipeEnded(Banner item);

    void onSwipeCancelled(Banner item);

    void onSwipeReset(Banner item);

    void onSwipeDismissed(Banner item);
}

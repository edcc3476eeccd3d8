/*
 * Implements swipe-to-dismiss for a touched view. ACTION_DOWN starts velocity tracking only if the
 * callbacks allow the token to be dismissed. ACTION_MOVE turns a mostly horizontal drag past the
 * touch slop into a swipe, translating and fading the touched view while also fading the view
 * given at construction. ACTION_UP dismisses on a drag past half the width or on a fast fling in
 * the drag direction, animating out and then calling onDismiss; otherwise both views animate back.
 * ACTION_CANCEL always animates back, and both end cases reset the gesture state.
 */
package app.ui.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeTouchListener implements View.OnTouchListener {

    private View view;
    private Object token;
    private Callbacks callbacks;

    /**
     * Starts at 1 so the width divisions cannot divide by zero before the view is measured;
     * onTouch reads the real width while it is below 2.
     */
    private int viewWidth = 1;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationDuration;
    private int touchSlop;


    private float downX;
    private float downY;
    private boolean swiping;

    private int swipeOffset;
    /**
     * The last horizontal drag distance. Each event is offset by it, and it resets to zero when a
     * gesture ends.
     */
    private float translationX;

    private VelocityTracker velocityTracker;


    /**
     * view is the second view, faded alongside the touched one, and token is handed back to every
     * callback.
     */
    public SwipeTouchListener(View view, Object token, Callbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The fling minimum is sixteen times the platform value, so only fast flings dismiss
        // without a long drag.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    /**
     * @param dismissView View to dismiss
     */
    private void dismissView(final View dismissView) {
        // onDismiss receives the view that was touched, not the view passed to the constructor.
        callbacks.onDismiss(dismissView, token);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Shifts the event's x position by the current drag, so its coordinates account for the
        // view having been translated.
        event.offsetLocation(translationX, 0);

        if (viewWidth < 2) {
            viewWidth = v.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                // When dismissal is not allowed, no tracker is created, so MOVE, UP and CANCEL for
                // this gesture fall through the null checks.
                if (!callbacks.canDismiss(token)) {
                    return false;
                }
                callbacks.onScrollEnabled(true);
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Returning false leaves the press to the view's own touch handling.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                callbacks.onScrollEnabled(false);

                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second, the same unit as the ViewConfiguration fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);

                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;

                // Distance rule: with a 400 px wide view, the drag must exceed 400 / 2 = 200 px,
                // in either direction.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Fling rule: the speed must lie between the limits and be more horizontal
                    // than vertical. A 50 px drag to the right followed by a leftward fling has
                    // differing signs and is not dismissed. The direction follows the velocity
                    // sign.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    // dismiss
                    v.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(null);

                    // The dismissal is reported only when the second view finishes fading, after
                    // the touched view has been sent a full width off screen.
                    view.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dismissView(v);
                        }
                    });
                } else {
                    // A tap that never became a swipe leaves both views as they are.
                    if (swiping) {
                        // cancel
                        v.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(null);

                        view.animate().alpha(1).setDuration(animationDuration);
                    }
                }


                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Clears the per-gesture state, so the next ACTION_DOWN starts fresh.
                translationX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Unlike ACTION_UP, cancellation restores both views even if no swipe had started.
                v.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);

                view.animate().alpha(1).setDuration(animationDuration);

                velocityTracker.recycle();
                velocityTracker = null;

                translationX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Swiping begins once the horizontal move exceeds the touch slop and the vertical
                // move is under half of it: with slop 16, dx 30 and dy 10 qualify because 10 < 15.
                // The flag then stays set until UP or CANCEL.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting the slop later keeps the view from jumping by the slop distance
                    // when the swipe starts: dx 30 with slop 16 translates by 14.
                    swipeOffset = deltaX > 0 ? touchSlop : -touchSlop;

                    if (v.getParent() != null) {
                        // Stops the parent, such as a scrolling list, from taking over the
                        // gesture.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    // Cancel the view's own touch handling
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // A copied event marked ACTION_CANCEL makes the view drop its own press
                    // handling. The copy is recycled because it was obtained from the pool.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    v.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    translationX = deltaX;
                    v.setTranslationX(deltaX - swipeOffset);
                    // The touched view is fully transparent at half the width: width 400 and dx
                    // 100 give 1 - 200/400 = 0.5.
                    v.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));

                    // The second view fades half as fast and never drops below 0.2: dx 100 gives
                    // 0.75.
                    view.setAlpha(Math.max(0.2f, Math.min(1f,
                            1f - Math.abs(deltaX) / viewWidth)));
                    // Consuming moves while swiping keeps them from reaching the view's own
                    // handling.
                    return true;
                }
                break;
            }
        }
        return false;
    }


    /**
     * canDismiss gates each gesture at ACTION_DOWN, and onDismiss follows the dismissal fade.
     * onScrollEnabled is called with true at ACTION_DOWN and with false at ACTION_UP.
     */
    public interface Callbacks {

        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);

        void onScrollEnabled(boolean enabled);
    }
}

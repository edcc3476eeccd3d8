package app.ui;

/**
 * A swipeable banner item, passed to the swipe callbacks.
 */
public class Banner {
}

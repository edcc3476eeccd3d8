/*
 * A single parameterless action whose effect the implementer decides.
 */
package app.ui.swipe;

public interface ActionCallback {
    void perform();
}

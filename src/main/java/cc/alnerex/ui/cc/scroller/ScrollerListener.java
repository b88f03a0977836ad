/*
 * Callback for a scroll's position updates and its completion.
 */
package cc.alnerex.ui.cc.scroller;

public interface ScrollerListener {
    void onFinished();

    void onPosition(int x, int y);
}

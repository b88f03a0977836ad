/*
 * Declares a single no-argument callback method with no result.
 */
package cc.alnerex.ui.home.widgets;

public interface Callback {
    void onAction();
}

package cc.alnerex.ui;

import android.view.View;

import cc.alnerex.ui.home.MeetupCacheItem;

/**
 * Callback interface notified of item selections and clicks.
 */
public interface OnItemActionListener {
    /**
     * Callback when an item is selected.
     */
    public void onItemSelected(MeetupCacheItem item);

    /**
     * Callback when a view of an item is clicked.
     */
    public void onItemClick(int type, View view, MeetupCacheItem item);

}

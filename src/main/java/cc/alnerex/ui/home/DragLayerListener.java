package cc.alnerex.ui.home;

/**
 * Callbacks from DragView. type is the drop target code 0 to 3, and objects is the view's data
 * array.
 */
public interface DragLayerListener {

    /**
     * start drag event
     */
    public void onDragStart();

    /**
     * end drag event
     */
    public void onDrop(boolean isCanceled, int type, Object... objects);
}

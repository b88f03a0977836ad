/*
 * ExpandableListView that can route touches to a GestureDetector whose listener,
 * ChatGestureLogger, logs each recognised gesture. The detector is built once in the constructor.
 * While gestures are off, touches reach the list's own handling unchanged.
 */
package cc.alnerex.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExpandableListView that can hand its touch events to a gesture detector
 * which logs the recognised gestures.
 */
public class BKExpandableListView extends ExpandableListView {
	private static final Logger log = LoggerFactory.getLogger(BKExpandableListView.class);

	private boolean gesturesEnabled;
	private GestureDetector gestureDetector;
	
	public BKExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures(context);
	}

	private void initGestures(Context context) {
		// Gestures start off, but the detector is still created so that turning them on needs no
		// other setup.
		gesturesEnabled = false;
		gestureDetector = new GestureDetector(context, new ChatGestureLogger());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When on, the detector's result replaces the list's own handling, so taps and scrolls no
		// longer reach the list.
		if (gesturesEnabled) {
			return gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	
}

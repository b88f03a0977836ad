/*
 * Gesture listener that writes each recognised gesture and its events to the debug log and handles
 * nothing else.
 */
package cc.alnerex.ui.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChatGestureLogger extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Logs are written under BKExpandableListView's logger name.
	 */
	private static final Logger log = LoggerFactory.getLogger(BKExpandableListView.class);
	
	@Override
	public boolean onDown(MotionEvent e) {
		log.debug("onDown " + e);
		// Returning true on down lets the detector go on to report the rest of the gesture.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		log.debug("onFling " + e1 + " " + e2);
		// Returning false reports the event as not consumed.
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		log.debug("onLongPress " + e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		log.debug("onScroll " + e1 + " " + e2);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		log.debug("onShowPress " + e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		log.debug("onSingleTapUp " + e);
		return false;
	}
}

/*
 * Hosts the call-rating screen and answers the rating fragment through its RatingListener
 * callbacks. onCreate loads the layout only when the ticket is valid and an app thread exists,
 * then watches layout changes to show or hide the fragment's bad-rating details around the
 * keyboard, and registers for event type 4. The fragment sets the fragment field from its own
 * onCreateView, and the callbacks here depend on that. onTriggered lazily shows a share overlay
 * whose ShareHelper then receives activity results and channel clicks until it is released.
 */
package cc.alnerex.ui.chat.internal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;

import cc.alnerex.R;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ChannelRewardViews;
import cc.alnerex.ui.ShareHelper;
import cc.alnerex.ui.cc.BKRelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRatingCall extends cc.alnerex.ui.BaseBackendActivity implements FragmentRatingCall.RatingListener {
	private static final Logger logger = LoggerFactory.getLogger(ActivityRatingCall.class);

	FragmentRatingCall fragment;

	/**
	 * Starts true to match a hidden keyboard; the layout callback acts only when this flag
	 * changes, so hideBadDetails or showBadDetails runs once per transition.
	 */
	private volatile boolean keyboardHidden = true;

	@Override
	protected int getEventTypeId() {
		return ActivityRatingCall.class.getSimpleName().hashCode();
	}

	private void checkTicketValid() {
		final View ratingView = findViewById(R.id.frag_rating_call);
		ratingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int screenHeight = ratingView.getRootView().getHeight();

				// The height missing below the rating view counts as the keyboard; a 1920 root and
				// a 1400 view give 520, which is above 300, so the keyboard counts as shown.
				int keypadHeight = screenHeight - ratingView.getHeight();

				if (keypadHeight > 300) {
					// keyboard shows
					if (!keyboardHidden) {
						return;
					}
					fragment.hideBadDetails();
					keyboardHidden = false;

				}
				else {
					// keyboard hides
					if (keyboardHidden) {
						return;
					}
					fragment.showBadDetails();
					keyboardHidden = true;
				}
			}
		});
	}

	@Override
	public void onSubmitRating(int stars, int reasons) {

	}

	@Override
	public void onCloseRating(int stars, int reasons) {
		finish();
	}

	@Override
	public void onRatingChanged(int stars, int reasons) {

		// Three or more stars need no reason text, so the keyboard is closed before the fragment
		// updates the details.
		if (stars >= 3) {
			closeIME(getWindow().getDecorView());
		}
		fragment.updateDetailsVisibility(stars);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy repeats this check, so teardown is skipped in the same state that skipped
		// setup.
		if (!isTicketValid() || (getAppThread() == null)) {
			logger.warn("onCreate " + (!isTicketValid()) + " " + getAppThread());
			return;
		}
		setContentView(R.layout.activity_rating_call);

		checkTicketValid();
		// event type 4 closes the rating page
		registerEventCallback2(4);


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isTicketValid() || (getAppThread() == null)) {
			logger.warn("onDestroy " + (!isTicketValid()) + " " + getAppThread());
			return;
		}
		if(channelPresenter != null){
			channelPresenter.release();
		}

		goHomeIfNeeded();
		unregisterEventCallback2(4);
	}

	@Override
	public boolean dispatchEvent(int id, int type, Object... values) {
		// A true result from the base class means the event is for another page; every path of
		// this method returns true.
		if (super.dispatchEvent(id, type, values)) {
			logger.warn("not for this page " + id + " " + getEventTypeId() + " " + type);
			return true;
		}
		if (type == 4) {
			closeIME(getWindow().getDecorView());
			finish();
		}
		return true;
	}

	public void onRatingCallClicked(View v) {
		// Submitting before finish lets the fragment still read the rating bar and comment from
		// this activity.
		fragment.submitRating();
		closeIME(v);
		finish();
	}


	ShareHelper channelPresenter = null;
	private View channelView = null;
	void onTriggered() {
		if(channelView == null) {
			// A ViewStub inflates only once, so the inflated view is kept for later triggers;
			// tapping it hides the overlay.
			channelView = ((ViewStub) findViewById(R.id.channel_container_stub)).inflate();
			channelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					channelView.setVisibility(View.GONE);
				}
			});
		}
		channelView.setVisibility(View.VISIBLE);
		BKRelativeLayout channelLayout = ((BKRelativeLayout)channelView.findViewById(R.id.channel_container));
		channelLayout.setBackgroundColor(getColorRes(R.color.new_theme_grey_e));

		ChannelRewardViews.updateChannelRewards(this);
		channelLayout.requestLayout();
		// init share sdks
		if(channelPresenter != null){
			channelPresenter.release();
		}
		channelPresenter = new ShareHelper(this);
		channelPresenter.initShareSdks();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
		super.onActivityResult(requestCode, resultCode, data);

		if(channelPresenter != null) {
			channelPresenter.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void onChannelClick(View channelView) {
		logger.info("onChannelClick " + channelView);
		if(channelPresenter != null) {
			channelPresenter.onChannelSelected(channelView.getId());
		}
	}

}

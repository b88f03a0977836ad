/*
 * Builds the call-rating panel from the host's intent extras and reports star and reason changes
 * to the host, which must be an ActivityRatingCall. Six reason buttons toggle bits in
 * selectedReasons. The star bar drives the submit button and the bad-call details, and
 * submitRating sends the stars, reasons and comment to the bound service. The panel also shows
 * call duration and traffic, an invite link whose action depends on call type and members, and a
 * checkbox that zips and uploads logs on a background thread.
 */
package cc.alnerex.ui.chat.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.account.UserInfo;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.connectivity.NetworkConnectivityManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.model2.User;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.HostedFragment;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentRatingCall extends HostedFragment {

	View rootView;
	@Override
	protected int getEventTypeId() {
		return FragmentRatingCall.class.getSimpleName().hashCode();
	}

	public interface RatingListener{
		void onRatingChanged(int stars, int reasons);
		void onSubmitRating(int stars, int reasons);
		void onCloseRating(int stars, int reasons);
	}
	private static final Logger logger = LoggerFactory.getLogger(FragmentRatingCall.class);

	private RatingListener listener;
	/**
	 * Bit set of chosen reasons, from 1 for option 1 up to 32 for option 6; the listener callbacks
	 * and submitRating read it.
	 */
	public int selectedReasons = 0;

	private View.OnClickListener reasonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the six option buttons get this listener, so reason always ends up as a single
			// bit.
			int reason = 0;

			switch (v.getId()){
			case R.id.rate_option_1:
				reason += 1;
				break;
			case R.id.rate_option_2:
				reason += 2;
				break;
			case R.id.rate_option_3:
				reason += 4;
				break;
			case R.id.rate_option_4:
				reason += 8;
				break;
			case R.id.rate_option_5:
				reason += 16;
				break;
			case R.id.rate_option_6:
				reason += 32;
				break;
			}

			// The bit is toggled: with options 1 and 3 chosen (5), a click on option 3 tests 5 & 4
			// = 4, clears it to 1 and restyles the button as unselected.
			boolean set = (selectedReasons & reason) > 0;
			Button button = (Button)v;
			if(set){
				selectedReasons = selectedReasons & (~reason);
				button.setTextColor(Color.BLACK);
				button.setBackgroundResource(R.drawable.new_theme_rating_bad_reason_bg_rest);
			}
			else{
				selectedReasons = selectedReasons | reason;
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.new_theme_rating_bad_reason_bg);
			}

			// Each toggle reports the current stars and the new reason set to the host at once.
			int stars = (int)((RatingBar)getActivity().findViewById(R.id.rating_bar)).getRating();
			listener.onSubmitRating(stars, selectedReasons);

		}

	};

	void updateDetailsVisibility(int stars) {
		boolean visible = false;
		// Only one or two stars show the details; zero and three or more hide them.
		if (stars > 0 && stars < 3) {
			visible = true;
		}
		rootView.findViewById(R.id.call_rating_bad_details).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void hideBadDetails() {
		View badDetails = findViewById2(rootView, R.id.call_rating_bad_details_multi_choice);
		badDetails.setVisibility(View.GONE);
		View moreFrnds = findViewById2(rootView, R.id.invite_more_friends);
		moreFrnds.setVisibility(View.GONE);
	}

	void showBadDetails() {
		View badDetails = findViewById2(rootView, R.id.call_rating_bad_details_multi_choice);
		badDetails.setVisibility(View.VISIBLE);
		View moreFrnds = findViewById2(rootView, R.id.invite_more_friends);
		moreFrnds.setVisibility(View.VISIBLE);
		// Once the keyboard closes, the outer container is set again from the current stars, so
		// three or more stars keep it hidden.
		int stars = (int) ((RatingBar) rootView.findViewById(R.id.rating_bar)).getRating();
		updateDetailsVisibility(stars);
	}

	void submitRating() {
		int stars = (int) ((RatingBar) getActivity().findViewById(R.id.rating_bar)).getRating();
		EditText editTxt = ((EditText) getActivity().findViewById(R.id.call_rating_extra_text));
		// The comment is trimmed, or null when the text field is not found.
		String comment = editTxt != null ? editTxt.getText().toString().trim() : null;
		rateCall(stars, selectedReasons, comment);
	}

	private void rateCall(int stars, int reasons, String commment) {
		// A rating is sent when either stars or reasons is positive.
		if ((stars <= 0) && (reasons <= 0)) {
			return;
		}
		logger.debug("rateThisCall " + stars + " " + reasons);
		AppProcContext pctx = AppProcContext.getInstance();
		if (pctx != null) {
			BoundServiceManager bs = pctx.getBKInterface();
			// The call goes out only with a process context and a bound service; otherwise, or
			// after a RemoteException, the rating is not sent.
			if (bs != null && bs.isBound()) {
				try {
					bs.getBkService().rateCall(stars, reasons, commment);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_rating_call, container, false);
		// The host becomes the listener and gets a back-reference to this fragment, which its
		// keyboard and rating callbacks use.
		ActivityRatingCall activity = (ActivityRatingCall) getHostActivity();
		listener = activity;
		activity.fragment = this;
		setupViews(getActivity().getBaseContext(), view, getHostActivity().getIntent().getExtras());
		// setupViews takes the view as a parameter, so rootView is set only afterwards; the show,
		// hide and visibility methods read it.
		rootView = view;
		return view;
	}

	private void setTrafficText(Context context, float byteTraffic, View trafficLayout) {
		int resId = R.string.value_with_unit_kb;
		// values above 512 are shown in MB
		if (byteTraffic > (1 << 9)) {
			resId = R.string.value_with_unit_mb;
			// Larger values are divided by 1024 and rounded to one decimal: 1536 gives 1.5, and
			// 2000 gives 1.953, times 10 is 19.53, rounded to 20, so 2.0.
			byteTraffic = Math.round(1.0f * byteTraffic / (1 << 10) * 10) / 10.0f;
		}

		TextView trafficText = (TextView) trafficLayout.findViewById(R.id.call_rating_status_item_text);
		trafficText.setText(context.getString(resId, String.valueOf(byteTraffic)));
	}

	private void setupViews(final Context context, final View rootView, Bundle extras) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final RatingBar bar = (RatingBar) rootView.findViewById(R.id.rating_bar);
		bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float stars, boolean fromUser) {
				// The host hears first, so it can close the keyboard and update the details; then
				// submit is enabled for one star or more and disabled at zero.
				listener.onRatingChanged((int)stars, selectedReasons);
				boolean enable = (int) stars > 0;
				View button = getActivity().findViewById(R.id.submit_call_rating_data);
				button.setClickable(enable);
				button.setBackgroundResource(enable ? R.drawable.new_theme_account_button_bg
						: R.drawable.rounded_bg_1_5dp_grey_d);
			}
		});


		View closeImageView = rootView.findViewById(R.id.rate_call_close);
		closeImageView.setOnTouchListener(new ColorTouchListener(closeImageView, getResources()
				.getColor(R.color.new_ui_color_pressed)));
		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int stars = (int) ((RatingBar) rootView.findViewById(R.id.rating_bar)).getRating();
				// The host finishes the activity on this callback.
				listener.onCloseRating(stars, selectedReasons);
			}
		});

		ContactIcon meetupIcon = (ContactIcon) findViewById2(rootView, R.id.meetup_avatar);
		@SuppressWarnings("unchecked")
		final ArrayList<User> members = (ArrayList<User>) extras.getSerializable("meetup_members");
		String meetupId = extras.getString("meetup_id");
		meetupIcon.setMeetup(MeetupDataHelper.getMeetupById(meetupId).getName(), members, false, 0, false, 0,
				0, null);

		LinearLayout callStatusLayout = (LinearLayout) rootView.findViewById(R.id.call_rating_status);
		// A divider goes between two inflated status items, so child 0 is duration, 1 the divider
		// and 2 traffic; the getChildAt calls below depend on this order.
		inflater.inflate(R.layout.call_rating_status_item, callStatusLayout);
		RelativeLayout dividerView = new RelativeLayout(context);
		int dividerWidth = context.getResources().getDimensionPixelOffset(R.dimen.call_traffic_divider_width);
		callStatusLayout.addView(dividerView, new LinearLayout.LayoutParams(dividerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		inflater.inflate(R.layout.call_rating_status_item, callStatusLayout);

		View durationLayout = callStatusLayout.getChildAt(0);
		TextView durationTitle = (TextView) durationLayout.findViewById(R.id.call_rating_status_item_title);
		durationTitle.setText(R.string.label_rating_call_duration);
		TextView durationText = (TextView) durationLayout.findViewById(R.id.call_rating_status_item_text);
		durationText.setText(TimeUtils.formatDuration(extras.getLong("call_duration")));

		View trafficLayout = callStatusLayout.getChildAt(2);
		TextView trafficTitle = (TextView) trafficLayout.findViewById(R.id.call_rating_status_item_title);
		trafficTitle.setText(R.string.label_rating_call_traffic);
		setTrafficText(context, extras.getInt("call_traffic"), trafficLayout);

		TextView moreFrnds = (TextView) rootView.findViewById(R.id.invite_more_friends);
		// This local shadows the listener field for the rest of the method; the rating and close
		// callbacks above still use the field.
		View.OnClickListener listener;
		// Call type 0, or a single member with a positive uid, opens the share overlay through
		// onTriggered; other calls get an SMS invite.
		if (extras.getInt("call_type") == 0 || (members.size() == 1 && members.get(0).getUid() > 0)) {
			moreFrnds.setText(getString(R.string.label_invite_more_friends_to_talk_to,
					getString(R.string.app_name)));
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityRatingCall) getHostActivity()).onTriggered();
				}
			};
		}
		else {
			moreFrnds.setText(getString(R.string.label_invite_via_sms));
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With more than one member the click does nothing.
					if (members.size() == 1) {
						User user = members.get(0);
						String msg = getString(R.string.inviteMsg, "http://app.example/dl");
						((ActivityRatingCall) getHostActivity()).sendInviteSms(user.getPhoneNumber(), msg);
					}
				}
			};
		}
		moreFrnds.setOnClickListener(listener);

		rootView.findViewById(R.id.rate_option_1).setOnClickListener(reasonClickListener);
		rootView.findViewById(R.id.rate_option_2).setOnClickListener(reasonClickListener);
		rootView.findViewById(R.id.rate_option_3).setOnClickListener(reasonClickListener);
		rootView.findViewById(R.id.rate_option_4).setOnClickListener(reasonClickListener);
		rootView.findViewById(R.id.rate_option_5).setOnClickListener(reasonClickListener);
		rootView.findViewById(R.id.rate_option_6).setOnClickListener(reasonClickListener);

		CheckBox diagnosticBox = (CheckBox) rootView.findViewById(R.id.do_upload_debug_logs_via_rating);
		diagnosticBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					return;
				}
				// logs are uploaded only once
				if (buttonView.getTag() != null) {
					return;
				}
				// Any non-null tag marks the box as used, so checking it again starts no second
				// upload; unchecking does not stop a running one.
				buttonView.setTag(20160113);
				new Thread(new Runnable() {
					public void run() {
						// Stays the trace code when the service parameter cannot be read, whatever
						// exception is thrown on the way.
						String traceCode = "BAD_CALL";
						try {
							traceCode = AppProcContext.getInstance().getBKInterface().getMessageService().getParameter();
						}
						catch (Exception ignored) {
						}
						String zipFileName = DiagnosticsUploader.zipLogs(traceCode);
						if (zipFileName == null) {
							return;
						}
						UserInfo userInfo = new UserInfo(AppProcContext.getApplication());
						int netType = NetworkConnectivityManager.getNetworkType(AppProcContext.getApplication());
						File file = new File(zipFileName);
						// The zip is uploaded with the user id, network type and 0, and then
						// deleted.
						DiagnosticsUploader.uploadLog(file, null, DiagnosticsUploader.buildFeedbackParams(userInfo.userId, netType, 0));
						file.delete();
					}
				}).start();
			}
		});
	}
}

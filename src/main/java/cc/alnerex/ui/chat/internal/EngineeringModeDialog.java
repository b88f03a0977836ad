/*
 * Shows a debug dialog with the current user's id and phone, the session, meetup and channel ids,
 * and the status of each session member. newInstance puts the follower and session into the
 * fragment arguments as Serializable values. onCreateDialog reads them back into fields, and
 * onStart, which runs after it, fills the inflated views and attaches a MembersStatusAdapter.
 */
package cc.alnerex.ui.chat.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.model2.Follower;

import com.app.meetup.api.model.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineeringModeDialog extends DialogFragment {

	private static final Logger logger = LoggerFactory.getLogger(EngineeringModeDialog.class);

	private Follower myself;
	private Session session;

	public static EngineeringModeDialog newInstance(Follower follower, Session session) {

		EngineeringModeDialog dialog = new EngineeringModeDialog();
		Bundle arguments = new Bundle();

		arguments.putSerializable("myself", follower);
		arguments.putSerializable("session", session);
		dialog.setArguments(arguments);

		return dialog;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Fragment arguments survive recreation of the fragment, so the values are read from them
		// here and not passed through a constructor.
		myself = (Follower) getArguments().get("myself");
		session = (Session) getArguments().get("session");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.engineering_mode_dialog, null))

			.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		return builder.create();
	}

	@Override
	public void onStart() {
		// The dialog's views can be found only once the dialog exists, so they are filled here; a
		// member with no known follower makes the adapter constructor throw.
		super.onStart();

		((TextView) getDialog().findViewById(R.id.current_id)).setText(String.valueOf(myself.getUid()));
		((TextView) getDialog().findViewById(R.id.current_phone)).setText(myself.getPhoneNumber());
		((TextView) getDialog().findViewById(R.id.session_id)).setText(session.getId());
		((TextView) getDialog().findViewById(R.id.meetup_id)).setText(session.getMeetupId());
		((TextView) getDialog().findViewById(R.id.channel_id)).setText(String.valueOf(session.getChannelId()));
		((ListView) getDialog().findViewById(R.id.members_status))
			.setAdapter(new MembersStatusAdapter(getActivity(), myself, session));

	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

}

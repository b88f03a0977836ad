/*
 * Shows an option dialog for a chat message with copy, delete and, for one status only, resend.
 * newInstance stores the listener, context and status straight into fields. onCreateDialog wraps
 * the inflated layout in an AlertDialog. onStart wires the option views, which can be found only
 * after the dialog has been created.
 */
package cc.alnerex.ui.chat.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.ui.ColorTouchListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageOptionDialog extends DialogFragment {

	private static final Logger logger = LoggerFactory.getLogger(MessageOptionDialog.class);

	public interface MessageOptionListener {

		public void onResend();

		public void onCopy();

		public void onDelete();

	}

	private MessageOptionListener listener;
	private Context context;
	private int messageStatus;

	public static MessageOptionDialog newInstance(Context context,
			MessageOptionListener listener, int messageStatus) {

		MessageOptionDialog fragment = new MessageOptionDialog();
		fragment.listener = listener;
		fragment.context = context;
		fragment.messageStatus = messageStatus;

		return fragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dialog = getActivity().getLayoutInflater().inflate(
				R.layout.message_option_dialog, null);

		builder.setView(dialog);

		return builder.create();

	}

	@Override
	public void onStart() {
		super.onStart();

		// Each option calls its listener method first and then cancels the dialog.
		final AlertDialog dialog = (AlertDialog) getDialog();

		View resendContainer = dialog.findViewById(R.id.option_resend_container);
		// resend is offered only for status -1
		if (messageStatus != -1) {
			// With any other status the resend row is hidden and gets no listeners.
			resendContainer.setVisibility(View.GONE);
		}
		else {
			resendContainer.setVisibility(View.VISIBLE);

			View resend = resendContainer.findViewById(R.id.option_resend);
			resend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onResend();
					dialog.cancel();

				}
			});

			// The pressed color comes from the stored context, so newInstance must get a non-null
			// context.
			resend.setOnTouchListener(new ColorTouchListener(resend, context
					.getResources().getColor(R.color.another_grey)));

		}

		View copy = dialog.findViewById(R.id.option_copy);
		copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCopy();

				dialog.cancel();

			}
		});
		copy.setOnTouchListener(new ColorTouchListener(copy, context
				.getResources().getColor(R.color.another_grey)));

		// Delete gets the same click and pressed-color handling as copy.
		View delete = dialog.findViewById(R.id.option_delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDelete();
				dialog.cancel();

			}
		});
		delete.setOnTouchListener(new ColorTouchListener(delete, context
				.getResources().getColor(R.color.another_grey)));



	}

}

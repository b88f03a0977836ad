package cc.alnerex.ui.chat.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import cc.alnerex.R;

/**
 * Offers to retry a call that could not be created or joined, or to give it up. Dismissing the
 * dialog counts as giving up.
 */
public class ActionFailedDialog extends DialogFragment {

	public interface Listener {
		void onRetry();

		void onCancel();
	}

	private Listener listener;

	/** The listener is kept as a plain field, as MessageOptionDialog keeps its own. */
	public static ActionFailedDialog newInstance(Listener listener) {
		ActionFailedDialog fragment = new ActionFailedDialog();
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null);
		((TextView) layout.findViewById(R.id.title)).setText(R.string.action_failed_title);
		((TextView) layout.findViewById(R.id.message)).setText(R.string.action_failed_message);
		TextView retry = (TextView) layout.findViewById(R.id.positive_button);
		retry.setText(R.string.label_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				if (listener != null) {
					listener.onRetry();
				}
			}
		});
		layout.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		return new AlertDialog.Builder(getActivity()).setView(layout).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}
}

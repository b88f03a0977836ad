/*
 * Shows a small dialog with two choices, take a photo or choose one, and hands the tap to a
 * PhotoOptionListener. The layout is inflated in onCreateDialog, while the click handlers are
 * wired in onStart, once the dialog's views exist.
 */
package cc.alnerex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cc.alnerex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * listener and context are set only by newInstance. A dialog restored through the no-arg
 * constructor has neither, so onStart closes it.
 */
public class PhotoOptionDialog extends DialogFragment {
	private final static Logger logger = LoggerFactory.getLogger(PhotoOptionDialog.class);

	private PhotoOptionListener listener;

	private Context context;

	public PhotoOptionDialog() {
	}

	/**
	 * Fields are assigned directly on the new fragment instead of through an arguments bundle, so
	 * they live only as long as this instance.
	 */
	public static PhotoOptionDialog newInstance(final Context context, final PhotoOptionListener listener) {
		PhotoOptionDialog dialog = new PhotoOptionDialog();
		dialog.listener = listener;
		dialog.context = context;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.set_photo_option_dialog, null));

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cast holds because onCreateDialog returns the result of AlertDialog.Builder.create.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (listener == null) {
			dismissAllowingStateLoss();
			return;
		}

		// These lookups run after super.onStart has shown the dialog, so findViewById can reach
		// the inflated views.
		View takePhotoView = dialog.findViewById(R.id.take_photo);
		takePhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTakePhoto();
				// Each choice calls the listener first, then cancels the dialog.
				dialog.cancel();
			}
		});
		takePhotoView.setOnTouchListener(new ColorTouchListener(takePhotoView, context.getResources().getColor(
				R.color.another_grey)));

		View choosePhotoView = dialog.findViewById(R.id.choose_photo);
		choosePhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onChoosePhoto();
				dialog.cancel();
			}
		});
		choosePhotoView.setOnTouchListener(new ColorTouchListener(choosePhotoView, context.getResources().getColor(
				R.color.another_grey)));
	}

	public interface PhotoOptionListener {
		public void onTakePhoto();

		public void onChoosePhoto();
	}
}

/*
 * Shows a bare loading dialog. newInstance creates it with no arguments, and onCreateView inflates
 * fragment_loading_dialog into the dialog window, which has no title and a transparent background.
 */
package cc.alnerex.ui.cc;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cc.alnerex.R;

public class LoadingDialogFragment extends DialogFragment {

	public static LoadingDialogFragment newInstance() {
		return new LoadingDialogFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A window feature must be requested before any content is added, so this call comes
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final View view = inflater.inflate(R.layout.fragment_loading_dialog, container);

		getDialog().getWindow()
				.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return view;
	}
	
}

/*
 * Shows an upgrade confirmation dialog built from a custom layout and reports the user's choice to
 * a listener. newInstance puts the build number, release notes and the force and downloaded flags
 * into the fragment arguments, and keeps the listener in a static field that every instance
 * shares. onCreateDialog only inflates the layout. onStart, which runs once the dialog exists,
 * fills in the texts and wires up the two buttons. Each path that reports a choice clears the
 * static listener after reporting it.
 */
package cc.alnerex.ui.home.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmUpgradeDialog extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger(ConfirmUpgradeDialog.class);

    public interface ConfirmUpgradeListener {
        void onConfirmUpgrade();
        void onCancelUpgrade();
    }

    /**
     * Static, so it holds the listener from the most recent newInstance call and is shared by all
     * instances; it is kept outside the saved arguments.
     */
    private static ConfirmUpgradeListener listener;

    /**
     * The listener given here receives both the confirm and the cancel outcome, despite the
     * parameter name. The other values go into the arguments, so they are available again whenever
     * the fragment reads them.
     */
    public static ConfirmUpgradeDialog newInstance(ConfirmUpgradeListener cancelListener, boolean hasDownloaded, boolean forceUpdate, int newVersion, String releaseNotes) {
        ConfirmUpgradeDialog frg = new ConfirmUpgradeDialog();

        listener = cancelListener;

        Bundle args = new Bundle();
        args.putBoolean("HAS_DOWNLOADED", hasDownloaded);
        args.putBoolean("FORCE_UPDATES_FLAG", forceUpdate);
        args.putInt("NEW_APK_VERSION", newVersion);
        args.putString("NEW_APK_RELEASE_NOTES", releaseNotes);

        frg.setArguments(args);

        return frg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled rather than closed by a button, for example on back
        // press. It reports the cancel and then drops the listener.
        listener.onCancelUpgrade();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Only the view is set here. The texts and click handlers are attached in onStart, where
        // getDialog().findViewById can reach the inflated views.
        builder.setView(inflater.inflate(R.layout.updates_confirm_dialog, null));
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads back the values stored by newInstance; these keys must match the ones used there.
        final Bundle args = getArguments();
        final boolean forceUpdate = args.getBoolean("FORCE_UPDATES_FLAG");
        final boolean hasDownloaded = args.getBoolean("HAS_DOWNLOADED");
        final int newVersion = args.getInt("NEW_APK_VERSION");
        final String releaseNotes = args.getString("NEW_APK_RELEASE_NOTES");

        TextView txtView = (TextView)getDialog().findViewById(R.id.version);
        txtView.setText("Build: " + Integer.toString(newVersion));

        txtView = (TextView)getDialog().findViewById(R.id.force_upgrade_tip);
        // The tip joins up to two messages. With force only it shows the description; with
        // downloaded only, the already-downloaded text; with both, the two texts separated by a
        // newline. With neither the text is empty, and the view is hidden.
        String msg = forceUpdate ? getString(R.string.msg_upgrade_description) : "";
        if (forceUpdate && hasDownloaded) {
            msg += "\n";
        }
        msg += (hasDownloaded ? getString(R.string.msg_upgrade_already_downloaded) : "");
        txtView.setText(msg);
        txtView.setVisibility(PhoneUtils.isBlank(msg) ? View.GONE : View.VISIBLE);

        txtView = (TextView)getDialog().findViewById(R.id.what_new_content);
        txtView.setText(releaseNotes);

        final View negativeButton = getDialog().findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the cancel, clears the listener and dismisses with state loss allowed,
                // so the dismissal also works after the activity has saved its state.
                listener.onCancelUpgrade();
                listener = null;
                dismissAllowingStateLoss();
            }
        });
        negativeButton.setOnTouchListener(new ColorTouchListener(
                negativeButton, getResources().getColor(R.color.grey_80)));

        final Button positiveButton = (Button)getDialog().findViewById(R.id.positive_button);
        positiveButton.setText(getString(R.string.label_do_upgrade));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms only while a listener is still set. If the listener was already
                // cleared, the tap just dismisses the dialog.
                if (listener != null) {
                    listener.onConfirmUpgrade();
                    listener = null;
                }
                dismissAllowingStateLoss();
            }
        });
        positiveButton.setOnTouchListener(new ColorTouchListener(
                positiveButton, getResources().getColor(R.color.theme_color_press)));
    }

}

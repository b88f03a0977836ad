/*
 * Builds a standard alert that asks the user to install an upgrade. Its message is the description
 * text plus any non-blank release notes. newInstance stores the url, force flag and notes in the
 * arguments and the listener in a static field, and each button or cancel path clears that field.
 * The install button reports a request with the url and the flag. The negative button silently
 * skips when the update is optional, and reports a dismissal with true when it is forced.
 * Cancelling reports a dismissal with false.
 */
package cc.alnerex.ui.home.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cc.alnerex.R;
import cc.alnerex.util.PhoneUtils;

public class UpgradeDialog extends DialogFragment {
    public interface UpgradeListener {
        void onUpgradeRequested(UpgradeDialog dialog, boolean forceUpdate, String apkUrl);
        void onUpgradeDismissed(UpgradeDialog dialog, boolean isInForeground);
    }

    private static UpgradeListener listener;

    public static UpgradeDialog newInstance(UpgradeListener upgradeListener, String apkUrl, boolean forceUpdate, String whatsNew) {
        // Set before the fragment exists and shared by all instances, so the listener from the
        // latest call is the one used.
        listener = upgradeListener;
        UpgradeDialog frg = new UpgradeDialog();
        Bundle args = new Bundle();
        args.putString("NEW_APK_URL", apkUrl);
        args.putBoolean("FORCE_UPDATES_FLAG", forceUpdate);
        // Blank notes are left out, so getString returns null for them later.
        if (!PhoneUtils.isBlank(whatsNew)) {
            args.putString("WHATS_NEW", whatsNew);
        }
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Guarded because an earlier path may already have cleared the listener. A cancel, for
        // example on back press, passes false for isInForeground.
        if (listener != null) {
            listener.onUpgradeDismissed(this, false);
        }
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String apkUrl = args.getString("NEW_APK_URL");
        final boolean forceUpdate = args.getBoolean("FORCE_UPDATES_FLAG");
        final String whatsNew = args.getString("WHATS_NEW");
        String msg = getString(R.string.msg_upgrade_description);
        // With notes, the message is the description, a blank line, then the notes; without notes
        // it is only the description.
        if (!PhoneUtils.isBlank(whatsNew)) {
            msg += "\n\n" + whatsNew;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_ready_to_install_title)
                .setMessage(msg)
                .setPositiveButton(R.string.label_do_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onUpgradeRequested(UpgradeDialog.this, forceUpdate, apkUrl);
                        listener = null;
                    }
                });

        if (!forceUpdate) {
            // just dismiss
            builder.setNegativeButton(R.string.label_skip_this_time, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Skipping reports nothing; it only drops the listener.
                    listener = null;
                }
            });
        } else {
            // tell the listener the forced update was declined
            builder.setNegativeButton(R.string.label_give_up_and_quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onUpgradeDismissed(UpgradeDialog.this, true);
                    listener = null;
                }
            });
        }

        AlertDialog materialDialog = builder.create();
        // Outside touches do not cancel the dialog, but back press still does, and that reaches
        // onCancel.
        materialDialog.setCanceledOnTouchOutside(false);
        materialDialog.show();

        return materialDialog;
    }

}

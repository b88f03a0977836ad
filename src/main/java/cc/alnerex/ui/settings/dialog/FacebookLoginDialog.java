package cc.alnerex.ui.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import cc.alnerex.R;

/**
 * Asks before a Facebook share: log in first, share (onLogout, which ShareHelper takes as the
 * share button), or cancel.
 */
public class FacebookLoginDialog extends DialogFragment {
    public interface Listener {
        void onLogin();

        void onCancel();

        void onLogout();
    }

    private Listener listener;

    public static FacebookLoginDialog newInstance(Listener listener) {
        FacebookLoginDialog dialog = new FacebookLoginDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.channel_facebook)
                .setNeutralButton(R.string.label_facebook_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onLogin();
                    }
                })
                .setPositiveButton(R.string.label_facebook_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onLogout();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onCancel();
                    }
                })
                .create();
    }
}

/*
 * Shows a non-cancelable download progress dialog. updateProgress moves its bar and its percentage
 * cursor, and its cancel button reports to a listener. newInstance stores the listener both in a
 * static field and in the instance; when the fragment is recreated without the instance copy,
 * onCreateDialog restores it from the static one. The button reports through the static field and
 * clears it. onDestroy clears the field only when it still belongs to this instance and the
 * activity is not being recreated for a configuration change, so a recreated dialog keeps
 * reporting to the same listener.
 */
package cc.alnerex.ui.home.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.util.DensityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProgressDialog extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadProgressDialog.class);

    public interface CancelListener {
        void onCancelDownload();
    }

    /**
     * Static field, so it holds the listener from the most recent newInstance call. It is cleared
     * once cancel has been reported or the dialog that set it is destroyed.
     */
    private static CancelListener listener;

    /**
     * Per-instance copy that lets onDestroy tell whether the static listener was set by this
     * dialog. It is lost when the fragment is recreated and refilled in onCreateDialog.
     */
    private CancelListener ownListener;

    public static DownloadProgressDialog newInstance(CancelListener cancelListener) {
        DownloadProgressDialog frg = new DownloadProgressDialog();
        listener = cancelListener;
        frg.ownListener = cancelListener;
        Bundle args = new Bundle();
        frg.setArguments(args);
        // Back press and outside touches do not close the dialog, so the cancel button is the
        // user's way out.
        frg.setCancelable(false);
        return frg;
    }

    /**
     * @param progress -1 for download failed
     */
    public void updateProgress(Context context, int progress) {
        // Calls made before the dialog exists, or after it is gone, are ignored.
        if (getDialog() == null) return;

        // A negative value marks failure: the tip shows the failure text in the error color, and
        // the bar stays as it was.
        if (progress < 0) {
            final TextView tvTip = (TextView)getDialog().findViewById(R.id.download_tip);
            tvTip.setText(context.getString(R.string.msg_download_failed));
            tvTip.setTextColor(context.getResources().getColor(R.color.border_error));

        } else {

            // RelativeLayout.LayoutParams
            final int leftMargin = DensityUtil.dpToPx(context, 240 * progress / 100);
            // The cursor margin computed above maps 0..100 onto 0..240 dp; for example, 50 gives
            // 120 dp. Integer division truncates, so 33 gives 7920 / 100 = 79 dp.
            final TextView tvCursor = (TextView)getDialog().findViewById(R.id.cursor);
            RelativeLayout.LayoutParams cursor = (RelativeLayout.LayoutParams)tvCursor.getLayoutParams();
            cursor.setMargins(leftMargin, 0, 0, 0);
            tvCursor.setLayoutParams(cursor);
            tvCursor.setText(progress + "%");

            // LinearLayout.LayoutParams
            final View green = getDialog().findViewById(R.id.green);
            LinearLayout.LayoutParams greenLp = (LinearLayout.LayoutParams)green.getLayoutParams();
            // The green and grey views split the row by weight, progress against 100 minus
            // progress; for example, 30 gives 30:70. Progress is expected to be in 0..100.
            greenLp.weight = progress;
            green.setLayoutParams(greenLp);
            final View grey = getDialog().findViewById(R.id.grey);
            LinearLayout.LayoutParams greyLp = (LinearLayout.LayoutParams)grey.getLayoutParams();
            greyLp.weight = 100 - progress;
            grey.setLayoutParams(greyLp);

            LOG.debug("updateProgress 1 " + progress + " " + leftMargin);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the instance field is null, so it takes whatever the static field holds
        // at that moment.
        if (ownListener == null) ownListener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.downloading_dialog, null));
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        SystemConfig sc = new SystemConfig(getActivity());
        TextView txtView = (TextView)getDialog().findViewById(R.id.version);
        // Shows SystemConfig.retryCount after the "Build:" label.
        txtView.setText("Build: " + sc.retryCount);

        final View negativeButton = getDialog().findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the cancel through the static field, clears it, and dismisses even if
                // the activity state has already been saved.
                listener.onCancelDownload();
                listener = null;
                dismissAllowingStateLoss();
            }
        });
        negativeButton.setOnTouchListener(new ColorTouchListener(
                negativeButton, getResources().getColor(R.color.grey_80)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the listener is kept for the recreated dialog. Otherwise
        // it is cleared only if no newer newInstance call has replaced it.
        if (listener == ownListener && !getActivity().isChangingConfigurations()) {
            listener = null;
        }
    }

}

/*
 * Shows a confirmation dialog from the confirm_dialog layout. The title, message, button labels
 * and an extras bundle travel in the fragment arguments, and onStart reads them back to fill the
 * views. The newInstance overloads all end in buildArguments, and showConfirm then sets the two
 * display flags and shows the fragment. The positive button calls handleAction on the host
 * BaseActivity; the negative button calls handleSettingsAction with false and cancelling calls it
 * with true, each passing the fragment tag and extras. The host activity is cast to BaseActivity
 * without a check.
 */
package cc.alnerex.ui.cc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.ColorTouchListener;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmDialogFragment extends DialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(ConfirmDialogFragment.class);

    /**
     * Both flags live only in fields, not in the arguments, so a fresh instance made by the
     * framework starts with both set to false.
     */
    private boolean hideNegative;
    private boolean cancelableOutside;

    /**
     * Passes 0 as the cancel label, so buildArguments stores no "negative" key and the negative
     * button keeps the text from its layout.
     */
    public static ConfirmDialogFragment newInstance(final Serializable title, final String message, final int resIdOk,
            final Bundle extras) {
        return newInstance(title, message, 0, resIdOk, extras);
    }

    /**
     * Both labels are 0 here, so both buttons keep their layout text.
     */
    public static ConfirmDialogFragment newInstance(final Serializable title, final String message,
            final Bundle extras) {
        return newInstance(title, message, 0, extras);
    }

    public static ConfirmDialogFragment newInstance(final Serializable title, final String message,
            final int resIdCancel, final int resIdOk,
            final Bundle extras) {
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle arguments = fragment.buildArguments(title, message, resIdCancel, resIdOk, extras);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Use this instead of show() for the flags to take effect. A plain show() leaves both false:
     * the negative button is shown and touching outside does not cancel.
     */
    public void showConfirm(final FragmentManager manager, final String tag, final boolean hideNegative,
            final boolean cancelableOutside) {
        this.hideNegative = hideNegative;
        this.cancelableOutside = cancelableOutside;
        super.show(manager, tag);
    }

    /**
     * The title is Serializable because onStart accepts either a String or an Integer string
     * resource id. Zero label ids are left out, so onStart's getInt default of 0 means "keep the
     * layout label".
     */
    public Bundle buildArguments(final Serializable title, final String message, final int resIdCancel,
            final int resIdOk,
            final Bundle extras) {
        final Bundle args = new Bundle();
        args.putSerializable("title", title);
        args.putString("message", message);
        if (resIdCancel != 0) {
            args.putInt("negative", resIdCancel);
        }
        if (resIdOk != 0) {
            args.putInt("positive", resIdOk);
        }
        args.putBundle("extra", extras);
        return args;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        final Bundle extras = getArguments().getBundle("extra");
        final String tag = getTag();
        ((BaseActivity) getActivity()).handleSettingsAction(tag, true, extras);
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.confirm_dialog, null);
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final Bundle extras = getArguments().getBundle("extra");
        final String tag = getTag();

        final AlertDialog dialog = (AlertDialog) getDialog();

        // Title
        final Object title = getArguments().getSerializable("title");
        final int resIdPositive = getArguments().getInt("positive", 0);
        final int resIdNegative = getArguments().getInt("negative", 0);
        final String message = getArguments().getString("message");

        final TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        if (title != null) {
            tvTitle.setVisibility(View.VISIBLE);
            // Any title that is not a String is cast to Integer and used as a string resource id.
            // A Serializable of any other type would throw ClassCastException here.
            if (title instanceof String) {
                tvTitle.setText((String) title);
            } else {
                tvTitle.setText(((Integer) title).intValue());
            }
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // Message
        final TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
        tvMessage.setText(message);

        // Button
        final Button positiveBtn = (Button) dialog.findViewById(R.id.positive_button);
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((BaseActivity) getActivity()).handleAction(tag, extras);
                ConfirmDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        // A label id of 0 means none was given, so the layout text stays.
        if (resIdPositive != 0) {
            positiveBtn.setText(resIdPositive);
        }
        positiveBtn.setOnTouchListener(new ColorTouchListener(positiveBtn, getResources().getColor(
                R.color.new_ui_color_pressed)));

        final Button negativeBtn = (Button) dialog.findViewById(R.id.negative_button);
        // A hidden negative button is set to GONE and gets no listeners at all.
        if (!hideNegative) {
            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    ((BaseActivity) getActivity()).handleSettingsAction(tag, false, extras);
                    ConfirmDialogFragment.this.dismissAllowingStateLoss();
                }
            });
            if (resIdNegative != 0) {
                negativeBtn.setText(resIdNegative);
            }
            negativeBtn.setOnTouchListener(new ColorTouchListener(negativeBtn, this.getResources().getColor(
                    R.color.new_ui_color_pressed)));
            negativeBtn.setVisibility(View.VISIBLE);
        } else {
            negativeBtn.setVisibility(View.GONE);
        }

        // Cancelling by an outside touch is allowed only when showConfirm was called with
        // cancelableOutside true.
        dialog.setCanceledOnTouchOutside(cancelableOutside);
    }

}

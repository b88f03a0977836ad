/*
 * Shows a dialog with a single edit line for changing a string. newInstance puts the title,
 * initial text, hint and an optional OK label id into the arguments. onAttach requires the
 * activity to implement OnSingleLineEditListener, and onStart wires the views of
 * edit_single_line_text. The OK button starts disabled and is enabled only while the trimmed text
 * is non-empty and differs from the initial string. Confirming passes the tag, the initial string
 * and the trimmed result to the listener; the cancel button and dialog cancellation both report
 * onEditCancel. The soft keyboard opens in onStart and is closed through the SoftInputFragment
 * helpers before each callback.
 */
package cc.alnerex.ui.cc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLineEditDialogFragment extends SoftInputFragment {
    private static final Logger logger = LoggerFactory.getLogger(SingleLineEditDialogFragment.class);

    public interface OnSingleLineEditListener {
        void onEditCancel(String tag);

        void onEditConfirm(final String tag, final String initString, final String finalString);
    }

    /**
     * Set in onAttach from the host activity and used by every callback in this class.
     */
    OnSingleLineEditListener listener;

    /**
     * onStart can run more than once for the same instance. This flag makes the initial text,
     * cursor placement and text watcher apply only on the first start, so later starts neither
     * overwrite the user's edits nor add a second watcher.
     */
    private boolean editTextInitialized;

    public static SingleLineEditDialogFragment newInstance(final String title, final String initString, final String hint) {
        return newInstance(title, initString, hint, 0);
    }

    /**
     * An okStringResId of 0 leaves the positive button with its layout text.
     */
    public static SingleLineEditDialogFragment newInstance(final String title, final String initString, final String hint,
                                                           final int okStringResId) {
        final SingleLineEditDialogFragment fragment = new SingleLineEditDialogFragment();
        final Bundle args = new Bundle();
        args.putString("tX_title", title);
        args.putString("tX_init", initString);
        args.putString("PY_hint", hint);
        args.putInt("t_okcay", okStringResId);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    @Override
    public void onAttach(final Activity activity) {
        // The rethrown ClassCastException names the activity and the required interface, so a host
        // that doesn't implement the interface fails at attach time instead of at the first
        // callback.
        super.onAttach(activity);
        try {
            listener = (OnSingleLineEditListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnSingleLineEditListener.class.getSimpleName());
        }
    }
    

    @Override
    public void onCancel(final DialogInterface dialog) {
        final EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.editable_line);
        closeIme(editText);
        final String tag = getTag();
        listener.onEditCancel(tag);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.edit_single_line_text, null);

        builder.setView(layout);

        // The unchanged initial text would fail the watcher's test anyway, so starting the OK
        // button disabled matches the watcher's rule until the user types.
        final AlertDialog dialog =  builder.create();

        // disable the ok button when the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final AlertDialog dialog = (AlertDialog) dialogInterface;

                final Button okButton = (Button) dialog.findViewById(R.id.positive_button);
                okButton.setEnabled(false);
                okButton.setTextColor(getResources().getColor(R.color.new_ui_button_disabled));

                logger.debug("update single line dialog is showing.");
            }
        });


        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();

        // edit text
        final EditText editText = (EditText) dialog.findViewById(R.id.editable_line);

        final String initString = getArguments().getString("tX_init");
        final String hintString = getArguments().getString("PY_hint");
        final boolean firstStart = !editTextInitialized;
        editTextInitialized = true;
        if (firstStart) {
            editText.setText(initString);
        }

        // A non-blank initial text gets the cursor at its end, so typing appends to it.
        if (firstStart && !PhoneUtils.isBlank(initString)) {
            editText.setSelection(editText.length());
        }

        editText.setHint(hintString);
        if (firstStart) {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    final Button okButton = (Button) dialog.findViewById(R.id.positive_button);
                    final String string = editText.getText().toString();
                    // Example with initial "Home": "Home" and "   " keep OK disabled; "Home2"
                    // enables it. An empty initial string disables OK only for blank text.
                    if (string.trim().length() <= 0 || PhoneUtils.equalsNullSafe(initString, string)) {
                        okButton.setEnabled(false);
                        okButton.setTextColor(getResources().getColor(R.color.new_ui_button_disabled));
                        return;
                    }

                    if (okButton == null)
                        return;
                    okButton.setEnabled(true);
                    okButton.setTextColor(getResources().getColor(R.color.new_theme_blue_b));
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                }

            });
        }

        // title
        final String title = getArguments().getString("tX_title");
        final TextView oldNameView = (TextView) dialog.findViewById(R.id.dialog_title);
        oldNameView.setText(title);

        // negative button (cancel)
        final Button negativeButton = (Button) dialog.findViewById(R.id.negative_button);
        negativeButton.setOnTouchListener(new ColorTouchListener(negativeButton, getResources().getColor(
                R.color.new_ui_color_pressed)));
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                closeIme(editText);
                listener.onEditCancel(getTag());
                dismissAllowingStateLoss();
            }
        });

        // positive button (ok)
        final int okStringResId = getArguments().getInt("t_okcay");
        final Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);
        positiveButton.setOnTouchListener(new ColorTouchListener(positiveButton, getResources().getColor(
                R.color.new_ui_color_pressed)));
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                closeIme(editText);
                final String string = editText.getText().toString();
                // The result is trimmed, so "  Work " is reported as "Work"; blank text becomes
                // "".
                final String finalString = PhoneUtils.isBlank(string) ? "" : string.trim();
                listener.onEditConfirm(getTag(), initString, finalString);
                dismissAllowingStateLoss();
            }
        });

        if (okStringResId != 0) {
            positiveButton.setText(okStringResId);
        }

        // show keyboard
        openIme(editText);
    }

}

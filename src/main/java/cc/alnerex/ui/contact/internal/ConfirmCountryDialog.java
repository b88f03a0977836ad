/*
 * Shows a confirmation dialog with an optional title, a message and up to two buttons, and lets
 * the caller re-parse the phone number it confirms. newInstance packs every display value and a
 * caller bundle into the fragment arguments, and onStart reads them back into the custom layout
 * each time the dialog starts. updateNumber needs the dialog to be showing: it normalizes the
 * number with libphonenumber, writes the results into the extra bundle and the stored message, and
 * refreshes the visible text. The positive button flags whether the stored number is an emergency
 * number for its region and hands the bundle to the activity's handleAction, while the negative
 * button calls handleSettingsAction.
 */
package cc.alnerex.ui.contact.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.model2.User;
import cc.alnerex.emergency.EmergencyNumbers;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.ColorTouchListener;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmCountryDialog extends DialogFragment {

    private final static Logger log = LoggerFactory.getLogger(ConfirmCountryDialog.class);

    /**
     * Set only by showDialog and not saved in the arguments, so a dialog shown through plain
     * show() or recreated by the system keeps false here and shows the negative button.
     */
    private boolean hideNegative;
    private boolean cancelOnTouchOutside;

    /**
     * Create a confirm dialog
     */
    public static ConfirmCountryDialog newInstance(Serializable title, String message, int negativeButtonId, int positiveButtonId, Bundle bundle) {

        ConfirmCountryDialog dlg = new ConfirmCountryDialog();
        dlg.setArguments(dlg.createArguments(title, message, negativeButtonId, positiveButtonId, bundle));
        log.debug("confirmCountryDialog " + message + " " + bundle);

        return dlg;
    }

    /**
     * Show dialog
     *
     * @param manager               fragment manager
     * @param tag                   dialog tag
     * @param hideNegativeButton    is hiding negative button?
     * @param cancelOnTouchOutside  allow cancel on touching outside of the dialog?
     */
    public void showDialog(FragmentManager manager, String tag, boolean hideNegativeButton, boolean cancelOnTouchOutside) {

        // Both fields must be set before super.show, because onStart reads them and runs only
        // after the transaction that show commits.
        this.hideNegative          = hideNegativeButton;
        this.cancelOnTouchOutside  = cancelOnTouchOutside;

        super.show(manager, tag);
    }

    /**
     * update dialog number.
     */
    public void updateNumber(String prefix, String defaultRegion){

        // Precondition: the extra bundle holds strings under "_itz" and "_phe" and a User under
        // "_Usr", and the dialog is showing, since getDialog() is dereferenced below.
        Bundle bundle = getArguments().getBundle("extra");
        // The text to parse starts with "+", so parse reads the country code from it.
        // defaultRegion fills the region argument.
        String fullNumber = "+" + prefix + bundle.getString("_itz") + bundle.getString("_phe");
        log.debug("update values " + prefix + ", " + bundle.getString("_itz") + ", " + bundle.getString("_phe") + ", " + fullNumber + "\uff0c " + bundle);

        final Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // On a parse failure the dialog and its bundle keep the number they had.
            phoneUtil.parse(fullNumber, defaultRegion, phoneNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return;
        }
        // The national number comes back as a long, so any leading zeros are dropped here and
        // rebuilt below from the leading-zero fields.
        String phone_number = Long.toString(phoneNumber.getNationalNumber());
        int country_code = phoneNumber.getCountryCode();
        String regionCode = phoneUtil.getRegionCodeForCountryCode(country_code);

        // Example: if fullNumber is +390612345678, parse gives country code 39, national number
        // 612345678, an Italian leading zero and one leading zero, so zeros is "0" and
        // phoneNumberStr becomes +390612345678 again, while "_phe" holds 612345678.
        String zeros = "";
        if(phoneNumber.isItalianLeadingZero()) {
            int length = phoneNumber.getNumberOfLeadingZeros();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(0);
            }
            zeros = sb.toString();
        }
        // The country code and national number are stored apart, and "_pdc" gets the main region
        // for the code, such as IT for 39. The positive button later looks up emergency numbers
        // with "_pdc" and "_phe".
        bundle.putString("_p^d", "+" + country_code);
        bundle.putString("_pdc", regionCode);
        bundle.putString("_phe", phone_number);

        User user = (User)bundle.getSerializable("_Usr");
        String phoneNumberStr = "+"+ country_code+zeros+phone_number;
        user.setPhoneNumber(phoneNumberStr);
        bundle.putSerializable("_Usr", user);

        int resId = phoneUtil.isValidNumber(phoneNumber) ? R.string.confirm_country_valid_tip : R.string.confirm_country_invalid_tip;
        String message = getString(resId, phoneNumberStr);

        TextView tv = (TextView)getDialog().findViewById(R.id.message);
        tv.setText(message);

        // The new text is stored back into the arguments because onStart resets the message view
        // from "message" each time it runs.
        getArguments().putString("message", message);
        getArguments().putBundle("extra", bundle);
    }
    /**
     * Zero button ids are left out, so onStart's getInt default of 0 keeps the layout's own button
     * text.
     */
    public Bundle createArguments(Serializable title, String message, int negativeButtonId, int positiveButtonId, Bundle bundle) {

        Bundle args = new Bundle();
        args.putSerializable("title", title);
        args.putString("message", message);

        if (negativeButtonId != 0)
            args.putInt("negative", negativeButtonId);

        if (positiveButtonId != 0)
            args.putInt("positive", positiveButtonId);

        args.putBundle("extra", bundle);

        return args;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling dismisses without the saved-state check, so it also works after the activity
        // has saved its state; neither button handler runs.
        this.dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Build with our custom view
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog_vertical, null));
        return builder.create();
    }

    @Override
    public void onStart() {

        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        // Retrieve dialog arguments
        Serializable title = getArguments().getSerializable("title");
        int positiveRes = getArguments().getInt("positive", 0);
        int negativeRes = getArguments().getInt("negative", 0);
        String message = getArguments().getString("message");

        // Title
        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        // title must be a String or an Integer string resource id; any other Serializable fails
        // the Integer cast.
        if (title != null) {
            tvTitle.setVisibility(View.VISIBLE);

            if (title instanceof String) {
                tvTitle.setText((String)title);
            }
            else {
                tvTitle.setText(((Integer)title).intValue());
            }
        }
        else {
            tvTitle.setVisibility(View.GONE);
        }

        // Message
        TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
        tvMessage.setText(message);

        // Positive button
        Button okButton = (Button) dialog.findViewById(R.id.positive_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = getArguments().getBundle("extra");
                String tag    = getTag();

                // "_pdc" and "_phe" are written by updateNumber. If no emergency set is known for
                // the region, the flag is false, and it goes into the same bundle that
                // handleAction receives.
                String phone_number_location = bundle.getString("_pdc");
                String emergency_number = bundle.getString("_phe");
                HashSet<String> emergencyNumbers = EmergencyNumbers.countryEmergencyNumbers.get(phone_number_location);
                boolean is_public_service_number = null != emergencyNumbers
                                                && emergencyNumbers.contains(emergency_number);

                bundle.putBoolean("is_public_service_number", is_public_service_number);
                // The dialog is dismissed before the bundle is passed to the activity's
                // handleAction with this fragment's tag.
                dismissAllowingStateLoss();
                ((BaseActivity) getActivity()).handleAction(tag, bundle);
            }
        });
        if (positiveRes != 0)
            okButton.setText(positiveRes);
        okButton.setOnTouchListener(new ColorTouchListener(okButton, getResources().getColor(R.color.new_ui_color_pressed)));

        // Negative button
        Button cancelButton = (Button) dialog.findViewById(R.id.negative_button);
        if (!this.hideNegative) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Unlike the positive button, this handler leaves the dialog open and passes
                    // false to handleSettingsAction.
                    Bundle bundle = getArguments().getBundle("extra");
                    String tag    = getTag();
                        ((BaseActivity) getActivity()).handleSettingsAction(tag, false, bundle);

                }
            });
            if (negativeRes != 0)
                cancelButton.setText(negativeRes);
            cancelButton.setOnTouchListener(new ColorTouchListener(cancelButton, getResources().getColor(R.color.new_ui_color_pressed)));
            cancelButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelButton.setVisibility(View.GONE);
        }

        // Cancel on touch outside
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

}

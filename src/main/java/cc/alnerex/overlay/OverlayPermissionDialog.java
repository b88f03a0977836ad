/*
 * Shows a dialog asking the user to grant permission to draw over other apps. Its button opens the
 * matching settings screen and then closes the dialog. On Xiaomi and Vivo devices the title and
 * text are swapped for ROM-specific strings, and the button targets the MIUI permission editor or
 * the app-details page instead of the standard overlay-permission screen. showDialog is the entry
 * point, and show commits with state loss allowed.
 */
package cc.alnerex.overlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.util.DeviceUtils;

public class OverlayPermissionDialog extends DialogFragment {

    public static void showDialog(FragmentActivity activity) {
        new OverlayPermissionDialog().show(activity.getSupportFragmentManager(),
                "OverlayPermissionDialog");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where a normal commit would throw. The cost is that the dialog may not be
        // restored.
        manager.beginTransaction()
                .add(this, tag)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_overlay_permission, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);
        // Devices other than Xiaomi and Vivo keep the title and text defined in the layout.
        if (DeviceUtils.isXiaomi() || DeviceUtils.isVivo()) {
            title.setText(R.string.overlay_permission_title_rom);
            content.setText(R.string.overlay_permission_explanation_rom);
        }
        view.findViewById(R.id.btn_open)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // NEW_TASK lets the settings screen start as its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (DeviceUtils.isXiaomi()) {
                            // The MIUI editor uses the extra_pkgname extra to pick which app's
                            // permissions to show.
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("extra_pkgname", getActivity().getPackageName());
                        } else if (DeviceUtils.isVivo()) {
                            // Vivo gets the generic app-details page for this package rather than
                            // the overlay screen.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:"
                                    + getActivity().getPackageName()));
                        } else {
                            // The package URI makes the standard overlay-permission screen open
                            // preselected on this app.
                            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:"
                                    + getActivity().getPackageName()));
                        }
                        startActivityForResult(intent, 0);
                        // The dialog closes right after launching settings. The state-loss variant
                        // avoids an exception if the activity has already saved its state.
                        dismissAllowingStateLoss();
                    }
                });
        // Back presses and outside touches do nothing, so the open button is the only way to close
        // the dialog.
        setCancelable(false);
        return view;
    }
}

/*
 * Builds a settings screen that explains which vendor-specific background permissions the app
 * wants and sends the user to the matching system screen to grant them. onCreate inflates the
 * layout and calls onTriggered, which fills in up to two permission rows through
 * updateAppThreadState and wires the mic, contacts and camera rows to checkTicketValid.
 * updateAppThreadState and refreshPermissionStatus test the DeviceUtils checks in the same order,
 * so one device always lands in the same branch in both. Every outside screen is opened with
 * REQUEST_CODE, and an event of type 268435456 with message code 115 rebuilds the rows through
 * updateAppThreadState.
 */
package cc.alnerex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.core.Message2;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.util.DeviceUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity holds no fields of its own; each refresh reads its state again from DeviceUtils and
 * a new SystemConfig.
 */
public class ActivityPermissions extends BaseBackendActivity {
    private static final Logger LOG6 = LoggerFactory.getLogger(ActivityPermissions.class);

    public void onClickBack(View back) {
        onBackPressed();
    }

    /**
     * The id is the hash of the simple class name, so it is the same number for every instance of
     * this activity and in every run.
     */
    @Override
    protected int getEventTypeId() {
        return ActivityPermissions.class.getSimpleName().hashCode();
    }

    /**
     * setContentView must come before onTriggered, because every findViewById in the row setup
     * needs the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        onTriggered();
    }

    /**
     * Handles taps on the mic, contacts and camera rows. When isXiaomi is true it first tries the
     * vendor permission editor with this package as an extra. startActivityForResult throws
     * ActivityNotFoundException when nothing resolves, and the catch then falls back to the
     * standard app-details screen. Any other device goes straight to the general settings screen.
     */
    private void checkTicketValid() {
        Intent intent;
        if (DeviceUtils.isXiaomi()) {
            try {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                // The early return stops the shared call at the end from launching a second screen
                // after the editor has opened.
                startActivityForResult(intent, REQUEST_CODE);
                return;
            } catch (ActivityNotFoundException e) {
                /* Otherwise continue */
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" scheme with this package name tells the details screen which app
                // to show.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
        } else {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Sets the icon, title, detail text and click target of each row for the first matching device
     * check. Branches that explain only one permission hide the second row with GONE, so it takes
     * no space. When no check matches, both rows keep whatever the layout gives them. The status
     * widgets are filled in afterwards by refreshPermissionStatus.
     */
    private void updateAppThreadState() {
        // The checks run from top to bottom, so a device that passes more than one check gets only
        // the first branch. refreshPermissionStatus keeps this same order.
        if (DeviceUtils.isXiaomi()) {
            // page 1
            View p1 = findViewById(R.id.permission_1);
            p1.setVisibility(View.VISIBLE);

            ImageView p1i = p1.findViewById(R.id.permission_1_icon);
            p1i.setImageResource(R.drawable.image_start);

            TextView title = p1.findViewById(R.id.permission_1_title);
            title.setText(getString(R.string.label_privilege_miui_autostart));

            // The second text segment is a format string, and its argument is a path string that
            // depends on isMiPad. The two segments are joined with a blank line.
            String detailText = getString(R.string.privilege_why_need_miui_autostart_segment_1)
                    + "\n\n"
                    + getString(R.string.privilege_why_need_miui_autostart_segment_2,
                    getString(DeviceUtils.isMiPad() ? R.string.miui_autostart_path_pad : R.string.miui_autostart_path));

            TextView detail = p1.findViewById(R.id.permission_1_detail);
            detail.setText(detailText);

            ViewGroup s1 = p1.findViewById(R.id.permission_1_status);
            s1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAutoStartSettings();
                }
            });
            // page 1 end

            // page 2
            View p2 = findViewById(R.id.permission_2);
            p2.setVisibility(View.GONE);
            // page2 end
        } else if (DeviceUtils.hasSmartBar()) {
            // page 1
            View p1 = findViewById(R.id.permission_1);
            p1.setVisibility(View.VISIBLE);

            ImageView p1i = p1.findViewById(R.id.permission_1_icon);
            p1i.setImageResource(R.drawable.image_start);

            TextView title = p1.findViewById(R.id.permission_1_title);
            title.setText(getString(R.string.label_privilege_flyme_auto_launch));

            String detailText = getString(R.string.privilege_why_need_flyme_auto_launch);
            TextView detail = p1.findViewById(R.id.permission_1_detail);
            detail.setText(detailText);

            ViewGroup s1 = p1.findViewById(R.id.permission_1_status);
            s1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppDetails();
                }
            });
            // page 1 end

            // page 2
            View p2 = findViewById(R.id.permission_2);
            p2.setVisibility(View.GONE);
            // page2 end
        } else if (DeviceUtils.isEmui()) {
            // page 1
            View p1 = findViewById(R.id.permission_1);
            p1.setVisibility(View.VISIBLE);

            ImageView p1i = p1.findViewById(R.id.permission_1_icon);
            p1i.setImageResource(R.drawable.image_lock);

            TextView title = p1.findViewById(R.id.permission_1_title);
            title.setText(getString(R.string.label_privilege_emui_protected_apps));

            String detailText = getString(R.string.privilege_why_need_emui_protected);
            TextView detail = p1.findViewById(R.id.permission_1_detail);
            detail.setText(detailText);

            ViewGroup s1 = p1.findViewById(R.id.permission_1_status);
            s1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both rows in this branch open the general settings screen, not a screen for
                    // one permission.
                    openSettings();
                }
            });
            // page 1 end

            // page 2
            View p2 = findViewById(R.id.permission_2);
            p2.setVisibility(View.VISIBLE);

            ImageView p2i = p2.findViewById(R.id.permission_2_icon);
            p2i.setImageResource(R.drawable.image_start);

            TextView title2 = p2.findViewById(R.id.permission_2_title);
            title2.setText(getString(R.string.label_privilege_emui_startup));

            String detailText2 = getString(R.string.privilege_why_need_emui_bootStart);
            TextView detail2 = p2.findViewById(R.id.permission_2_detail);
            detail2.setText(detailText2);

            ViewGroup s2 = p2.findViewById(R.id.permission_2_status);
            s2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSettings();
                }
            });
            // page 2 end
        } else if (DeviceUtils.isLegacyMiui()) {
            // page 1
            View p1 = findViewById(R.id.permission_1);
            p1.setVisibility(View.VISIBLE);

            ImageView p1i = p1.findViewById(R.id.permission_1_icon);
            p1i.setImageResource(R.drawable.image_start);

            TextView title = p1.findViewById(R.id.permission_1_title);
            title.setText(getString(R.string.label_privilege_samsung_autorun));

            String detailText = getString(R.string.privilege_why_need_samsung_autorun);
            TextView detail = p1.findViewById(R.id.permission_1_detail);
            detail.setText(detailText);

            ViewGroup s1 = p1.findViewById(R.id.permission_1_status);
            s1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSamsungAutoRunSettings();
                }
            });
            // page 1 end

            // page 2
            View p2 = findViewById(R.id.permission_2);
            p2.setVisibility(View.GONE);
            // page2 end
        } else if (DeviceUtils.isVivo()) {
            // page 1
            View p1 = findViewById(R.id.permission_1);
            p1.setVisibility(View.VISIBLE);

            ImageView p1i = p1.findViewById(R.id.permission_1_icon);
            p1i.setImageResource(R.drawable.image_lock);

            TextView title = p1.findViewById(R.id.permission_1_title);
            title.setText(getString(R.string.label_privilege_funtouch_white_list));

            String detailText = getString(R.string.privilege_why_need_funtouch_white_list);
            TextView detail = p1.findViewById(R.id.permission_1_detail);
            detail.setText(detailText);

            ViewGroup s1 = p1.findViewById(R.id.permission_1_status);
            s1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this branch the rows send the user to the home screen rather than to any
                    // settings screen.
                    goHome();
                }
            });
            // page 1 end

            // page 2
            View p2 = findViewById(R.id.permission_2);
            p2.setVisibility(View.VISIBLE);

            ImageView p2i = p2.findViewById(R.id.permission_2_icon);
            p2i.setImageResource(R.drawable.image_start);

            TextView title2 = p2.findViewById(R.id.permission_2_title);
            title2.setText(getString(R.string.label_privilege_funtouch_autostart));

            String detailText2 = getString(R.string.privilege_why_need_funtouch_white_list);
            TextView detail2 = p2.findViewById(R.id.permission_2_detail);
            detail2.setText(detailText2);

            ViewGroup s2 = p2.findViewById(R.id.permission_2_status);
            s2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            });
            // page 2 end
        }

        // Runs last so the status widgets are swapped only after the rows above have been set up.
        refreshPermissionStatus();
    }

    /**
     * Replaces the status view inside each visible row with an authorized or a denied layout,
     * based on one field or method of a new SystemConfig. An authorized row becomes unclickable. A
     * denied row stays clickable and gets a switch that opens the same screen as the row.
     */
    private void refreshPermissionStatus() {
        if (DeviceUtils.isXiaomi()) {
            ViewGroup vg = findViewById(R.id.permission_1_status);
            // Removes the status view left by the last call so repeated refreshes, such as after
            // event 115, swap the child instead of stacking. The container must hold a child at
            // index 0 here, or removeViewAt fails.
            vg.removeViewAt(0);

            // A new SystemConfig is built on every refresh, so each call reads current values
            // instead of a cached copy.
            SystemConfig sc = new SystemConfig(getApplication());

            // In this branch a version greater than 0 counts as authorized; zero or a negative
            // value shows the denied layout.
            if (sc.version > 0) {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg, false));
                // The status views are inflated with attachToRoot false and then added by hand
                // with addView.
                vg.setClickable(false);
            } else {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg, false));
                vg.setClickable(true);

                Switch sw = vg.findViewById(R.id.permission_switch);
                // The switch is set to unchecked before its listener is attached, so this
                // programmatic change does not open a settings screen. After that, flipping it
                // either way opens one.
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        openAutoStartSettings();
                    }
                });
            }
        } else if (DeviceUtils.hasSmartBar()) {
            ViewGroup vg = findViewById(R.id.permission_1_status);
            vg.removeViewAt(0);

            SystemConfig sc = new SystemConfig(getApplication());

            if (sc.version > 0) {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg, false));
                vg.setClickable(false);
            } else {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg, false));
                vg.setClickable(true);

                Switch sw = vg.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        openAppDetails();
                    }
                });
            }
        } else if (DeviceUtils.isEmui()) {
            // One listener is shared by both switches in this branch, so either one opens the
            // app-details screen.
            CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    openAppDetails();
                }
            };

            // p1
            ViewGroup vg1 = findViewById(R.id.permission_1_status);
            vg1.removeViewAt(0);
            SystemConfig sc = new SystemConfig(getApplication());

            // Row 1 reads the wifiOnly flag, while row 2 below reads isFresh() from the same
            // SystemConfig instance.
            if (sc.wifiOnly) {
                vg1.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg1, false));
                vg1.setClickable(false);
            } else {
                vg1.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg1, false));
                vg1.setClickable(true);

                Switch sw = vg1.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(l);
            }

            // p2
            ViewGroup vg2 = findViewById(R.id.permission_2_status);
            vg2.removeViewAt(0);

            // Row 2 is inflated against the row-1 container, but it is added to vg2.
            if (sc.isFresh()) {
                vg2.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg1, false));
                vg2.setClickable(false);
            } else {
                vg2.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg1, false));
                vg2.setClickable(true);

                Switch sw = vg2.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(l);
            }
        } else if (DeviceUtils.isLegacyMiui()) {
            ViewGroup vg = findViewById(R.id.permission_1_status);
            vg.removeViewAt(0);

            SystemConfig sc = new SystemConfig(getApplication());

            if (sc.isFresh()) {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg, false));
                vg.setClickable(false);
            } else {
                vg.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg, false));
                vg.setClickable(true);

                Switch sw = vg.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        openAppDetails();
                    }
                });
            }
        } else if (DeviceUtils.isVivo()) {
            // p1
            ViewGroup vg1 = findViewById(R.id.permission_1_status);
            vg1.removeViewAt(0);
            SystemConfig sc = new SystemConfig(getApplication());

            // In this branch, row 1 reads the debugMode flag.
            if (sc.debugMode) {
                vg1.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg1, false));
                vg1.setClickable(false);
            } else {
                vg1.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg1, false));
                vg1.setClickable(true);

                Switch sw = vg1.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        goHome();
                    }
                });
            }

            // p2
            ViewGroup vg2 = findViewById(R.id.permission_2_status);
            vg2.removeViewAt(0);

            if (sc.isFresh()) {
                vg2.addView(getLayoutInflater().inflate(R.layout.permission_status_authorized, vg1, false));
                vg2.setClickable(false);
            } else {
                vg2.addView(getLayoutInflater().inflate(R.layout.permission_status_denied, vg1, false));
                vg2.setClickable(true);

                Switch sw = vg2.findViewById(R.id.permission_switch);
                sw.setChecked(false);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        goHome();
                    }
                });
            }
        }
    }

    /**
     * Every launch in this class uses this one request code, so onActivityResult cannot tell which
     * screen it came from.
     */
    private static final int REQUEST_CODE = 19386;

    /**
     * Tries the targets one by one, and each is used only when isIntentResolvable rejects the one
     * before it. It starts with the general settings on a MiPad or the vendor auto-start action on
     * other devices, then tries an explicit security-center component, and last the home screen.
     * The home intent is launched without another check.
     */
    private void openAutoStartSettings() {
        Intent intent = new Intent();

        if (DeviceUtils.isMiPad()) {
            intent.setAction(Settings.ACTION_SETTINGS);
        } else {
            intent.setAction("miui.intent.action.OP_AUTO_START");
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (!isIntentResolvable(intent)) {
            intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.android.settings", "com.miui.securitycenter.Main");
            intent.setComponent(cn);
        }

        if (!isIntentResolvable(intent)) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Opens this app's details page, and falls back to general settings if that launch throws
     * ActivityNotFoundException.
     */
    private void openAppDetails() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Takes the same steps as openAppDetails: the app-details page first, and general settings if
     * that throws.
     */
    private void openSamsungAutoRunSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * A MAIN action with the HOME category resolves to the launcher, so this leaves the app's
     * screens for the home screen.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Logs the result and then hands it to the base class. Nothing here changes the rows; they are
     * rebuilt only through dispatchEvent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG6.debug("BKACT onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the rows first. Then it attaches one shared listener to the mic, contacts and camera
     * status views, and that listener always goes to checkTicketValid.
     */
    private void onTriggered() {
        updateAppThreadState();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTicketValid();
            }
        };
        findViewById(R.id.permission_mic_status).setOnClickListener(l);
        findViewById(R.id.permission_contacts_status).setOnClickListener(l);
        findViewById(R.id.permission_camera_status).setOnClickListener(l);
    }

    /**
     * Always returns true. A return of true from the base class is logged as an event not meant
     * for this page and stops the handling. A finishing activity ignores events so it does not
     * touch views that are going away.
     */
    @Override
    public boolean dispatchEvent(int id, int type, Object... data) {
        LOG6.debug("onEvent " + id + " " + getEventTypeId() + " " + type + " " + Arrays.toString(data) + " is activity finishing " + this.isFinishing());
        if (super.dispatchEvent(id, type, data)) {
            LOG6.warn("not for this page " + id + " " + getEventTypeId());
            return true;
        }

        if (isFinishing()) {
            return true;
        }

        // Only this event type is handled. For it, data[0] must be a Message2, or the cast throws.
        if (type == 268435456) {
            Message2 m = (Message2) data[0];
            switch (m.code) {
                case 115:
                    // Code 115 rebuilds both rows and their status views from the start, and any
                    // other code is ignored.
                    updateAppThreadState();
                    break;

                default:
                    break;
            }
        }

        return true;
    }
}

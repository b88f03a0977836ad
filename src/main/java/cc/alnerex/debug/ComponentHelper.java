package cc.alnerex.debug;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cc.alnerex.push.SysBroadcastReceiver;

/**
 * Component state of SysBroadcastReceiver, the one component that the app switches at run time:
 * sign-in enables it and logout (BaseBackendActivity.logoutAndExit) disables it. The signed-in
 * home screen puts it back to the state the manifest gives it (enabled).
 */
public final class ComponentHelper {

    private ComponentHelper() {
    }

    /** killApp false keeps the process running while the setting changes (DONT_KILL_APP). */
    public static void runTaskDefault(Context context, boolean killApp) {
        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, SysBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, killApp ? 0 : PackageManager.DONT_KILL_APP);
    }
}

/*
 * Sets up the application in every process of the app. onCreate finds the current process name by
 * matching its pid among the running processes. The name decides whether Bugly crash reports
 * upload from this process. The CHANNEL meta-data is read into the static channel field, and the
 * application is then handed by reflection to a context class chosen for the process. Failures in
 * the channel and context steps are printed or ignored, so startup goes on.
 */
package cc.alnerex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(MyApplication.class);

    /**
     * This is the literal cut at its first dash, giving "alnerex_qq". With no dash, 13 is the
     * literal's full length, so the whole string is kept.
     */
    public static final String appPrefix = "alnerex_qq-500".substring(
            0,
            "alnerex_qq-500".contains("-")
                    ? "alnerex_qq-500".indexOf("-")
                    : 13
    );


    /**
     * Stays Dev until loadChannel overwrites it in onCreate; a manifest with no CHANNEL entry sets
     * it to null.
     */
    public static String channel = "Dev";

    // The version the manifest gives as versionName.
    public static final String versionName = "5.0.0";

    private String processName = "";


    /**
     * Returns null when the system gives no process list or no entry has pid pId. initCrashReport
     * treats null as the app process.
     */
    private String findProcessName(Context context, int pId) {
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        if (l == null) {
            return null;
        }
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            if (info.pid == pId) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }

    private void loadChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channel = (String) info.metaData.get("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // picks the context class for this process and hands it the application via reflection
    private final void initContext(String processName) {
        String className;
        String suffix = ".core.";
        if (processName == null) {
            className = "";
        } else if (processName.equals("cc.alnerex")) {
            className = suffix + "AppProcContext";
        } else if (processName.contains(":daemon")) {
            className = suffix + "BKContext";
        } else if (processName.contains(":push")) {
            className = suffix + "BaseContext";
        } else {
            className = suffix + "BaseContext";
        }

        // A missing class, a missing setApplication(Application) method or a failing call all end
        // silently, and the process goes on without that setup.
        Class<?> clz = null;
        try {
            clz = Class.forName("cc.alnerex" + className);
        } catch (ClassNotFoundException e) {
        }

        if (clz != null) {

            Method m = null;
            try {
                m = clz.getDeclaredMethod("setApplication", new Class<?>[]{
                        Application.class
                });
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }

            if (m != null) {
                try {
                    // setApplication is called as a static method, so the receiver passed is null.
                    m.invoke(null, this);
                } catch (IllegalAccessException | InvocationTargetException e) {
                }
            }
        }
    }

    private void initCrashReport(String processName) {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Uploads are enabled only in the main process, or when the process name could not be
        // found.
        boolean isAppProcess = (processName == null || processName.equals(packageName));
        strategy.setUploadProcess(isAppProcess);

        CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        int pid = android.os.Process.myPid();
        // The name is found first because both crash setup and context selection depend on it.
        processName = findProcessName(this, pid);
        log.info("BK onCreate " + processName + " " + pid);
        // Crash reporting starts before the channel and context steps, so any failure in them
        // happens with the reporter already installed.
        initCrashReport(processName);
        loadChannel();
        initContext(processName);
    }

}

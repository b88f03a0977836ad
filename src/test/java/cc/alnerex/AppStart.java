package cc.alnerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.net.ApiClient;
import cc.alnerex.stubs.apiserver.ApiServer;
import cc.alnerex.stubs.sigserver.SignalServer;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PreferenceUtils;

import com.android.volley.Response;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as its users do, in Robolectric, its host: the API and signalling servers of
 * stubs/ run on free loopback ports, alnerex.server and the RTM port point at them, MyApplication
 * comes up from the manifest and LauncherUI is launched. The host part creates BKService and
 * LinkService on the app's first startService, hands their binders to the app's bindService calls
 * and their starts to onStartCommand, starts the activities that the app asks for and allows the
 * permissions it asks for, as a device does: the permission screen pauses the activity, tones have a
 * length, a service is created without running the looper inside the caller and destroyed when the
 * app stops it (the next start creates it anew), the app's own unbind calls nothing back and
 * pictures behind a uri are read. It prints the texts of the screen and saves it to target/start.png.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=cc.alnerex.AppStart -Dexec.classpathScope=test
 * -Dexec.args=first|accepted|signed-in
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.HostContext.class, AppStart.DevicePictures.class})
public class AppStart {
    private static final String STATE = "alnerex.start.state", SMS = "alnerex.start.sms";

    public static void main(String[] args) throws Exception {
        System.setProperty(STATE, args.length > 0 ? args[0] : "first");
        // The server's SMS gateway prints the codes it sends; the sign-up reads its code there.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("SMS to ")) System.setProperty(SMS, line);
                super.println(line);
            }
        });
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        }
        ApiServer server = new ApiServer(0, null);
        server.start(0);
        new SignalServer(server).start();
        System.setProperty("alnerex.server", "127.0.0.1:" + server.port());
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String state = System.getProperty(STATE, "first");
        if (!state.equals("first")) PreferenceUtils.setBooleanPref(app, "verify_usage_terms", true);
        // The device's id, which every device has and Robolectric leaves unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c03b9d24f68");
        // The device plays the app's tones: the media player knows their length (a minute, so that a
        // looping ringtone does not flood the main looper).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (state.equals("signed-in")) signUp("+86", "13800000000", "secret1");
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherUI.class));
        run(3000);
        show(activities.get(activities.size() - 1).get());
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startIds;

    /**
     * The host's side of startService: the first start creates the service and hands its binder
     * to the bindService calls that name it; each start then reaches onStartCommand.
     */
    static void started(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            // created as a device does, later and without running the main looper inside the caller
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent);
            service.get().onCreate();
            services.put(name, service);
            IBinder binder = service.get().onBind(intent);
            if (binder == null) shadowOf(app).declareComponentUnbindable(intent.getComponent());
            else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
        new Handler(Looper.getMainLooper()).post(() -> services.get(name).withIntent(intent).startCommand(0, ++startIds));
    }

    /** ContextImpl as the host runs it: startService goes on to the service. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            try {
                started(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            return name;
        }

        /** A service that the app stops is destroyed later, as a device does; the next start creates it anew. */
        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            boolean stopped = super.stopService(intent);
            ServiceController<? extends Service> service = intent.getComponent() == null ? null
                    : services.remove(intent.getComponent().getClassName());
            if (service != null) new Handler(Looper.getMainLooper()).post(service::destroy);
            return stopped;
        }

        /** A device calls nothing back after the app's own unbind. */
        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }

    /** A device reads the picture behind a uri (Robolectric's getBitmap gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DevicePictures {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            allow(activities.get(activities.size() - 1).get());
            return;
        }
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        if (found == null) {
            System.out.println("No activity for " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
            activities.clear();
        } else if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        Class<? extends Activity> type = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** The permission screen of the host covers the activity (paused), the user allows, it resumes. */
    private void allow(Activity activity) {
        ActivityController<? extends Activity> covered = activities.get(activities.size() - 1);
        covered.pause();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Allowed: " + String.join(", ", request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        covered.resume();
    }

    /** Lets the app run for about ms milliseconds, its clock and the servers' alike. */
    private void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) start(next);
        }
    }

    /** Signs up and in as the sign-up screens do, with the code the server texts. */
    private void signUp(String prefix, String number, String password) throws Exception {
        String phone = prefix + number, hash = Md5Utils.md5Hex(password);
        ApiClient.signUp(phone, reply(), failure());
        await();
        String sms = System.getProperty(SMS, "");
        ApiClient.verifyRegistration(phone, sms.substring(sms.lastIndexOf(' ') + 1), hash, reply(), failure());
        await();
        ApiClient.signIn(phone, hash, reply(), failure());
        JSONObject in = await();
        AppPrefs.getInstance().saveUserInfo(in.getInt("uid"), phone, in.getString("token"), prefix, "CN");
    }

    private Object answer;

    private Response.Listener<JSONObject> reply() {
        answer = null;
        return response -> answer = response;
    }

    private Response.ErrorListener failure() {
        return error -> answer = error;
    }

    private JSONObject await() throws Exception {
        for (int i = 0; answer == null && i < 100; i++) run(100);
        if (!(answer instanceof JSONObject) || ((JSONObject) answer).optInt("success") != 1) {
            throw new IllegalStateException("sign-up failed: " + answer);
        }
        return (JSONObject) answer;
    }

    private void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        texts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (top != null) {
            System.out.println("Dialog:");
            texts(top);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != null) {
            // A dialog window dims the screen behind it and sits in the middle.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }
}

/*
 * Abstract base for the app's activities, bundling plumbing that subclasses call into. On creation
 * it reads the launch intent and asks in one batch for whichever entries of requiredPermissions
 * are still missing; onRequestPermissionsResult then either calls onPermissionsGranted or finishes
 * the activity. An optional LooperThread worker, started and stopped only from the main thread,
 * receives messages through sendWorkerMessage and routes them to handleWorkerMessage. Confirm
 * dialogs are de-duplicated by fragment tag and tracked through soft references so onNewIntent can
 * dismiss them, while the loading dialog, event registration and analytics go through the
 * AppProcContext and AnalyticsBridge singletons.
 */
package cc.alnerex.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.alnerex.R;
import cc.alnerex.account.UserInfo;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.BaseComponent;
import cc.alnerex.core.LooperThread;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.overlay.OverlayPermissionDialog;
import cc.alnerex.ui.cc.ConfirmDialogFragment;
import cc.alnerex.util.DeviceUtils;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply getEventTypeId, which dispatchEvent uses to decide which events this
 * activity consumes.
 */
public abstract class BaseActivity extends FragmentActivity
        implements EventDispatcher {
    private static final Logger LOG = LoggerFactory.getLogger(BaseActivity.class);

    /**
     * Set in onCreate from the boolean extra "N_n_page" of the launching intent; a missing extra
     * gives false.
     */
    private boolean fromPushNotification;

    // permissions requested when the activity is created
    private String requiredPermissions[] = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * Set once in onCreate: true only when every entry of requiredPermissions was already granted.
     * It is not updated when the runtime dialog later grants them; that path calls
     * onPermissionsGranted instead.
     */
    protected boolean permissionsGranted = false;

    protected int flags = 0;

    /**
     * Created lazily by trackDialog. Soft references let a dialog be garbage-collected without
     * this list keeping it alive, and dismissTrackedDialogs empties the list.
     */
    private ArrayList<SoftReference<DialogFragment>> dialogs;

    /**
     * Delegates to the process-wide DialogManager fetched from AppProcContext, which holds one
     * loading dialog, so this closes it whichever activity showed it.
     */
    protected final void dismissLoading() {
        AppProcContext corelogic = AppProcContext.getInstance();
        DialogManager dlgMgr = (DialogManager) corelogic.getUICompMgr(BaseComponent.ComponentType.DIALOG_MGR);
        dlgMgr.dismissLoading();
    }

    /**
     * Reflects the resumed flag set in onResume and cleared in onPause; the field is volatile so a
     * worker thread reads the current value.
     */
    protected final boolean isActivityResumed() {
        return resumed;
    }

    private volatile boolean resumed;

    /**
     * Top offset in pixels of the android.R.id.content view within its parent, so it is 0 until
     * layout has run.
     */
    protected int getContentTop() {
        return this.getWindow().findViewById(android.R.id.content).getTop();
    }

    /**
     * Starts from the window's visible display frame, then replaces only its top with the content
     * view's top, keeping left, right and bottom as the decor view reported them.
     */
    protected Rect getVisibleFrame() {
        Rect visible = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        int top = this.getWindow().findViewById(android.R.id.content).getTop();
        int bottom = this.getWindow().findViewById(android.R.id.content).getMeasuredHeight();
        visible.set(visible.left, top, visible.right, visible.bottom);
        return visible;
    }

    /**
     * Loads the landing page class by name at run time and starts it for a result under request
     * code 19382, with no transition animation; if the class is not found, only the stack trace is
     * printed and nothing opens.
     */
    protected final void openLandingPage() {
        Class<?> landingPage = null;
        try {
            landingPage = Class.forName("cc.alnerex.ui.op.ActivityLandingPage");
            Intent intent = new Intent(this, landingPage);
            startActivityForResult(intent, 19382);
            overridePendingTransition(0, 0);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // just create a new thread for long load work
    private LooperThread workerThread;

    /**
     * send a message to worker thread
     */
    final protected void sendWorkerMessage(int what, int someValue, int someValue2, Object someObject) {
        // Does nothing when startWorkerThread has not been called or stopWorkerThread has cleared
        // the thread.
        if (null != workerThread) {
            try {
                Handler handler = workerThread.getHandler();
                int trying;
                // The loop polls up to 15 times with a 16 ms (0x10) sleep, so the calling thread
                // can block for about 240 ms in total before giving up.
                final int TRY_LIMIT = 15;

                // 发现handler时常是空，如果是null，休眠一会再取
                for (trying = 0; trying < TRY_LIMIT; ++trying) {
                    if (null != handler) {
                        break;
                    }
                    Thread.sleep(0x10);
                    handler = workerThread.getHandler();
                }

                // If the handler is still null after the retries, this line throws and the catch
                // below only logs the arguments, so the message is never delivered.
                handler.obtainMessage(what, someValue, someValue2, someObject).sendToTarget();
                LOG.debug("sendWorkerThreadMessage " + what + " " + someValue + " " + someValue2 + " " + someObject);
            } catch (Throwable e) {
                LOG.error("sendWorkerThreadMessage error "
                        + what + " " + someValue + " " + someValue2 + " " + someObject + " " + e);
            }

        }
    }

    /**
     * Shorthand with both int arguments set to 0.
     */
    final protected void sendWorkerMessage(int what, Object someObject) {
        sendWorkerMessage(what, 0, 0, someObject);
    }


    /**
     * keep a soft reference to a dialog so that it can be dismissed later
     */
    protected void trackDialog(DialogFragment dialog) {
        // Lazy creation means an activity that never tracks a dialog never allocates the list.
        if (null == dialogs) {
            dialogs = new ArrayList<SoftReference<DialogFragment>>();
        }
        dialogs.add(new SoftReference<DialogFragment>(dialog));
    }

    /**
     * trigger the IME (InputMethodEditor) to open
     */
    public void showKeyboard(final EditText input) {
        // The focus result is kept only for the debug log.
        final boolean focused = input.requestFocus();
        // Only a view that actually took focus gets the keyboard; the request is posted to the
        // main looper so it runs after work already queued on the UI thread.
        if (input.hasFocus()) {
            // do it at the end of the UI queue
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // SHOW_FORCED asks the input method to open even when the user did not
                            // explicitly request it.
                            boolean result = imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
                            LOG.debug("openIME " + focused + " " + result);
                        }
                    });
        }
    }

    /**
     * Only "show_permission_denied" is handled, by opening the system Settings screen under
     * request code 0; any other action text is ignored.
     */
    public void handleAction(String actionText, Bundle params) {
        if ("show_permission_denied".equals(actionText)) {
            // go to Android "Settings" first
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * show a dialog unless one with the same tag is already shown
     */
    protected final void presentDialog(String tag, Serializable listener, String lessMsg,
                                       int style, int gravity, boolean hintImage, Bundle params) {
        // Passes shrank as false; the check against an existing dialog with the same tag happens
        // in showDialogInternal.
        showDialogInternal(tag, listener, lessMsg, style, gravity,
                false, hintImage, params);
    }

    /**
     * Same route as the previous overload, but the caller picks shrank and the style is fixed at
     * 0.
     */
    protected final void presentDialog(String tag, Serializable listener, String lessMsg,
                                       int gravity, boolean shrank, boolean hintImage, Bundle params) {
        showDialogInternal(tag, listener, lessMsg, 0, gravity, shrank, hintImage,
                params);
    }

    /**
     * show a dialog unless one with the same tag is already shown
     */
    protected final void presentDialog(String tag, Serializable listener, String lessMsg,
                                       boolean shrank, boolean hintImage, Bundle params) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already registered under this tag means the dialog is showing or pending, so
        // a second call with the same tag does nothing.
        Fragment same = fragmentManager.findFragmentByTag(tag);
        if (null != same) {// dialog already created
            return;
        }
        // Uses the factory without style or gravity, unlike showDialogInternal.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(listener, lessMsg, params);
        dialog.showConfirm(fragmentManager, tag, shrank, hintImage);
        // Tracked so that onNewIntent can dismiss it later through dismissTrackedDialogs.
        trackDialog(dialog);
    }

    /**
     * Shared body of the first two overloads: the same tag check, but the dialog is built with an
     * explicit style and gravity.
     */
    private final void showDialogInternal(String tag, Serializable listener, String lessMsg,
                                    int style, int gravity,
                                    boolean shrank, boolean hintImage, Bundle params) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment same = fragmentManager.findFragmentByTag(tag);
        if (null != same) {// dialog already created
            return;
        }
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(listener, lessMsg, style,
                gravity, params);
        dialog.showConfirm(fragmentManager, tag, shrank, hintImage);
        trackDialog(dialog);
    }

    /**
     * Hook for subclasses; the base version has no effect.
     */
    public void handleSettingsAction(String actionText, boolean isYes, Bundle params) {
        "show_permission_denied".equals(actionText);
    }

    /**
     * Message dialog with no listener, and shrank and hintImage both false.
     */
    protected final void presentDialog(String tag, String lessMsg, int gravity, Bundle params) {
        presentDialog(tag, null, lessMsg, gravity, false, false, params);
    }

    /**
     * Resolves to the overload taking shrank: no listener, gravity 0, shrank true, hintImage false
     * and null params.
     */
    protected final void presentDialog(String tag, String lessMsg) {
        presentDialog(tag, null, lessMsg, 0, true, false, null);
    }

    /**
     * Returns false (consumed) when objectId is 0 or equals getEventTypeId(), and true (passed on)
     * otherwise; with a type id of 5, ids 0 and 5 give false and 7 gives true.
     */
    @Override
    public boolean dispatchEvent(int objectId, int command, Object... args) {
        if (objectId == 0) {
            // accept everyone here
            return false;
        } else if (objectId != this.getEventTypeId()) {
            return true;
        }
        return false;
    }

    /**
     * assume simple relation between activity and event object (type)
     */
    protected abstract int getEventTypeId();

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities accepting CATEGORY_DEFAULT, which
     * startActivity needs for an implicit intent; the result is true when at least one matches.
     */
    public boolean isIntentResolvable(Intent intent) {
        List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        LOG.debug("isIntentExist " + activities.size());
        return activities.size() > 0;
    }

    /**
     * Builds but does not show a toast whose view is inflated from
     * R.layout.transient_notification, with the text placed in its android.R.id.message TextView
     * and the toast created on the application context.
     */
    private Toast makeToast(String text, int length) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.transient_notification, null);
        TextView tv = (TextView) v.findViewById(android.R.id.message);
        tv.setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(length);
        toast.setView(v);
        return toast;
    }

    /**
     * called on the worker thread for each message; return true if the message was handled
     */
    protected boolean handleWorkerMessage(android.os.Message msg) {
        // The default handles nothing, so every message falls through to LooperThread's own
        // onMessage; subclasses override this and return true for the codes they process.
        return false;
    }

    /**
     * runOnUiThread lets worker-thread code call this; on the UI thread the toast is built and
     * shown at once.
     */
    public final void showShortToast(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = makeToast(text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false, and the answer arrives later in onRequestPermissionsResult, which
     * acts only on request code 1, so other codes need a subclass override.
     */
    public boolean ensurePermission(String permission, int requestCode) {
        boolean result = false;
        Context context = this;
        LOG.debug("checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Collects each permission not yet granted and asks for all of them in one request under code
     * 1. It returns true without prompting when none is missing, an empty array included; false
     * means a request is now pending.
     */
    protected boolean requestMissingPermissions(String permissions[]) {
        final int REQUEST_CODE = 1;
        Context context = this;
        List<String> requestingPermissionList = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                requestingPermissionList.add(permission);
            }
        }

        int requestingPermissionCount = requestingPermissionList.size();
        if (requestingPermissionCount <= 0) {
            return true;
        }

        String permissionsToRequest[] = requestingPermissionList.toArray(
                new String[requestingPermissionCount]);

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                permissionsToRequest,
                REQUEST_CODE);
        return false;
    }

    /**
     * The permission request is issued here, after super.onCreate and before whatever a subclass
     * does after its own super call; its outcome arrives asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.fromPushNotification = intent.getBooleanExtra("N_n_page", false);

        permissionsGranted = this.requestMissingPermissions(requiredPermissions);
    }

    /**
     * Called only from onRequestPermissionsResult when request code 1 comes back with no denial,
     * and not when onCreate found nothing missing.
     */
    protected void onPermissionsGranted() {
        // empty default implementation
    }

    /**
     * A new intent delivered to this existing instance first dismisses every tracked dialog that
     * still exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dismissTrackedDialogs();
    }

    @Override
    protected void onPause() {
        // The analytics session is paused and resumed is cleared before super.onPause, mirroring
        // onResume, which sets them after super.onResume.
        AnalyticsBridge anaTool = AnalyticsBridge.getInstance();
        anaTool.pauseSession(this);
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.debug("onRequestPermissionsResult " + requestCode + " " + permissions + " " + grantResults);
        // Only the batch request from requestMissingPermissions (code 1) is handled, and any
        // single denial finishes the activity; an empty grantResults array leaves the rejected
        // list empty and so counts as all granted.
        if (requestCode == 1) {
            List<String> rejectedPermissionList = new ArrayList<String>();
            for (int permissionIndex = 0; permissionIndex < grantResults.length; ++permissionIndex) {
                if (grantResults[permissionIndex] == PackageManager.PERMISSION_DENIED) {
                    String permission = permissions[permissionIndex];
                    rejectedPermissionList.add(permission);
                }
            }

            if (rejectedPermissionList.size() == 0) {
                onPermissionsGranted();
            } else {
                this.finish();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        AnalyticsBridge anaTool = AnalyticsBridge.getInstance();
        anaTool.resumeSession(this);

    }


    /**
     * Applies from API 23: it shows OverlayPermissionDialog when drawing over other apps is not
     * allowed and either the API level is above 28 or one of the three DeviceUtils device checks
     * matches. For example, API 26 on an unmatched device never shows it, while API 29 shows it
     * whenever the permission is missing.
     */
    protected void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT > 28 && !Settings.canDrawOverlays(this) ||
                    (DeviceUtils.isXiaomi() || DeviceUtils.isVivo() || DeviceUtils.isOppo()) && !Settings.canDrawOverlays(this)) {
                OverlayPermissionDialog.showDialog(this);
            }
        }
    }

    /**
     * Dismisses each tracked dialog that has not been collected, using dismissAllowingStateLoss so
     * this works even after state was saved, and removes every entry, null or cleared ones
     * included, leaving the list empty.
     */
    protected void dismissTrackedDialogs() {
        if (null == dialogs) {
            return;
        }
        // dismiss all tracked dialogs and forget them
        Iterator<SoftReference<DialogFragment>> iter = dialogs.iterator();
        while (iter.hasNext()) {
            SoftReference<DialogFragment> sr = iter.next();
            if (null != sr) {
                DialogFragment dialog = sr.get();
                if (null != dialog) {
                    dialog.dismissAllowingStateLoss();
                }
            }
            iter.remove();
        }
    }

    /**
     * current user tag
     */
    protected String getAppTag() {
        // Builds a fresh UserInfo from this activity on every call and returns its stored field,
        // so nothing is cached here.
        UserInfo userInfo = new UserInfo(this);
        String tag = userInfo.ticket;
        return tag;
    }

    /**
     * the app name from resource
     *
     */
    protected final String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Shows the shared loading dialog on this activity through DialogManager, which ignores the
     * call when that dialog is already added.
     */
    protected final void showLoading() {
        AppProcContext corelogic = AppProcContext.getInstance();
        DialogManager dlgMgr = (DialogManager) corelogic.getUICompMgr(BaseComponent.ComponentType.DIALOG_MGR);
        dlgMgr.showLoading(this);
    }

    /**
     * register this activity for events of the given type
     */
    public void registerEventCallback2(int eventTypeId) {
        // Registers this activity with AppProcContext for the given event type;
        // unregisterEventCallback2 with the same id removes it.
        AppProcContext corelogic = AppProcContext.getInstance();
        corelogic.registerEventCallback(eventTypeId, this);
    }

    /**
     * open the url in the in-app web page
     */
    public final void openWebPage(String url, String title) {
        // WebActivity reads these "url" and "title" extras in onTriggered.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Hides the keyboard using the view's window token and then drops its focus;
     * closeIMEWithoutFocus below does the same but leaves focus in place.
     */
    public final void closeIME(View input) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    public final void closeIMEWithoutFocus(View input) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Same as showShortToast but with LENGTH_LONG.
     */
    public final void showLongToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = makeToast(text, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Must be called on the main thread or it throws; a second call while a worker exists returns
     * without starting another.
     */
    protected final void startWorkerThread(String threadName) {
        if (Thread.currentThread() != getMainLooper().getThread()) {
            throw new RuntimeException("could not call this method from non-main thread");
        }
        if (null != workerThread) {// already started
            return;
        }
        // Each message goes first to handleWorkerMessage, and unhandled ones fall back to
        // LooperThread's default; any Exception is caught and logged so one failing task does not
        // end the loop.
        workerThread = new LooperThread(threadName) {
            @Override
            protected void onMessage(Message msg) {
                boolean processed = false;
                try {
                    processed = handleWorkerMessage(msg);
                    if (!processed) {
                        super.onMessage(msg);
                    }
                } catch (Exception e) { // keep the worker thread alive on errors
                    log.error("Uncaught exception when handling task " + msg.what);
                    e.printStackTrace();
                }
            }
        };
        workerThread.start();
    }

    protected final void stopWorkerThread() {
        if (Thread.currentThread() != getMainLooper().getThread()) {
            throw new RuntimeException("could not call this method from non-main thread");
        }
        if (null == workerThread) {// already stopped
            return;
        }
        // After quit2, join blocks the main thread until the worker thread exits; the field is
        // cleared even if the join is interrupted, so startWorkerThread can create a fresh thread.
        workerThread.quit2();
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        workerThread = null;
    }


    /**
     * unregister this activity from events of the given type
     */
    public void unregisterEventCallback2(int eventTypeId) {
        AppProcContext corelogic = AppProcContext.getInstance();
        corelogic.unregisterEventCallback(eventTypeId, this);
    }

    /**
     * Tries an implicit ACTION_VIEW first. If no activity handles it, it retries with the
     * com.android.browser component set explicitly and only logs if that is missing too; any other
     * exception is logged and the user gets a toast suggesting another browser.
     */
    public final void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
            return;
        } catch (ActivityNotFoundException e) {
            // select the app
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e1) {
                LOG.warn(Log.getStackTraceString(e1));
            }
        } catch (Exception e) {
            LOG.warn("open url exception " + Log.getStackTraceString(e));
            showLongToast(getString(R.string.msg_try_with_another_browser));
            return;
        }
    }

    protected int getIntegerRes(int resId) {
        return getResources().getInteger(resId);
    }

    protected int getColorRes(int resId) {
        return getResources().getColor(resId);
    }

    /**
     * Sends only the what code, with both ints 0 and a null object.
     */
    protected final void sendEmptyWorkerMessage(int what) {
        sendWorkerMessage(what, 0, 0, null);
    }
}

/*
 * Gets a GCM registration id for this app and caches it through GcmInfo. register first checks
 * that Play Services is available and the GCM class loads. It then reuses a cached id when that id
 * was stored under the current version code, and otherwise registers on an AsyncTask background
 * thread, saving the new id with that version. An empty string from getRegistrationId means no
 * usable id is cached.
 */
package cc.alnerex.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import cc.alnerex.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmRegistrar {

  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  private static final Logger log = LoggerFactory.getLogger(GcmRegistrar.class);

  private GoogleCloudMessaging gcm;
  private Context context;
  /**
   * This field is set by register from the cache and again by the background task once
   * registration succeeds.
   */
  private String regId;

  public GcmRegistrar(Context ctx) {
    this.context = ctx;
  }

  /**
   * The new GcmInfo loads the existing file first, then both fields are overwritten and saved
   * together.
   */
  private void storeRegistrationId(Context context, String regId) {
    final int appVersion = getAppVersion(context);
    log.debug("Saving regId on app version " + appVersion);
    GcmInfo data = new GcmInfo(context);
    data.regId = regId;
    data.appVersion = appVersion;
    data.save();
  }

  /**
   * Example: an id stored under versionCode 5 while versionCode 6 is installed returns "", which
   * makes register fetch a fresh id after an app update. A null or empty stored id also returns
   * "", never null.
   */
  public static String getRegistrationId(Context context) {
    GcmInfo data = new GcmInfo(context);
    String registrationId = data.regId;
    if (registrationId == null || registrationId.length() == 0) {
      log.debug("Registration not found.");
      return "";
    }
    int registeredVersion = data.appVersion;
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      log.debug("App version changed.");
      return "";
    }
    return registrationId;
  }

  private void initCallbacks() {
    final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        log.debug(response.toString());
      }
    };
    final Response.ErrorListener error = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        log.error(error.toString());
      }
    };
  }

  /**
   * Returns true only when the GCM class can be loaded and an instance is obtained. A missing
   * class is printed and gives false.
   */
  private boolean checkPlayServices(Context context) {
    try {
      if (Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging") != null
          && GoogleCloudMessaging.getInstance(context) != null) {
        return true;
      }
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    }
    return false;
  }

  /**
   * Any result other than SUCCESS gives false. The toast is shown only when the error cannot be
   * recovered by the user, so recoverable errors fail without a message.
   */
  private boolean checkDevice(Context context) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        log.warn("This device is not supported.");
        Toast.makeText(context, context.getResources().getString(R.string.device_not_support_gcm),
            Toast.LENGTH_LONG)
            .show();
      }
      return false;
    }
    return true;
  }

  /**
   * The comparison uses versionCode, not versionName. Failing to find this app's own package is
   * rethrown as an unchecked exception.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private void registerInBackground(final Context context) {
    // The raw AsyncTask hands work to the typed helpers below, and the message string travels from
    // the background thread to onPostExecute on the main thread.
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object... params) {
        return registerInTask((Void[]) params);
      }

      @Override
      protected void onPostExecute(Object msg) {
        logResult((String) msg);
      }

      protected String registerInTask(Void... params) {
        String msg = "";
        try {
          if (gcm == null) {
            // register normally sets gcm already, so this only covers a task that runs without it.
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          // register blocks on the network, which is why it runs here off the main thread. Any
          // exception becomes the returned message, and nothing is stored.
          regId = gcm.register(SENDER_ID);
          msg = "Device registered, registration ID=" + regId;
          initCallbacks();
          storeRegistrationId(context, regId);
        } catch (Exception ex) {
          msg = "Error :" + ex.getMessage();
        }
        return msg;
      }

      protected void logResult(String msg) {
        log.debug("Post execute GCM registration in background. Got message : " + msg);
      }
    }.execute(new Void[]{null, null, null});
  }

  public void register(Context cxt) {
    if (checkDevice(cxt) && checkPlayServices(cxt)) {
      gcm = GoogleCloudMessaging.getInstance(cxt);
      // A cached id stored under the current version skips network registration entirely.
      regId = getRegistrationId(cxt);
      if (regId == null || regId.length() == 0) {
        registerInBackground(cxt);
      }
    } else {
      log.warn("No valid Google Play Services APK found.");
    }
    // When background registration was started, regId is still empty here because the task
    // finishes later.
    log.debug("C2DM registration id is: " + regId);
  }

}

/*
 * Drives the settings screen: it shows the signed-in user's photo, name, phone and balance, and it
 * handles the app-update, log-upload, profile-photo, nickname and logout flows. onCreate sets the
 * layout, registers for events and calls checkTicketValid, which renders every section once. After
 * that, results arrive through dispatchEvent, which switches on event and message codes to refresh
 * the views, drive the download dialog or log out. Confirmation dialogs come back through
 * handleAction and handleSettingsAction, which read the Bundle keys set when the dialog was
 * presented. A hidden engineering panel swaps in for the settings list and writes codec, engine
 * and channel-mode choices to AppPrefs or the message service.
 */
package cc.alnerex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.avatar.UpgradeManager;
import cc.alnerex.connectivity.NetworkStates;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.Constants;
import cc.alnerex.core.Message2;
import cc.alnerex.core.Session;
import cc.alnerex.core.model2.User;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.PhotoOptionDialog;
import cc.alnerex.ui.UiConstants;
import cc.alnerex.ui.cc.SingleLineEditDialogFragment;
import cc.alnerex.ui.chat.internal.EngineeringModeDialog;
import cc.alnerex.ui.home.widgets.ConfirmUpgradeDialog;
import cc.alnerex.ui.home.widgets.DownloadProgressDialog;
import cc.alnerex.util.ActivityUtil;
import cc.alnerex.util.BitmapUtils;
import cc.alnerex.util.BlurUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySettings extends BaseBackendActivity implements SingleLineEditDialogFragment.OnSingleLineEditListener {

    private static final Logger logger = LoggerFactory.getLogger(ActivitySettings.class);

    /**
     * Download progress dialog. It is created on the first progress message and cleared when the
     * download finishes or an update prompt arrives. Every read and write happens inside
     * synchronized (lock).
     */
    private DownloadProgressDialog downloadDialog = null;
    /**
     * Output Uri returned by ActivityUtil.takePhoto. onActivityResult reads it back for
     * REQUEST_TAKE_PHOTO, because the camera result carries no data Uri of its own.
     */
    private Uri photoUri;
    /**
     * Monitor that guards downloadDialog across messages 110, 111 and 112.
     */
    private static final byte[] lock = new byte[0];

    /**
     * Renders every section of the screen once. It must run after setContentView, because each
     * step looks up views by id.
     */
    private void checkTicketValid() {

        updateAppThreadState();
        updateBalance();
        checkUnfinishedOrders();
        updatePermissionStatus();
        showVersion();
        setupBackTouch();
    }

    /**
     * Fills the profile header. The contact name and contact photo URI are cleared on the User
     * object returned by getAccountUser before it is handed to the ContactIcon. It is called again
     * when message 23 arrives, so a profile change redraws the header.
     */
    private void updateAppThreadState() {
        final User selfUser = getAppThread().getAccountUser();
        selfUser.setContactName("");
        selfUser.setContactPhotoUri(null);
        final ContactIcon photoV = (ContactIcon) findViewById(R.id.photo);
        photoV.setUsers(selfUser, null, false, -99, -99, false,
                false, false, 0, -99);
        final String photoUri = selfUser.getUserPhotoUri();
        if (!PhoneUtils.isBlank(photoUri)) {
            final Uri uri = Uri.parse(photoUri);
            try {
                // Decodes the stored photo on the calling thread. On IOException the error is only
                // logged and the header keeps its current background.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                setBlurredBackground(bitmap);
            } catch (IOException e) {
                logger.warn(Log.getStackTraceString(e));
            }
        }
        final String countryIso = getCountryIso();
        final String countryCode = getCountryCode();
        final String phoneNumber = getPhoneNumber();
        // The national number is whatever follows the first countryCode.length() characters of the
        // phone number, so "12345xyz" with country code "12345" gives "xyz". A phone number shorter
        // than the country code throws StringIndexOutOfBoundsException.
        final String nationalNumber = phoneNumber.substring(countryCode.length());
        // The country ISO, country code and national number are passed separately, so the parser
        // does not need to split the prefix itself.
        final SparseArray<String> parsed = PhoneUtils.parsePhoneNumber(countryIso, countryCode, nationalNumber);
        // Key 2 of the parsed number is its international format.
        final String phone = parsed.get(2);
        ((TextView) findViewById(R.id.name)).setText(selfUser.getNickname());
        ((TextView) findViewById(R.id.phone)).setText(phone);
        // Logs the same values that were just shown, including the formatted phone number.
        logger.debug("renderSelfProfile " + selfUser.getNickname() + " " + phone);
    }

    /**
     * Decides whether to show the permission warning. The vendor checks run in order and each
     * later match overwrites denied. On a device that matches both isEmui and isVivo, the Vivo
     * rule decides. On a device that matches isLegacyMiui, the version check from the first line
     * is replaced by the freshness check.
     */
    private void updatePermissionStatus() {
        final boolean isXiaomi = DeviceUtils.isXiaomi();
        // Xiaomi and SmartBar devices count as denied only when the stored config version is 0 or
        // below.
        boolean denied = (isXiaomi || DeviceUtils.hasSmartBar()) && new SystemConfig(this).version <= 0;

        if (DeviceUtils.isEmui()) {
            final SystemConfig config = new SystemConfig(this);
            // On EMUI, denied is true unless wifiOnly is set and the config is fresh.
            denied = (!config.wifiOnly || !config.isFresh());
        }

        if (DeviceUtils.isLegacyMiui())
            denied = !new SystemConfig(this).isFresh();

        if (DeviceUtils.isVivo()) {
            final SystemConfig config = new SystemConfig(this);
            denied = (!config.debugMode || !config.isFresh());
        }

        // VISIBLE when denied, otherwise GONE. It is re-run when message 115 arrives.
        findViewById(R.id.permission_status).setVisibility(denied? View.VISIBLE : View.GONE);
    }

    private void updateBalance() {
        final TextView amountV = (TextView) findViewById(R.id.balance_value);
        final double balance = RateTable.getRate();
        // new BigDecimal(double) keeps the exact binary value before rounding HALF_UP to two
        // places. A rate of 1.005 is stored as 1.00499…, so it shows "1.00", while 2.5 shows
        // "2.50".
        amountV.setText(new BigDecimal(balance).setScale(2, RoundingMode.HALF_UP).toString());
    }

    /**
     * Re-queries every payment order id saved in preferences. Each id is removed through the
     * iterator before its query is sent. queryWeChatOrder hands it to cacheString again when the
     * order is still unsettled or the request fails.
     */
    private void checkUnfinishedOrders() {
        final Set<String> ots = AppPrefs.getInstance().getWeChatUnfinishedOrders();
        // Logs at info level only when there is at least one id. The loop below logs each id at
        // debug level.
        if(ots.size() > 0) logger.info("checkUnFinishedOrder " + ots);
        for (Iterator<String> it = ots.iterator(); it.hasNext();) {
            final String ot = it.next();
            logger.debug("szc checkUnFinishedOrder " + ot);
            it.remove();
            queryWeChatOrder(ot);
        }
    }

    private void showVersion() {
        final String NAME_MODE = "standalone";
        // The version name depends on whether the mode constant equals "okcall". With "standalone"
        // it is "5.0.0".
        final String versionName = NAME_MODE.equals("okcall") ? "Daily 5.0.0" : "5.0.0";
        // Builds "<app name> <version>(<build number>, Audio <sdk version>)". The closing
        // parenthesis is appended after the SDK version.
        final StringBuilder ver = new StringBuilder(getString(R.string.app_name)+ " " + versionName
                + "(1113011500").append(", Audio ").append(Constants.sdkVersion).append(")");
        ((TextView) findViewById(R.id.version)).setText(ver);
    }

    /**
     * Number of taps on the version label, read and advanced by onClickVersion.
     * doCloseEngineeringUI resets it to 0.
     */
    private int versionTapCount;
    /**
     * Replaces the settings list with the engineering panel and shows the media version. The radio
     * listeners below are wired only when ready is true. Otherwise the panel appears with its
     * controls unconnected.
     */
    private void showEngineeringMode() {
        findViewById(R.id.settings_items).setVisibility(View.GONE);
        findViewById(R.id.engineering_mode_ui_container).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.agora_engine_version)).setText("Agora Engine Version: " + Constants.mediaVersion);

        if (!ready)
            return;

        if ("standalone".equals("okcall")) {
            final RadioButton p2p = (RadioButton) findViewById(R.id.channel_mode_group_p2p);
            p2p.setChecked(true);
        }

        final RadioGroup mode = (RadioGroup) findViewById(R.id.channel_mode_group);
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a channel-mode value: single 1, dual 2, p2p 3. An id
                // not listed keeps 0.
                int modeValue = 0;
                switch (checkedId){
                    case R.id.channel_mode_group_dual:
                        modeValue = 2;
                        break;
                    case R.id.channel_mode_group_single:
                        modeValue = 1;
                        break;
                    case R.id.channel_mode_group_p2p:
                        modeValue = 3;
                        break;
                }
                // The value goes straight to the message service. A RemoteException is only
                // printed, and the radio selection stays changed.
                try {
                    getBkInterface().getMessageService()
                            .setProfileInt("{\"rtc.channel_mode\":", modeValue);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });

        final RadioGroup codec = (RadioGroup) findViewById(R.id.channel_audio_codec_group);
        final AppPrefs appPrefs = AppPrefs.getInstance();
        // The saved codec is pre-selected by name prefix before the listener is attached. This way
        // setChecked does not fire onCheckedChanged and write the preference back.
        final String codecInUse = appPrefs.getCodecName();
        if (!PhoneUtils.isBlank(codecInUse)) {
            if (codecInUse.startsWith("NVWA")) {
                RadioButton nvwa_p = (RadioButton) findViewById(R.id.audio_codec_group_NVWA);
                nvwa_p.setChecked(true);
            } else if (codecInUse.startsWith("JC1")) {
                RadioButton jc1_p = (RadioButton) findViewById(R.id.audio_codec_group_JC1);
                jc1_p.setChecked(true);
            }
        }
        codec.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id outside the two codec buttons saves an empty codec name.
                String codecName = "";
                switch (checkedId){
                    case R.id.audio_codec_group_NVWA:
                        codecName = "NVWA-p";
                        break;
                    case R.id.audio_codec_group_JC1:
                        codecName = "JC1-p";
                        break;
                }
                appPrefs.setCodecName(codecName);
            }

        });

        final RadioGroup engine = (RadioGroup) findViewById(R.id.engine_type_group);
        // The listener below stores 9 for legacy and 11 for new. Values above 1 have 10
        // subtracted, so 9 becomes -1 (legacy) and 11 becomes 1 (new). A stored 0 or 1 is kept as
        // it is, and 0 leaves both buttons unchecked.
        int engineType = appPrefs.getEngineInstance();
        if (engineType > 1)
            engineType -= 10;

        if (engineType != 0){
            if (engineType == -1) {
                RadioButton legacy = (RadioButton) findViewById(R.id.engine_type_group_LEGACY);
                legacy.setChecked(true);
            } else if (engineType == 1) {
                RadioButton refactor = (RadioButton) findViewById(R.id.engine_type_group_NEW);
                refactor.setChecked(true);
            }
        }
        engine.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id stores 0, which the pre-selection above treats as no choice.
                int engineType = 0;
                switch (checkedId){
                    case R.id.engine_type_group_LEGACY:
                        engineType = 9;
                        break;
                    case R.id.engine_type_group_NEW:
                        engineType = 11;
                        break;
                }
                // The preference is written before the engine restart, so startEngine runs after
                // the new value is saved. Stop runs before start.
                appPrefs.setEngineInstance(engineType);
                try {
                    getBkInterface().getMessageService().stopEngine();
                    getBkInterface().getMessageService().startEngine();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });

        // inflight settings are only shown during a call
        if (getBkInterface().getAccount() != null) {
            // doCloseEngineeringUI sets this panel back to INVISIBLE, so it must be shown again
            // here each time the panel opens.
            findViewById(R.id.inflight_settings).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the session through the session service after clearing the loading indicator shown by
     * the confirm_switch_call action. A RemoteException is only printed.
     */
    private void logout() {
        dismissLoading();
        try {
            getBkInterface().getSessionService().shutdown();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling the nickname dialog changes nothing.
     */
    @Override
    public void onEditCancel(String tag) {

    }

    /**
     * Handles only the nickname dialog, whose tag is set in onClickEditNick. When
     * checkConnectionAndNotify returns true, nothing is saved. Otherwise the name is stored in
     * AccountStore first and then sent as a profile update tagged with this page's event type id.
     */
    @Override
    public void onEditConfirm(String tag, String oldLabel, String newLabel) {
        logger.debug("onDialogSingleLineTextUpdated " + tag + " " + oldLabel + " " + newLabel);
        if ("update_profile_name".equals(tag)) {
            if (checkConnectionAndNotify())
                return;

            AccountStore.setNickname(newLabel);
            getAppThread().updateProfile(getEventTypeId(), newLabel, true);
        }
    }

    @Override
    public void handleAction(String action, Bundle extra) {
        // Runs the confirmed branch of dialogs shown by presentDialog. Each branch reads the
        // Bundle keys written when that dialog was built: "currentSession" in onClickLogout,
        // "file" in dispatchEvent message 109, and "url", "version", "rawSize", "md5" and "id" in
        // promptAppUpdate.
        super.handleAction(action, extra);

        if ("confirm_switch_call".equals(action)) {
            final String currentSession = extra.getString("currentSession");
            // A session id equal to Constants.logTag is treated as the echo test and stopped. Any
            // other session is postponed; its result (8388608), like a leave's, logs out.
            if (PhoneUtils.equalsNullSafe(currentSession, Constants.logTag)) {
                getAppThread().stopEchoTest(getEventTypeId());
            } else {
                getAppThread().postponeSession(getEventTypeId(), currentSession, getAppThread().callType);
            }
            // The loading indicator stays up until logout dismisses it when event 32768 or 8388608
            // arrives.
            showLoading();
        } else if ("confirm_upload_log_with_cellular_data".equals(action)) {
            final String compressedFile = extra.getString("file");
            final CallServiceThread appThread = getAppThread();
            // Uploads the compressed log only if the app thread still exists. Otherwise the
            // confirmation has no effect.
            if (appThread != null)
                appThread.uploadLogs(getEventTypeId(), compressedFile);
        } else if ("confirm_using_cellular_data".equals(action)) {
            final String url = extra.getString("url");
            final int version = extra.getInt("version");
            final int rawSize = extra.getInt("rawSize");
            final String md5 = extra.getString("md5");
            // The "id" key carries the whatsnew value, matching the key promptAppUpdate writes.
            final String whatsnew = extra.getString("id");
            showLoading();
            UpgradeManager.startDownload(getAppThread(), url, version, rawSize, md5, whatsnew);
        }
    }

    @Override
    public void handleSettingsAction(String action, boolean cancelled, Bundle extra) {
        super.handleSettingsAction(action, cancelled, extra);
        if ("confirm_switch_call".equals(action)) {
        } else if ("confirm_upload_log_with_cellular_data".equals(action)) {
            // Passing 0 fits none of the ranges in updateUploadLogStatus, so the upload status
            // label is hidden.
            updateUploadLogStatus(0);
        } else if ("confirm_using_cellular_data".equals(action)) {
        }
    }

    /**
     * Receives events from the app thread. When the base class returns true the event belongs to
     * another page. Events that arrive while the activity is finishing are dropped. Every path
     * returns true.
     */
    @Override
    public boolean dispatchEvent(int from, int code, Object... params) {
        logger.debug("onEvent " + from + " " + getEventTypeId() + " " + code + " " + params + " is activity finishing " + isFinishing());
        if (super.dispatchEvent(from, code, params)) {
            logger.warn("not for this page " + from + " " + getEventTypeId());
            return true;
        }

        if (isFinishing()) {
            return true;
        }

        switch (code) {
            // Both codes end the session, including the results of the echo-test stop and the
            // session postpone started from confirm_switch_call.
            case 32768:
            case 8388608:
                logout();
                break;

            case 16777216: {
                // Fully qualified because this Session type differs from the imported
                // cc.alnerex.core.Session. A null payload is ignored.
                final com.app.meetup.api.model.Session mgwSession = (com.app.meetup.api.model.Session) params[0];
                if (mgwSession != null) {
                    showEngineeringModeDialog(mgwSession);
                }
                break;
            }

            case 268435456: {
                final Message2 message = (Message2) params[0];
                // Logs out only for code 33 with an Integer extra of 4. If code 33 arrives with an
                // extra that is not an Integer, the cast throws.
                if (message.code == 33 && ((Integer) message.extra).intValue() == 4) {
                    logout();
                } else if (message.code == 23) {
                    updateAppThreadState();
                } else if (message.code == 115) {
                    updatePermissionStatus();
                }
                break;
            }

            case 16: {
                final Message2 message = (Message2) params[0];
                switch (message.code) {
                    // Result of an update check. Status 0 shows "no new version", -1 shows "check
                    // failed", and any other status shows no toast.
                    case 113:
                        dismissLoading();
                        int status = (Integer) message.extra;
                        int promptId = -1;
                        if (status == 0)
                            promptId = R.string.label_no_new_version_available;
                        else if (status == -1)
                            promptId = R.string.label_check_new_version_failed;
                        if (promptId != -1)
                            showLongToast(getString(promptId));
                        break;
                    // An update is available. Any open download dialog is closed first. The extra
                    // list holds, in order: forced flag, version, raw size, md5, whatsnew and
                    // release notes. message.msg is the download URL.
                    case 112:
                        dismissLoading();
                        synchronized (lock) {
                            if (downloadDialog != null) {
                                downloadDialog.dismissAllowingStateLoss();
                                downloadDialog = null;
                            }
                        }
                        final ArrayList array = (ArrayList) message.extra;
                        promptAppUpdate(message.msg, (Boolean) array.get(0), (Integer) array.get(1), (Integer) array.get(2),
                                (String) array.get(3), (String) array.get(4), (String) array.get(5));
                        break;
                    // Download progress. The dialog is created on the first non-negative value and
                    // reused for later ones. A negative value before any dialog exists shows a
                    // failure toast instead.
                    case 110:
                        dismissLoading();
                        int progress = (Integer) message.extra;
                        synchronized (lock) {
                            if (downloadDialog == null) {
                                if (progress < 0) {
                                    showLongToast(getString(R.string.msg_download_failed));
                                    // This break leaves both the synchronized block and the inner
                                    // switch, so no dialog is created.
                                    break;
                                }
                                downloadDialog = DownloadProgressDialog.newInstance(new DownloadProgressDialog.CancelListener() {
                                    @Override
                                    public void onCancelDownload() {
                                        UpgradeManager.getInstance(getAppThread()).cancelDownload();
                                    }
                                });
                                downloadDialog.show(getFragmentManager(), "tag_downloading_apk");
                            }
                            downloadDialog.updateProgress(ActivitySettings.this, progress);
                        }
                        break;
                    // Download finished. If the progress dialog is still open, the APK is
                    // installed at once. Otherwise the user is asked first, using the retry count
                    // and token from SystemConfig.
                    case 111:
                        dismissLoading();
                        String apkPath = message.msg;
                        final boolean isForced = (Boolean) message.extra;
                        synchronized (lock) {
                            if (downloadDialog != null) {
                                downloadDialog.dismissAllowingStateLoss();
                                downloadDialog = null;
                                ActivityUtil.installApk(this, apkPath);
                            } else { // show confirmation dialog
                                SystemConfig systemConfig = new SystemConfig(this);
                                showInstallConfirm(apkPath, isForced, systemConfig.retryCount, systemConfig.token);
                            }
                        }
                        break;
                    // Balance changed. queryWeChatOrder posts this code after crediting points.
                    case 36:
                        updateBalance();
                        break;
                    case 107:
                        final Button upload = (Button) findViewById(R.id.uploadPcm);
                        final boolean result = (Boolean) message.extra;
                        upload.setText(result ? "Upload pcm succeed!" : "Upload pcm failed!");
                        upload.setTextColor(getColorRes(result ? R.color.green : R.color.red));
                        break;

                    // Success maps to 0x2537, which is above 100 and shows "succeeded". Failure
                    // maps to -1, which shows "failed".
                    case 106:
                        updateUploadLogStatus(((Boolean) message.extra)? 0x2537 : -1);
                        break;
                    // Carries a progress value that updateUploadLogStatus reads directly.
                    case 108:
                        updateUploadLogStatus((Integer) message.extra);
                        break;
                    case 109:
                        final String zippedFile = message.msg;
                        long fileLength = (Long) message.extra;
                        // Converts bytes to megabytes with two decimals. 5,505,024 bytes is 5.25
                        // MB, times 100 is 525, rounded to 525, then divided by 100 gives 5.25.
                        float fileSize = Math.round(1.0f * fileLength / 1024 / 1024 * 100);
                        fileSize = fileSize / 100;
                        final Bundle bundle = new Bundle();
                        bundle.putString("file", zippedFile);
                        // Asks before uploading over cellular data. On confirm, handleAction reads
                        // the "file" key back. On cancel, handleSettingsAction hides the status
                        // label.
                        presentDialog("confirm_upload_log_with_cellular_data", null,
                                getString(R.string.msg_upload_via_cellular_data, String.valueOf(fileSize)),
                                false, false, bundle);
                        break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Shows the log-upload state from one int. Integer.MAX_VALUE means preparing and is tested
     * before the "above 100" success check, because it is also above 100. Values below 0 mean
     * failed, 1 to 100 show as "N%", and 0 hides the label.
     */
    private void updateUploadLogStatus(int progress) {
        final TextView logEntry = (TextView) findViewById(R.id.upload_log_status);
        String statusText = "";
        int color = 0;
        final boolean waiting = (progress == Integer.MAX_VALUE);
        final boolean succeeded = (progress > 100);
        final boolean failed = (progress < 0);
        final boolean uploading = (progress > 0 && progress <= 100);
        if (waiting) {
            statusText = getString(R.string.preparing);
            color = R.color.new_theme_blue_b;
        } else if (succeeded) {
            statusText = getString(R.string.succeeded);
            color = R.color.new_theme_green;
        } else if (failed) {
            statusText = getString(R.string.failed);
            color = R.color.new_theme_red;
        } else if (uploading) {
            statusText = progress + "%";
            color = R.color.new_theme_blue_b;
        }
        // A color of 0 means no range matched, which happens only for progress 0.
        if (color != 0) {
            logEntry.setText(statusText);
            logEntry.setTextColor(getColorRes(color));
            logEntry.setVisibility(View.VISIBLE);
        } else {
            logEntry.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves engineering mode and restores the settings list. Resetting the tap count means five
     * more taps are needed to return. The pcm upload button gets back its default text and color.
     */
    public void doCloseEngineeringUI(View view) {
        versionTapCount = 0;

        findViewById(R.id.engineering_mode_ui_container).setVisibility(View.GONE);
        findViewById(R.id.settings_items).setVisibility(View.VISIBLE);
        findViewById(R.id.inflight_settings).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.uploadPcm)).setText("Upload pcm files");
        ((Button) findViewById(R.id.uploadPcm)).setTextColor(getColorRes(R.color.white));
    }

    /**
     * Local record of whether a debug recording was started. It is not read back from the engine,
     * and it flips even if the remote call fails.
     */
    private boolean debugRecording;
    public void doDebugRecord(View view) {
        // Needs both a ready backend and an active account session. Otherwise the tap is ignored
        // and the button text is unchanged.
        if (!ready || getBkInterface().getAccount() == null) {
            return;
        }

        if (debugRecording) {
            try {
                getBkInterface().getMessageService().setParameter("{\"che.audio.stop_debug_recording\":true}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            debugRecording = false;
            ((Button) view).setText("Start Record");
        } else {
            try {
                // A stop is sent before every start, so a recording already running is ended
                // before a new one begins.
                getBkInterface().getMessageService().setParameter("{\"che.audio.stop_debug_recording\":true}");
                getBkInterface().getMessageService().setParameter("{\"che.audio.start_debug_recording\":\"dbg_file_name\"}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            debugRecording = true;
            ((Button) view).setText("Stop Record");
        }
    }

    /**
     * Asks the app thread to sync the current session by its id. Nothing happens without an active
     * session or before ready.
     */
    public void doShowSessionDetail(View view) {
        if (!ready)
            return;
        final Session session = getBkInterface().getAccount();
        if (session != null) {
            getAppThread().syncSession(getEventTypeId(), session.getSessionId());
        }
    }

    /**
     * Requests the pcm upload and marks the button as busy. Message 107 later replaces the text
     * with the result.
     */
    public void doUploadDebugFiles(View view) {
        final CallServiceThread appThread = getAppThread();
        if (appThread != null) {
            appThread.uploadDebugFiles(getEventTypeId());
            ((Button) view).setText("Uploading pcm...");
            ((Button) view).setTextColor(getColorRes(R.color.half_transparent_blue));
        }
    }

    /**
     * Opens the nickname editor with the current nickname. The tag lookup blocks a second copy,
     * and the same tag routes the result in onEditConfirm.
     */
    public void onClickEditNick(View v) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("update_profile_name") != null)
            return; // only one

        final String placeHolder = getString(R.string.label_set_nickname_placeholder);
        final SingleLineEditDialogFragment editFragment = SingleLineEditDialogFragment.newInstance(
                getString(R.string.label_set_nickname), getCallSession().getNickname(), placeHolder);
        editFragment.show(fm, "update_profile_name");
        trackDialog(editFragment);
    }

    /**
     * Gives the back area a grey touch highlight.
     */
    private void setupBackTouch() {
        final View back = findViewById(R.id.back_container);
        back.setOnTouchListener(new ColorTouchListener(back, getColorRes(R.color.new_theme_grey_a)));
    }

    /**
     * Blurs the profile photo with radius 25 on a background thread, then crops it and sets it as
     * the header background on the UI thread. The passed bitmap is recycled in doInBackground, so
     * the caller must not use it afterwards.
     */
    private void setBlurredBackground(Bitmap bitmap) {
        AsyncTask<Bitmap, Integer, Bitmap> task = new AsyncTask<Bitmap, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                Bitmap original = params[0];
                android.graphics.Bitmap blurredBitmap = BlurUtils.blurBitmap(getApplicationContext(), original, 25);

                // Make sure blurring produced no errors.
                if (original == null || blurredBitmap == null) {
                    // After cancel(true), AsyncTask calls onCancelled with the result instead of
                    // onPostExecute, so a failed blur never reaches the view.
                    cancel(true);
                }

                if (original != null) {
                    // The source is recycled on both paths. Only the blurred copy lives on.
                    original.recycle();
                }

                return blurredBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                Bitmap background = result;
                int[] screenSize = DensityUtil.getScreenSize(ActivitySettings.this);
                // The crop uses the second value from getScreenSize and a height of 210 dp,
                // converted to pixels.
                background = BitmapUtils.cropToRatio(background,
                        screenSize[1], DensityUtil.dpToPx(ActivitySettings.this, 210.0f), true);
                findViewById(R.id.profile_container).setBackgroundDrawable(
                        new BitmapDrawable(getResources(), background));
            }

            @Override
            protected void onCancelled(Bitmap result) {
                // Frees the blurred bitmap, which may be non-null when only the original was
                // missing.
                recycleBitmap(result);
            }

            private void recycleBitmap(Bitmap bitmap) {
                if (bitmap != null)
                    bitmap.recycle();
            }

        };

        task.execute(bitmap);
    }

    public void onClickCheckUpdate(View view) {
        // Builds not published on Google Play check for updates themselves, and the reply arrives
        // as message 113 or 112. Other builds open the store page for "cc.alnerex".
        if (UiConstants.IS_NON_GOOGLE_PLAY) {
            showLoading();
            UpgradeManager.checkForUpdates(getAppThread(), true, false);
        } else {
            final String appPackageName = "cc.alnerex";
            final Uri uri = Uri.parse("market://details?id=" + appPackageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Shows the upgrade dialog. On confirm over mobile data, the user is asked first and the
     * download parameters go into a Bundle that handleAction reads back. On other connections the
     * download starts at once.
     */
    protected void promptAppUpdate(final String url,
                                   final boolean isForced, final int version, final int rawSize,
                                   final String md5, final String whatsnew, String releaseNotes) {
        final ConfirmUpgradeDialog dialog = ConfirmUpgradeDialog.newInstance(
                new ConfirmUpgradeDialog.ConfirmUpgradeListener() {

                    @Override
                    public void onConfirmUpgrade() {
                        if (NetworkStates.isMobileDataConnected()) {
                            // Same bytes-to-MB rounding as message 109. A rawSize of 3,145,728
                            // gives 3.0.
                            float fileSize = Math.round(1.0f * rawSize / 1024 / 1024 * 100) / 100.0f;
                            final String message = getString(R.string.msg_download_via_cellular_data,
                                    String.valueOf(fileSize));
                            final Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putInt("version", version);
                            bundle.putInt("rawSize", rawSize);
                            bundle.putString("md5", md5);
                            bundle.putString("id", whatsnew);
                            presentDialog("confirm_using_cellular_data", null, message, false, false, bundle);
                        } else {
                            showLoading();
                            UpgradeManager.startDownload(getAppThread(), url, version, rawSize, md5, whatsnew);
                        }
                    }

                    @Override
                    public void onCancelUpgrade() {
                        // Declining a forced update shuts down the session. Declining an optional
                        // one does nothing.
                        if (isForced) {
                            try {
                                getBkInterface().getSessionService().shutdown();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }, false, isForced, version, releaseNotes);
        dialog.show(getFragmentManager(), "tag_updates_confirm");
        // Set after show. A forced update cannot be dismissed with back or an outside tap.
        dialog.setCancelable(!isForced);
    }

    public void onClickUserTerms(View view) {
        openWebPage(getString(R.string.usage_terms_url), getString(R.string.terms_of_use));
    }

    public void onClickPrivatePolicy(View view) {
        openWebPage(getString(R.string.privacy_terms_url), getString(R.string.privacy_policy));
    }

    /**
     * Records the analytics event, then asks the app thread to compress and upload the logs if
     * that thread exists.
     */
    public void onClickUploadLogs(View view) {
        AnalyticsBridge.getInstance().trackEvent("set_upload");
        final CallServiceThread appThread = getAppThread();
        if (appThread != null) {
            appThread.compressAndUploadLogs(getEventTypeId());
        }
    }

    public void onClickPermission(View v) {
        startActivity(new Intent(this, ActivityPermissions.class));
    }

    /**
     * Offers camera or gallery. The tag check keeps a single dialog, and the transaction is
     * committed allowing state loss so it does not throw after onSaveInstanceState.
     */
    public void onClickSelfPhoto(View v) {
        AnalyticsBridge.getInstance().trackEvent("set_self");
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("show_set_photo_option_dialog") != null)
            return; // only one

        final PhotoOptionDialog photoDialog = PhotoOptionDialog.newInstance(this, new PhotoOptionDialog.PhotoOptionListener() {

            @Override
            public void onTakePhoto() {
                // Stores the camera output Uri so onActivityResult can find the captured file.
                photoUri = ActivityUtil.takePhoto(ActivitySettings.this);
            }

            @Override
            public void onChoosePhoto() {
                ActivityUtil.pickPhoto(ActivitySettings.this);
            }

        });
        photoDialog.setCancelable(true);
        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(photoDialog, "show_set_photo_option_dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs the photo pipeline in two rounds. A camera or gallery result is sent to the crop
     * activity at the avatar size. The crop result is saved to internal storage, decoded again to
     * check it, stored as the profile photo and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Converts the avatar dimension from pixels back to dp. The int cast drops any fraction
        // before dpToPx converts it again.
        final int size = (int) (getResources().getDimension(R.dimen.settings_photo_avatar_size) / getResources()
                .getDisplayMetrics().density);
        final int edge = DensityUtil.dpToPx(this, size);
        Uri source = null;
        switch (requestCode) {
            case ActivityUtil.REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    source = photoUri;
                } else {
                    return;
                }
                break;

            case ActivityUtil.REQUEST_PICK_PHOTO:
                // A gallery result without data, or with any result other than RESULT_OK, ends the
                // flow here.
                if (resultCode == RESULT_OK && data != null) {
                    source = data.getData();
                } else {
                    return;
                }
                break;
            case ActivityUtil.REQUEST_CROP_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    // The crop result may carry the bitmap in the "data" extra or only a file Uri.
                    // The Uri path is decoded only when the extra is missing.
                    Bitmap bitmap = data.getParcelableExtra("data");
                    final Uri uri = data.getData();
                    if (bitmap == null && uri != null) {
                        bitmap = BitmapFactory.decodeFile(uri.getPath());
                    }
                    // The name depends only on the account id, so every new crop overwrites the
                    // same file.
                    final String name = String.valueOf(getAccountId()).hashCode() + ".jpg";
                    final File file = new File(getFilesDir(), name);
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        // If no bitmap was obtained, this call throws NullPointerException. The
                        // general catch logs it, and the re-decode below then returns null and
                        // stops the flow.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } catch (Exception e) {
                        logger.error(Log.getStackTraceString(e));
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                logger.warn(Log.getStackTraceString(e));
                            }
                        }
                    }

                    // Local Uri of the saved file. It shadows the photoUri field, which is left as
                    // it is.
                    final Uri photoUri = Uri.fromFile(file);
                    try {
                        InputStream stream = getContentResolver().openInputStream(photoUri);
                        try {
                            bitmap = BitmapFactory.decodeStream(stream);
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    logger.warn(Log.getStackTraceString(e));
                                }
                            }
                        }
                        // A file that cannot be decoded stops here, so no profile update or upload
                        // is made.
                        if (bitmap == null) return;
                        // The local photo and profile update are applied before the connection
                        // check. Offline, the new photo is kept locally but not uploaded.
                        AccountStore.setPhotoUri(photoUri.toString());
                        getAppThread().updateProfile(getEventTypeId(), null, false);
                        if (checkConnectionAndNotify())
                            return;
                        ApiClient.uploadPhoto(getAccountId(), getSessionKey(), file,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        logger.debug("BKNET upload photo response " + response);
                                        try {
                                            // A missing "success" key counts as failure. On
                                            // success, the server's picPath is passed to
                                            // AccountStore.updateNickname with a null name.
                                            if (response.has("success") && response.getBoolean("success")) {
                                                AccountStore.updateNickname(null, response.getString("picPath"));
                                            } else {
                                                showLongToast(getString(R.string.upload_photo_fail));
                                            }
                                        } catch (JSONException e) {
                                            logger.warn(Log.getStackTraceString(e));
                                        }
                                    }

                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        logger.debug("BKNET upload photo error " + error);
                                        showLongToast(ErrorMessages.getErrorMessage(error, ActivitySettings.this));
                                    }

                                });
                    } catch (FileNotFoundException e) {
                        logger.warn(Log.getStackTraceString(e));
                    }
                }
                // The crop round always ends here, so the cropped image is not sent to the crop
                // activity again.
                return;
            default:
                return;
        }
        // Reached only by the camera and gallery results, with a non-null source from the gallery.
        ActivityUtil.cropPhoto(this, source, edge, edge);
    }

    public void onClickBalance(View v) {
        AnalyticsBridge.getInstance().trackEvent("set_balance");
        startActivity(new Intent(this, ActivityBalance.class));
    }

    public void onClickChangePassword(View view) {
        startActivity(new Intent(this, ActivityChangePassword.class));
    }

    /**
     * With an active call, or an echo test whose meetup id equals Constants.logTag, the user must
     * confirm first. The session id goes into the bundle that handleAction reads. Without a
     * session, the shutdown runs on a new thread and the click returns at once.
     */
    public void onClickLogout(View v) {
        AnalyticsBridge.getInstance().trackEvent("set_signOut");
        final Session session = getBkInterface().getAccount();
        if (session != null) {
            final String currentSession = session.getSessionId();
            final boolean isEchoTest = PhoneUtils.equalsNullSafe(session.getMeetupId(), Constants.logTag);
            final Bundle bundle = new Bundle();
            bundle.putString("currentSession", currentSession);
            presentDialog("confirm_switch_call", null,
                    getString(isEchoTest ? R.string.confirm_switch_stop_echo_logout
                            : R.string.confirm_switch_call_logout),
                    R.string.label_yes, false, false, bundle);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getBkInterface().getSessionService().shutdown();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void onClickFacebook(View view) {
        openUrl(getString(R.string.alnerex_on_facebook_url));
    }

    public void onClickTwitter(View view) {
        openUrl(getString(R.string.alnerex_on_twitter_url));
    }

    /**
     * Opens the store entry for this package in its own task without history. If no app handles
     * market: links, it falls back to the web store page.
     */
    public void onClickRateApp(View view) {
        final String appPackageName = getPackageName();
        final Uri uri = Uri.parse("market://details?id=" + appPackageName);
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + appPackageName)));
        }
    }

    // tapping the version five times enters engineering mode in standalone builds
    public void onClickVersion(View view) {
        logger.debug("onClickVersion " + this.versionTapCount + " false standalone");
        if (!"standalone".equals("okcall")) {
            return;
        }
        // Tap 3 shows "need 2 more" and tap 5 enters engineering mode. Tap 6 shows the "already
        // in" toast and pushes the count to 6. Every tap after that returns at once.
        final int count = this.versionTapCount;
        if (count > 5) {
            return;
        }
        if (count == 5) {
            showLongToast("You are already in engineering mode!");
            this.versionTapCount++;
        } else {
            this.versionTapCount = count + 1;
            if (this.versionTapCount == 5) {
                showLongToast("You are now in engineering mode... ^_^");
                showEngineeringMode();
            } else if (this.versionTapCount == 3) {
                showShortToast("Need " + (5 - this.versionTapCount) + " more times...");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a valid ticket or an app thread, no layout is set and no callbacks are
        // registered. The screen stays empty and only a warning is logged.
        if (!isTicketValid() || getAppThread() == null) {
            logger.warn("onCreate " + !isTicketValid() + " " + getAppThread());
        } else {
            setContentView(R.layout.activity_settings);
            // The same mask is unregistered in onDestroy under the same condition, so registration
            // and unregistration stay paired.
            registerEventCallback2(16809984 | 8388608);
            checkTicketValid();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the check in onCreate, so it only unregisters what onCreate registered.
        if (!isTicketValid() || getAppThread() == null)
            logger.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
        else
            unregisterEventCallback2(16809984 | 8388608);
    }

    @Override
    protected int getEventTypeId() {
        // The hash of the simple class name gives the same id on every call and every instance. It
        // is passed with each request sent to the app thread.
        final int typeId = ActivitySettings.class.getSimpleName().hashCode();
        return typeId;
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Shows at most one engineering-mode dialog at a time for the given session, committed
     * allowing state loss.
     */
    private void showEngineeringModeDialog(final com.app.meetup.api.model.Session mgwSession) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("show_engineering_mode_dialog") != null)
            return; // only one

        final EngineeringModeDialog dialog = EngineeringModeDialog.newInstance(getCallSession(), mgwSession);
        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "show_engineering_mode_dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Asks the server about one payment order. A SUCCESS status credits points times 100 to the
     * stored balance; 5 points adds 500. The balance view is then refreshed through code 36.
     * SYSTEMERROR, USERPAYING, success false or a network error hand the id to cacheString. Any
     * other status drops it.
     */
    private void queryWeChatOrder(final String ot) {
        ApiClient.enqueueStringRequest(getAccountId(), getSessionKey(), ot, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject dataObject) {
                logger.debug("queryOrderWeChat onResponse " + dataObject);
                try {
                    if (dataObject.getBoolean("success")) {
                        final String status = dataObject.getString("status");
                        if (PhoneUtils.equalsNullSafe(status, "SUCCESS")) {
                            final int points = dataObject.getInt("points");
                            final int balance = AccountStore.getBalance() + points * 100;
                            AccountStore.setBalance(balance);
                            getAppThread().notifyUiSimple(0, 36);
                        } else if (PhoneUtils.equalsNullSafe(status, "SYSTEMERROR")
                                || PhoneUtils.equalsNullSafe(status, "USERPAYING")) {
                            cacheString(ot);
                        }
                    } else {
                        cacheString(ot);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed, and the order id is not handed to
                    // cacheString.
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.debug("queryOrderWeChat onErrorResponse " + error);
                cacheString(ot);
            }
        });
    }
}

/*
 * Routes a chosen share channel id to one of several share paths (WeChat, QQ or Qzone, SMS,
 * Facebook, Twitter), each of which reads the activity from a soft reference and returns when it
 * has been cleared. initShareSdks must run first: it creates the Tencent instance, the WeChat API
 * on the activity's app thread, and the Facebook CallbackManager that the login and share
 * callbacks register with. Results of launched activities come back through handleActivityResult,
 * which reports completed Twitter shares, sets postedToFacebook from Facebook result extras and
 * forwards the result to the Facebook and Tencent SDKs. release stops the access token tracker.
 */
package cc.alnerex.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cc.alnerex.R;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.ui.settings.dialog.FacebookLoginDialog;
import cc.alnerex.util.PhoneUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates 分享 for an activity; holds a soft reference to the activity.
 */
public class ShareHelper {
    private final static Logger logger = LoggerFactory.getLogger(ShareHelper.class);

    /**
     * Every method that needs the activity calls get() on this and returns early on null.
     */
    SoftReference<BaseBackendActivity> activityRef;

    /**
     * Set true by handleActivityResult from Facebook result extras, read by the share dialog
     * callback to decide whether to report, and cleared on cancel and at the end of
     * shareToFacebook.
     */
    private boolean postedToFacebook;

    /**
     * Created by initShareSdks; shareToQQOrQzone uses it without a null check, so that call must
     * come first.
     */
    private Tencent tencent;

    /**
     * Created by initShareSdks; both Facebook callbacks register with it, and handleActivityResult
     * feeds it every activity result.
     */
    private CallbackManager callbackManager;

    /**
     * Created in initShareSdks and stopped in release; its token change callback does nothing.
     */
    AccessTokenTracker accessTokenTracker;

    public ShareHelper(BaseBackendActivity activity) {
        activityRef = new SoftReference<BaseBackendActivity>(activity);
    }

    /**
     * 分享到微信
     *
     * @param toTimeline
     */
    private void shareToWeChat(boolean toTimeline) {
        BaseBackendActivity act = activityRef.get();
        if (act == null) {
            return;
        }
        // The WeChat API object lives on the app thread, so without one there is nothing to send
        // through, and the method returns without a toast.
        if (act.getAppThread() == null) {
            return;
        }
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://share.example/dl";
        // toTimeline selects one title and body pair for the timeline and another for a single
        // chat.
        String title = act.getString(toTimeline ? R.string.share_app_title_2 : R.string.share_app_text_4);
        String body = act.getString(toTimeline ? R.string.share_app_text_2 : R.string.share_app_text_5);
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = body;
        // 设置缩略图
        Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_launcher_for_share);
        // The bitmap is used only here, so it is recycled once encoded.
        msg.thumbData = toPngBytes(bmp, true);
        // 构造一个Req
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type followed by the current milliseconds, e.g. type "webpage" at
        // 1234 ms gives "webpage1234".
        req.transaction = buildTransactionId("webpage");
        req.message = msg;
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A false return from sendReq shows the not-installed tip; on success the app thread
        // records 1 for a timeline share or 2 for a chat share.
        if (!act.getAppThread().wxApi.sendReq(req)) {
            act.showLongToast(act.getString(R.string.wechat_not_installed_tip));
        } else {
            act.getAppThread().wechatShareType = toTimeline ? 1 : 2;
        }
    }

    private String buildTransactionId(final String type) {
        // A null type yields the milliseconds alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * @param bmp
     * @param recycle
     * @return the bitmap as PNG bytes
     */
    private byte[] toPngBytes(final Bitmap bmp, boolean recycle) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // With recycle true the caller must not use bmp afterwards; compress has already written
        // all bytes to the stream.
        if (recycle) {
            bmp.recycle();
        }
        byte[] result = stream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, and any exception is only printed.
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 分享到QQ， QZone
     *
     * @param toQzone
     */
    private void shareToQQOrQzone(boolean toQzone) {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        ArrayList<String> imgUrlList = new ArrayList<String>();
        imgUrlList.add("http://img.share.example/res/share/app_2016_3.png");
        // onComplete reports 10004 for Qzone or 10007 for QQ; errors are only logged, except error
        // code -6, which also shows a toast.
        final IUiListener listener = new IUiListener() {
            @Override
            public void onCancel() {
                ShareHelper.logger.debug("shareToQZone onCancel");
            }

            @Override
            public void onComplete(Object response) {
                ShareHelper.logger.debug("shareToQZone onComplete " + response);
                activity.reportShareAction(toQzone ? 10004 : 10007);
            }

            @Override
            public void onError(UiError e) {
                ShareHelper.logger.error("shareToQZone onError " + e.errorCode + " " + e.errorDetail
                        + " " + e.errorMessage);
                if (e.errorCode == -6) {
                    activity.showLongToast(activity.getString(R.string.qzone_open_internet_explorer_fail));
                }
            }
        };

        // Both branches send the same req_type, title, summary and link; Qzone takes the image as
        // a list of URLs, QQ takes one URL string plus the app name.
        Bundle params = new Bundle();
        if (toQzone) {
            params.putInt("req_type", 1);
            params.putString("title", activity.getString(R.string.share_app_title_2));
            params.putString("summary", activity.getString(R.string.share_app_text_2));
            params.putString("targetUrl", "http://share.example/dl");
            params.putStringArrayList("imageUrl", imgUrlList);
            tencent.shareToQzone(activity, params, listener);
        } else {
            params.putInt("req_type", 1);
            params.putString("title", activity.getString(R.string.share_app_title_2));
            params.putString("summary", activity.getString(R.string.share_app_text_2));
            params.putString("targetUrl", "http://share.example/dl");
            params.putString("imageUrl",
                    "http://img.share.example/res/share/app_2016_3.png");
            params.putString("appName", activity.getString(R.string.app_name));
            tencent.shareToQQ(activity, params, listener);
        }
    }

    private void inviteBySms() {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // This intent is only a probe to check that some activity handles an sms: ACTION_SENDTO;
        // the message itself is built by sendInviteSms with an empty number.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("sms:" + activity.getPhoneNumber()));
        intent.putExtra("sms_body", "");

        if (activity.isIntentResolvable(intent)) {
            // The body is the inviteMsg string with the download link filled in.
            sendInviteSms("", activity.getString(R.string.inviteMsg, "http://share.example/dl"));
        } else {
            logger.debug("can't found activities for Intent.ACTION_SENDTO");
            activity.showLongToast(activity.getString(R.string.device_not_support_sms));
        }
    }

    private void sendInviteSms(final String phoneNumber, final String body) {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            logger.debug("sendInviteSMS " + phoneNumber + " " + body);
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("sms:" + phoneNumber));
            intent.putExtra("sms_body", body);
            intent.putExtra("exit_on_sent", true);
            // handleActivityResult has no branch of its own for request code 19385; the result
            // only reaches the Facebook and Tencent forwarding.
            activity.startActivityForResult(intent, 19385);
        } catch (ActivityNotFoundException e) {
            logger.warn("ActivityNotFoundException " + Log.getStackTraceString(e));
            activity.showLongToast(activity.getString(R.string.device_not_support_sms));
        }
    }

    /**
     * Shows the Facebook login dialog before shareToFacebook.
     */
    private void loginWithFacebook() {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // onLogin starts a read login and then a publish login and registers a result callback,
        // while onLogout goes straight to shareToFacebook.
        FacebookLoginDialog dialog = FacebookLoginDialog.newInstance(new FacebookLoginDialog.Listener() {
            @Override
            public void onLogin() {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
                LoginManager.getInstance().logInWithPublishPermissions(activity,
                        Arrays.asList("publish_actions"));
                // The callback is tied to callbackManager, so it fires only when
                // handleActivityResult forwards the login result; on success it fetches the user's
                // profile asynchronously and only logs any error.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
                    public void handleLoginResult(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                logger.debug("FB onCompleted json " + object + " " + response);
                                FacebookRequestError requestError = response.getError();
                                if (requestError != null) {
                                    logger.error("login FB error " + requestError);
                                }
                            }
                        });
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        logger.debug("FB onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        logger.error("FB onError " + error);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        handleLoginResult((LoginResult)result);
                    }
                });
            }

            @Override
            public void onCancel() {
                logger.debug("FB onCancelClicked");
            }

            @Override
            public void onLogout() {
                logger.debug("FB onShareClicked");
                shareToFacebook();
            }
        });

        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost of it not being restored with that state.
        final FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(dialog, "show_facebook_login_dialog");
        transaction.commitAllowingStateLoss();
    }

    /**
     * 分享到Facebook
     */
    private void shareToFacebook() {
        logger.debug("FB shareToFacebook");
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // When the share dialog cannot show link content, nothing is shown and nothing is
        // reported.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://share.example/dl"))
                    .setImageUrl(Uri.parse("http://img.share.example/res/share/app_2016_3.png"))
                    .setContentTitle(activity.getString(R.string.app_name))
                    .setContentDescription(activity.getString(R.string.share_app_text_3))
                    .build();
            final ShareDialog _shareDialog = new ShareDialog(activity);
            // On success 10001 is reported when the result has a non-blank post id or
            // postedToFacebook was set from the activity result extras; cancel clears the flag.
            _shareDialog.registerCallback(callbackManager, new FacebookCallback() {
                public void handleShareResult(Sharer.Result result) {
                    logger.debug("FB onSuccess postId " + result.getPostId() + " " + postedToFacebook);
                    if (!PhoneUtils.isBlank(result.getPostId())
                            || postedToFacebook) {
                        activity.reportShareAction(10001);
                    }
                }

                @Override
                public void onCancel() {
                    logger.debug("FB onCancel");
                    postedToFacebook = false;
                }

                @Override
                public void onError(FacebookException error) {
                    logger.error("FB onError " + error);
                }

                @Override
                public void onSuccess(Object obj) {
                    handleShareResult((Sharer.Result) obj);
                }
            });
            _shareDialog.show(linkContent);
        }
        // Runs whether or not the dialog was shown.
        postedToFacebook = false;
    }

    private void shareToTwitter() {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            // The launched intent uses request code 1, which handleActivityResult reports as 10002
            // when the result is RESULT_OK.
            Intent intent = new TweetComposer.Builder(activity)
                    .url(new URL("http://share.example/dl"))
                    .text(activity.getString(R.string.share_app_text_3))
                    .image(Uri.parse("android.resource://cc.alnerex/drawable/ic_launcher_for_share"))
                    .createIntent();
            activity.startActivityForResult(intent, 1);
        } catch (MalformedURLException e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    public void initShareSdks() {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // common steps before using shares SDK: initialize api instance(in the activity class) and get result from activity callback
        // qq
        tencent = Tencent.createInstance(activity.getString(R.string.qq_app_id),
                AppProcContext.getApplication());
        // weixin
        if (activity.getAppThread() != null && activity.getAppThread().wxApi == null) {
            final String appId = activity.getString(R.string.wechat_app_id);
            activity.getAppThread().wxApi = WXAPIFactory.createWXAPI(AppProcContext.getApplication(), appId, true);
            activity.getAppThread().wxApi.registerApp(appId);
        }
        // facebook
        FacebookSdk.sdkInitialize(AppProcContext.getApplication());
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                // empty
            }
        };
    }

    /**
     * Ids not listed do nothing; channel_8 goes through the login dialog rather than sharing
     * directly.
     */
    public void onChannelSelected(final int id) {
        switch (id) {
            case R.id.channel_7:
                shareToTwitter();
                break;
            case R.id.channel_1:
                shareToWeChat(false);
                break;
            case R.id.channel_2:
                shareToQQOrQzone(false);
                break;
            case R.id.channel_4:
                shareToWeChat(true);
                break;
            case R.id.channel_5:
                shareToQQOrQzone(true);
                break;
            case R.id.channel_3:
                inviteBySms();
                break;
            case R.id.channel_8:
                // this function should after initShareSdks() invoked
                loginWithFacebook();
                break;
        }
    }

    public void handleActivityResult(final int requestCode, int resultCode, final Intent data) {
        final BaseBackendActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Request code 1 is the one shareToTwitter passes to startActivityForResult.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            activity.reportShareAction(10002);
        }

        // With RESULT_OK, either a completionGesture of "post" or a non-blank post_id sets
        // postedToFacebook; a missing completionGesture becomes the string "null" through
        // String.valueOf and does not match.
        if (requestCode == 64207
                            && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            Object results = extras.get("com.facebook.platform.protocol.RESULT_ARGS");
            if (results != null && results instanceof Bundle) {
                Bundle resultsBundle = (Bundle)results;
                if (PhoneUtils.equalsNullSafe(String.valueOf(resultsBundle.get("completionGesture")), "post")) {
                    postedToFacebook = true;
                }
                if (!PhoneUtils.isBlank(resultsBundle.getString("post_id"))) {
                    postedToFacebook = true;
                }
            }
        }
        // Forwarded after postedToFacebook is updated, so any share callback this triggers sees
        // the new value; callbackManager exists only after initShareSdks has run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // QQ and Qzone report their share through the SDK, which needs the result handed on.
        if (tencent != null) {
            tencent.onActivityResultData(requestCode, resultCode, data);
        }
    }

    /**
     * Only the token tracker is stopped here; the other SDK objects stay as they are.
     */
    public void release() {
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
    }
}

/*
 * Lets the user choose a profile picture during account setup and then moves on to the nickname
 * screen. setupViews fills the image from the contact that matches the intent's country prefix
 * plus phone, falling back to the device profile rows. Tapping the image offers camera or gallery,
 * and onActivityResult chains the results: gallery (101) and camera (102) results go to cropping,
 * and the crop result (103) becomes the photo field and enables the next button. onClickNext
 * uploads that bitmap and opens the nickname screen, while skip opens it directly. The camera
 * target photoUri survives activity recreation through the saved instance state.
 */
package cc.alnerex.ui.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.gcm.GcmRegistrar;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.PhotoOptionDialog;
import cc.alnerex.util.ActivityUtil;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySetPhoto extends BaseActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ActivitySetPhoto.class);

    /**
     * Contact or profile display name found by setupViews, forwarded to the nickname screen as the
     * "nick" extra.
     */
    private String nick = null;
    /**
     * Cropped bitmap from request 103; stays null when the user keeps the contact photo, which
     * makes uploadPhoto return at once.
     */
    private Bitmap photo = null;
    /**
     * Output URI handed to the camera app, read back when the camera result (102) is sent to
     * cropping.
     */
    private Uri photoUri;

    /**
     * Writes the bitmap to app-private storage and decodes the file back, so the URI is stored and
     * the upload sent only if the saved file can be read as an image.
     */
    private void uploadPhoto(Bitmap photo) {
        if (photo == null)
            return;

        UserInfo user = AppPrefs.getInstance().getUserInfo();
        // The name is the hash of the user id's decimal text, so it stays the same for one user
        // and each upload replaces the earlier file; for user id 42, "42".hashCode() is 52*31+50 =
        // 1662, giving "1662.jpg".
        String fileName = String.valueOf(user.userId).hashCode() + ".jpg";
        File resizeFile = new File(getFilesDir(), fileName);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(resizeFile);
            photo.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LOG.warn(Log.getStackTraceString(e));
                }
            }
        }
        Uri imageUri = Uri.fromFile(resizeFile);
        // check the file can open
        ContentResolver cr = getContentResolver();
        try {
            InputStream in = cr.openInputStream(imageUri);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {
                LOG.warn(Log.getStackTraceString(e));
            }
            // A null decode means the write failed or produced no image, so nothing is recorded or
            // uploaded.
            if (bmp != null) {
                AccountStore.setPhotoUri(imageUri.toString());

                ApiClient.uploadPhoto(user.userId,
                        user.ticket,
                        resizeFile,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                LOG.debug("BKNET upload photo response " + response);
                                try {
                                    // Success needs a "success" key that is true; a missing
                                    // "picPath" then throws and is only logged, leaving the stored
                                    // nickname data unchanged.
                                    if (response.has("success") && response.getBoolean("success"))
                                        AccountStore.updateNickname(null, response.getString("picPath"));
                                    else
                                        showLongToast(getString(R.string.upload_photo_fail));
                                } catch (JSONException e) {
                                    LOG.warn(Log.getStackTraceString(e));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LOG.warn("BKNET upload photo error " + error);
                                showLongToast(ErrorMessages.getErrorMessage(error, ActivitySetPhoto.this));
                            }
                        });
            }
        } catch (FileNotFoundException e) {
            LOG.error(Log.getStackTraceString(e));
        }
    }

    private void setupViews() {
        ImageView photoView = (ImageView) findViewById(R.id.set_photo);
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        String cc = intent.getStringExtra("countryPrefix");
        // Same concatenation as the phone key that ContactsQuery looks up for both the photo and
        // the name.
        String address = cc + phone;

        String photoUri = ContactsQuery.getContactPhotoUri(this, address);
        nick = ContactsQuery.getContactName(this, address);
        // The profile rows are scanned only for whichever value is still blank; each is taken from
        // the first row with a non-blank value, and the loop stops once both are filled.
        if (PhoneUtils.isBlank(photoUri) || PhoneUtils.isBlank(nick)) {
            Iterator<android.support.v4.util.ArrayMap<String, Object>> iter = ContactsQuery.queryUserProfile().iterator();
            while (iter.hasNext()) {
                android.support.v4.util.ArrayMap<String, Object> row = iter.next();
                if (PhoneUtils.isBlank(photoUri) && !PhoneUtils.isBlank((String) row.get("photo_thumb_uri")))
                    photoUri = (String) row.get("photo_thumb_uri");
                if (PhoneUtils.isBlank(nick) && !PhoneUtils.isBlank((String) row.get("display_name")))
                    nick = (String) row.get("display_name");
                if (!PhoneUtils.isBlank(photoUri) && !PhoneUtils.isBlank(nick))
                    break;
            }
        }

        // A null photo URI falls back to a bundled resource URI so the view still shows an image.
        photoView.setImageURI(Uri.parse(photoUri != null ? photoUri : "android.resource://cc.alnerex/2131230883"));

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // The tag check stops repeated taps from stacking several option dialogs.
                if (fm.findFragmentByTag("show_set_photo_option_dialog") != null)
                    return;

                PhotoOptionDialog dialog = PhotoOptionDialog.newInstance(ActivitySetPhoto.this, new PhotoOptionDialog.PhotoOptionListener() {

                    @Override
                    public void onTakePhoto() {
                        // The returned URI is kept because the camera result (102) carries no
                        // image location of its own and cropPhoto needs it.
                        ActivitySetPhoto.this.photoUri = ActivityUtil.takePhoto(ActivitySetPhoto.this);
                    }

                    @Override
                    public void onChoosePhoto() {
                        ActivityUtil.pickPhoto(ActivitySetPhoto.this);
                    }
                });
                dialog.setCancelable(true);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dialog, "show_set_photo_option_dialog");
                // Allowing state loss lets the dialog be added even after the activity state was
                // saved; such a dialog may then not be restored.
                ft.commitAllowingStateLoss();
            }
        });

        // Next is enabled up front only when an existing photo was found; otherwise it becomes
        // clickable only after a crop result.
        if (!PhoneUtils.isBlank(photoUri)) {
            Button button = (Button) findViewById(R.id.button_next);
            button.setBackgroundResource(R.drawable.new_theme_account_button_bg);
            button.setClickable(true);
        }
    }

    private void openNickPage() {
        Intent intent = getIntent();

        Intent newIntent = new Intent(this, ActivitySetNick.class);
        newIntent.putExtra("phone", intent.getStringExtra("phone"));
        newIntent.putExtra("countryPrefix", intent.getStringExtra("countryPrefix"));
        newIntent.putExtra("nick", nick);
        startActivity(newIntent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);

        // getDimension gives pixels, so dividing by density turns them into whole dp (truncated)
        // before DensityUtil.dpToPx, e.g. 128px at density 2 passes 64; the value is the square
        // crop size.
        final int ph = DensityUtil.dpToPx(this, (int) (getResources().getDimension(R.dimen.settings_photo_avatar_size) / getResources().getDisplayMetrics().density));

        switch (requestCode) {
        case 101:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                ActivityUtil.cropPhoto(this, uri, ph, ph);
            }
            break;

        case 103:
            LOG.debug("onActivityResult " + resultCode + " " + data + " " + photoUri);
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The cropper may return the bitmap inline as the "data" extra; if it does not,
                // the file at the result URI's path is decoded instead.
                photo = data.getParcelableExtra("data");
                Uri dataUri = data.getData();
                if (photo == null && dataUri != null) {
                    String uriPath = dataUri.getPath();
                    photo = BitmapFactory.decodeFile(uriPath);
                }

                ImageView photoView = (ImageView) findViewById(R.id.set_photo);
                photoView.setImageBitmap(photo);

                Button button = (Button) findViewById(R.id.button_next);
                button.setBackgroundResource(R.drawable.new_theme_account_button_bg);
                button.setClickable(true);
            }
            break;

        case 102:
            if (resultCode == Activity.RESULT_OK) {
                ActivityUtil.cropPhoto(this, photoUri, ph, ph);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The upload's listeners run after the nickname screen has already been started, so failures
     * show up only as toasts.
     */
    public void onClickNext(View v) {
        uploadPhoto(photo);
        openNickPage();
    }

    public void onClickSkip(View v) {
        openNickPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_photo);
        setupViews();
        // Restored after setupViews, which reads only its own local photoUri and not this field.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");

        Intent intent = getIntent();
        // GCM registration runs only when the caller sets the "checkGcm" extra.
        if (intent.getBooleanExtra("checkGcm", false)) {
            GcmRegistrar gcmRegistar = new GcmRegistrar(this);
            gcmRegistar.register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the cropped bitmap is held here, and it is recycled when the activity goes away.
        if (photo != null)
            photo.recycle();
    }

    @Override
    protected int getEventTypeId() {
        return 0;
    }

}

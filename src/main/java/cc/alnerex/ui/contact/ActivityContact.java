/*
 * Runs a contact picker screen whose list, search and pending selection live in
 * FragmentContactsList (fcl), and returns the chosen contacts as the "contacts_chosen" extra.
 * Typed numbers and picked contacts with uid 0 are sent to getOnlineStatus on the app thread, and
 * replies come back through dispatchEvent. dispatchEvent merges per-number Bundles into the
 * HashMap held as the tag of the android.R.id.empty view, which onContactsChanged, handleAction
 * and onActivityResult also read. A number needing a country check goes through a confirm dialog,
 * then either the country selector or fcl.addContact. A contact picked on request 19383 is stored
 * locally and uploaded.
 */
package cc.alnerex.ui.contact;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.core.Message2;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.contact.internal.ActivityCountrySelector;
import cc.alnerex.ui.contact.internal.ConfirmCountryDialog;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

import com.app.meetup.api.model.UserProfile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityContact extends BaseBackendActivity implements FragmentContactsList.OnContactsInteractionListener {
  private static final Logger logger = LoggerFactory.getLogger(ActivityContact.class);

  /**
   * Set to true only by an ACTION_SEARCH launch and never reset here. While true,
   * onSearchRequested returns false, so the system search box does not open on top of a search
   * that is already applied.
   */
  private boolean mSearch = false;

  FragmentContactsList fcl;
  ArrayList<Follower> existingMembers;

  @Override
  protected int getEventTypeId() {
    // Every instance yields the same value, the hash of the simple class name. It is passed as the
    // first argument of each app-thread request made here (syncRegisteredContact, getOnlineStatus,
    // uploadContacts).
    return ActivityContact.class.getSimpleName().hashCode();
  }

  /**
   * Search and dial launches overwrite "existed_members" on the intent itself with an empty list,
   * so callers cannot pass members in those modes. Any other action reads the extra. existingMembers is never
   * null after this method.
   */
  private void readExistingMembers() {
    Intent it = getIntent();
    String action = it.getAction();
    if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_DIAL.equals(action)) {
      it.putExtra("existed_members", new ArrayList<Follower>());
    }
    existingMembers = (ArrayList<Follower>) it.getSerializableExtra("existed_members");
    if (existingMembers == null) {
      existingMembers = new ArrayList<Follower>();
    }
  }

  /**
   * A dial launch carries a URI such as "tel:5551234"; the first four characters are cut, giving
   * "5551234". A blank string, or one of four characters or fewer, passes null to applySearch
   * instead. Actions other than search and dial leave the list's search untouched.
   */
  private void handleIntentAction() {
    String action = getIntent().getAction();
    if (Intent.ACTION_SEARCH.equals(action)) {
      String query = getIntent().getStringExtra(SearchManager.QUERY);
      mSearch = true;
      fcl.applySearch(query);
    } else if (Intent.ACTION_DIAL.equals(action)) {
      String query = getIntent().getDataString();
      if (PhoneUtils.isBlank(query) || query.length() <= 4) {
        query = null;
      } else {
        query = query.substring(4);
      }
      fcl.applySearch(query);
    }
  }

  @Override
  public boolean onSearchRequested() {
    return mSearch ? false : super.onSearchRequested();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When this check fails, layout, intent handling and event registration are all skipped.
    // onDestroy applies the same test before unregistering.
    if (!isTicketValid() || getAppThread() == null) {
      logger.warn("onCreate " + !isTicketValid() + " " + getAppThread());
      return;
    }

    setContentView(R.layout.activity_contact);
    initLayout();

    // Runs only after the content view is set, because handleIntentAction passes its query
    // straight to fcl.
    readExistingMembers();
    handleIntentAction();

    // onDestroy unregisters this same value, so the two calls must keep matching.
    registerEventCallback2(201326720);

    try {
      if (ready) {
        // Registered contacts are loaded only while the link is signed in and the account's
        // contacts are not yet uploaded.
        if (getBkInterface().getSessionService().isConnected() && !AccountStore.isContactsUploaded()) {
          getAppThread().syncRegisteredContact(getEventTypeId());
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (!isTicketValid() || getAppThread() == null) {
      logger.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
      return;
    }

    unregisterEventCallback2(201326720);
    logger.debug("onDestroy");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come first: readExistingMembers and handleIntentAction both read getIntent().
    // Clearing pendingContacts drops selections made under the previous launch before the list
    // reloads.
    setIntent(intent);
    readExistingMembers();

    fcl.pendingContacts.clear();
    fcl.refreshContacts();

    handleIntentAction();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Every resume schedules a reload 1000 ms later. It calls fcl.refreshContacts directly,
    // without the visibility check of the private refreshContacts helper.
    postDelayedToHandler(new Runnable() {
      @Override
      public void run() {
        fcl.refreshContacts();
      }
    }, 1000);
  }

  private void initLayout() {
  }

  public void onClickBack(View view) {
    onBackPressed();
  }

  public void onClickSelectCountry(View view) {
    openCountrySelector(2);
  }

  /**
   * Used only from onDoneClicked on dial launches, passing the same pending selection that goes
   * into the result.
   */
  private void openHome() {
    Intent it = new Intent(this, ActivityHome.class);
    it.putExtra("contacts_chosen", fcl.pendingContacts);
    startActivity(it);
    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
  }

  /**
   * Used after profile updates so that a hidden fragment is not reloaded.
   */
  private final void refreshContacts() {
    if (fcl.isVisible()) {
      fcl.refreshContacts();
    }
  }

  @Override
  public void onDoneClicked() {
    Intent it = new Intent();
    it.putExtra("contacts_chosen", fcl.pendingContacts);
    // An activity embedded in a parent sets the result on the parent, because the parent's result
    // is the one its caller receives.
    if (getParent() == null) {
      setResult(Activity.RESULT_OK, it);
    } else {
      getParent().setResult(Activity.RESULT_OK, it);
    }
    if (Intent.ACTION_DIAL.equals(getIntent().getAction())) {
      openHome();
    }
    finish();
  }

  @Override
  public void onContactsChanged() {
    // A lookup is sent only when libphonenumber calls the number possible and the tag map has no
    // entry for its raw input yet. The full form is '+', the country code and the national number.
    // For example, raw input "5551234567" with country code 1 gives "+15551234567", so two Users
    // are sent. Raw input "+15551234567" equals its full form, so only one is sent.
    Phonenumber.PhoneNumber parsedNumber = fcl.getParsedNumber();
    if (PhoneNumberUtil.getInstance().isPossibleNumber(parsedNumber)) {
      String number = parsedNumber.getRawInput();
      if (!((HashMap<String, Bundle>)
          findViewById(android.R.id.empty).getTag()).containsKey(number)) {
        ArrayList<User> users = new ArrayList<User>(2);
        users.add(new User(number, 0));
        StringBuilder fullNumberBuilder = new StringBuilder();
        fullNumberBuilder.append('+').append(parsedNumber.getCountryCode()).append(parsedNumber.getNationalNumber());
        String fullNumber = fullNumberBuilder.toString();
        if (!PhoneUtils.equalsNullSafe(fullNumber, number)) {
          users.add(new User(fullNumber, 0));
        }

        getAppThread().getOnlineStatus(getEventTypeId(), users, fcl.getRegionCode());
      }
    }
  }

  @Override
  public void onContactSelected(User contact, String defaultRegion) {
    // Contacts that already carry a nonzero uid are not looked up again.
    if (contact.getUid() == 0) {
      List<User> users = new ArrayList<User>(1);
      users.add(contact);
      getAppThread().getOnlineStatus(getEventTypeId(), users, defaultRegion);
    }
  }

  @Override
  public void handleAction(String tag, Bundle data) {
    super.handleAction(tag, data);
    if ("confirm_switch_to_phone_call".equals(tag)) {
      callPhoneNumber(data.getString("phone"));
    } else if ("show_country_confirm".equals(tag)) {
      // For "show_country_confirm", data holds the Bundle built in onCallRequested. A public
      // service number is only offered an ordinary phone call, through a second dialog tagged
      // "confirm_switch_to_phone_call", which leads back to the first branch above.
      if (data.getBoolean("is_public_service_number")) {
        String num = data.getString("_phe");
        Bundle args = new Bundle();
        args.putString("phone", num);
        showConfirmDialog("confirm_switch_to_phone_call",
            null,
            getString(R.string.number_only_phone_call_allowed, num),
            R.string.label_cancel, R.string.alert_dialog_call,
            false, args);
      } else {
        Follower usr = (Follower) data.getSerializable("_Usr");
        HashMap<String, Bundle> tag_ = (HashMap<String, Bundle>)
            findViewById(android.R.id.empty).getTag();
        // The tag map is keyed by the follower's current phone number. When an entry exists, its
        // uid, full number and status replace the follower's, and its nick and photo do so only
        // when not blank. Without an entry, the follower is added unchanged.
        Bundle more = tag_.get(usr.getPhoneNumber());
        if (more != null) {
          int ongoingUid = more.getInt("uid");
          int regStatus = more.getInt("regStatus");
          String fullPhoneNumber = more.getString("fullNumber");
          String nick = more.getString("nick");
          String photo = more.getString("userPhotoUri");
          usr.setUid(ongoingUid);
          usr.setPhoneNumber(fullPhoneNumber);
          usr.setRegStatus(regStatus);
          if (!PhoneUtils.isBlank(nick)) {
            usr.setNickname(nick);
          }
          if (!PhoneUtils.isBlank(photo)) {
            usr.setUserPhotoUri(photo);
          }
        }
        fcl.addContact(usr);
      }
    }
  }

  /**
   * Returns without showing anything while a fragment with the same tag is present, so repeated
   * requests never stack two dialogs under one tag.
   */
  private void showConfirmDialog(String TAG, Serializable obj, String msg,
      int negBtn, int posBtn, boolean cancelable, Bundle args) {
    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentByTag(TAG) != null) {
      return;
    }
    ConfirmCountryDialog fragment = ConfirmCountryDialog.newInstance(
        obj, msg, negBtn, posBtn, args);
    logger.debug("TAG_CONFIRM_COUNTRY " + fragment);
    fragment.showDialog(fm, TAG, false, cancelable);
    trackDialog(fragment);
  }

  private void openCountrySelector(int reqId) {
    Intent intent = new Intent(this, ActivityCountrySelector.class);
    intent.putExtra("from", reqId);
    // reqId 1 comes from the country confirm dialog and limits the list to alnerex-out countries.
    // reqId 2 comes from the country button. The "from" extra comes back with the result and
    // decides where it is applied.
    if (reqId == 1) {
      intent.putExtra("only_alnerex_out_countries", true);
    }
    // The reply is handled under request 19384 in onActivityResult.
    startActivityForResult(intent, 19384);
  }

  /**
   * handleAction reads "_phe" and "_Usr" back from these arguments.
   */
  @Override
  public void onCallRequested(String exchangeDial,
      String rawNumber, String leadingZeros, String countryPrefix, String regionCode, User newMember) {
    Bundle args = new Bundle();
    args.putString("raw", exchangeDial);
    args.putString("_phe", rawNumber);
    args.putString("_itz", leadingZeros);
    args.putString("_p^d", countryPrefix);
    args.putString("_pdc", regionCode);
    args.putSerializable("_Usr", newMember);

    StringBuilder msg = new StringBuilder();
    // A number without a leading '+' is shown with countryPrefix in front, separated by a space.
    if (!rawNumber.startsWith("+")) {
      msg.append(countryPrefix).append(' ');
    }
    msg.append(rawNumber);
    showConfirmDialog("show_country_confirm",
        null,
        getString(R.string.confirm_country_invalid_tip, msg.toString()),
        R.string.dialog_button_change_country_code,
        R.string.label_confirm,
        true, args);
  }

  @Override
  public void handleSettingsAction(String tag, boolean accepted, Bundle args) {
    super.handleSettingsAction(tag, accepted, args);
    // The country chosen here comes back with "from" 1 and is passed to the open confirm dialog
    // through updateNumber.
    if ("show_country_confirm".equals(tag)) {
      openCountrySelector(1);
    }
  }

  @Override
  public boolean dispatchEvent(int pageId, int eventId, Object... object) {
    // A true result from the superclass ends handling here. Every path through this method returns
    // true.
    if (super.dispatchEvent(pageId, eventId, object)) {
      logger.warn("not for this page " + pageId + " " + getEventTypeId());
      return true;
    }
    boolean handled = true;
    switch (eventId) {
    case 16: {
      if (((Message2) object[0]).code == 102) {
        finish();
      } break;
    }
    case 134217728: {
      // A false first element means object[1] holds per-number Bundles. They are merged into the
      // tag map, overwriting any existing entries for the same numbers, and the number preview is
      // then redrawn.
      if (!(Boolean) object[0]) {
        Map<String, Bundle> local = (Map<String, Bundle>) object[1];
        HashMap<String, Bundle> tag_ = (HashMap<String, Bundle>)
            findViewById(android.R.id.empty).getTag();
        for (String phone : local.keySet()) {
          tag_.put(phone, local.get(phone));
        }
        fcl.updateNumberPreview();
      } break;
    }
    // Code 23 carries the looked-up users in extra and their profiles in extra2.
    case 268435456: {
      Message2 msg = (Message2) object[0];
      if (msg.code == 13) {
        showShortToast(getString(R.string.msg_get_audio_focus_failed));
      } else if (msg.code == 23) {
        ArrayList<User> contacts = (ArrayList<User>) ((Message2) object[0]).extra;
        UserProfile[] profiles = (UserProfile[]) ((Message2) object[0]).extra2;
        if (!contacts.isEmpty()) {
          boolean updated = false;
          HashMap<String, Bundle> tag_ = (HashMap<String, Bundle>)
              findViewById(android.R.id.empty).getTag();
          if (profiles != null) {
            // Each profile is matched against every tag entry by uid, so one uid stored under
            // several numbers updates all of them. regStatus becomes 1 when the profile status is
            // 1, and -1 for any other status. A blank picture path stores a null photo URI.
            for (UserProfile pro : profiles) {
              int uid = pro.getId();
              int regStatus = pro.getStatus() == 1 ? 1 : -1;
              for (String phone : tag_.keySet()) {
                Bundle more = tag_.get(phone);
                if (more.getInt("uid") == uid) {
                  more.putString("nick", pro.getNick());
                  more.putInt("regStatus", regStatus);
                  more.putString("userPhotoUri",
                      PhoneUtils.isBlank(pro.getPicPath()) ? null
                          : Uri.fromFile(AvatarUtils.getExistingUserPhotoFile(uid, pro.getPicPath())).toString());
                  // Putting back an existing key only replaces its value, so it does not disturb
                  // the keySet iteration in progress.
                  tag_.put(phone, more);
                  updated = true;
                }
              }
            }
          }
          // The preview is redrawn only when some entry matched, but the list is refreshed for any
          // non-empty reply.
          if (updated) {
            fcl.updateNumberPreview();
          }
          logger.debug("USER_PROFILE_UPDATED " + tag_);
          refreshContacts();
        }
      } break;
    }
    default: break;
    }
    return handled;
  }

  @SneakyThrows
  @Override
  protected void onActivityResult(int reqId, int res, Intent data) {
    logger.debug("BKACT onActivityResult " + reqId + " " + res + " " + data);
    super.onActivityResult(reqId, res, data);
    switch (reqId) {
    // A missing "country_code" turns into "0". A missing "from" gives -99, and the result is then
    // ignored.
    case 19384: {
      if (data != null) {
        String iso = data.getStringExtra("country_iso");
        String code = Integer.toString(data.getIntExtra("country_code", 0));
        String name = data.getStringExtra("country_name");
        int from = data.getIntExtra("from", -99);
        switch (from) {
        case 1: {
          // Looked up by the tag that showConfirmDialog used for the country confirm dialog.
          ConfirmCountryDialog fragment = (ConfirmCountryDialog)
              getSupportFragmentManager()
              .findFragmentByTag("show_country_confirm");
          fragment.updateNumber(code, iso);
        } break;
        case 2: {
          fcl.setCountryInfo(iso, code, name);
        } break;
        default: break;
        }
      } break;
    }
    // A contact picked from the system contacts; each phone row of the cursor is stored, and all
    // of them are uploaded together after the loop.
    case 19383: {
      if (res == RESULT_OK && data != null) {
        Uri contactUri = data.getData();
        if (contactUri != null) {
          Cursor cr = ContactsQuery.queryContactPhones(this, contactUri);
          if (cr != null) {
            try {
              ArrayList<String> members = new ArrayList<String>();
              while (cr.moveToNext()) {
                long sysId = cr.getInt(cr.getColumnIndex(Phone._ID));
                String phoneticName = cr.getString(cr.getColumnIndex(Phone.SORT_KEY_PRIMARY));
                String phone = PhoneUtils.removeNonPhoneChars(cr.getString(cr.getColumnIndex(Phone.NUMBER)));
                String disName = cr.getString(cr.getColumnIndex(Phone.DISPLAY_NAME));
                String thumbUri = cr.getString(cr.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                String lookUpUri = ContactsContract.Contacts.getLookupUri(
                    cr.getLong(cr.getColumnIndex(Phone.CONTACT_ID)),
                    cr.getString(cr.getColumnIndex(Phone.LOOKUP_KEY))).toString();

                HashMap<String, Bundle> tag_ = (HashMap<String, Bundle>)
                    findViewById(android.R.id.empty).getTag();
                int ongoingUid;
                int regStatus;
                String nick;
                String userPhotoUri;
                PhoneNumberUtil phoneNumberHelper = PhoneNumberUtil.getInstance();
                // pNum and isoCode are filled only for numbers already in the tag map. For any
                // other number, pNum reaches updateUserContactInfo unparsed and isoCode stays
                // null.
                Phonenumber.PhoneNumber pNum = new Phonenumber.PhoneNumber();
                String isoCode = null;

                // A known number is uploaded in its stored full form. An unknown one is uploaded
                // as the cleaned local number, with uid -99 and status 0.
                if (tag_.containsKey(phone)) {
                  Bundle more = tag_.get(phone);
                  String fullNumber = more.getString("fullNumber");
                  // A parse failure jumps out of the whole loop. The rows left are skipped and no
                  // uploadContacts is sent, but the cursor is still closed.
                  phoneNumberHelper.parse(fullNumber, null, pNum);
                  isoCode = phoneNumberHelper.getRegionCodeForCountryCode(pNum.getCountryCode());

                  ongoingUid = more.getInt("uid");
                  regStatus = more.getInt("regStatus");
                  nick = more.getString("nick");
                  userPhotoUri = more.getString("userPhotoUri");
                  members.add(fullNumber);
                } else {
                  ongoingUid = -99;
                  regStatus = 0;
                  nick = null;
                  userPhotoUri = null;
                  members.add(phone);
                }

                Bundle cts = new Bundle();
                cts.putInt("uid", ongoingUid);
                cts.putInt("regStatus", regStatus);
                cts.putLong("sysId", sysId);
                cts.putString("phone", phone);
                cts.putString("lookup", lookUpUri);
                cts.putString("name", disName);
                cts.putString("systemPhotoUri", thumbUri);
                cts.putString("phoneticName", phoneticName);
                cts.putString("isoCode", isoCode);
                if (!PhoneUtils.isBlank(nick)) {
                  cts.putString("nick", nick);
                }
                if (!PhoneUtils.isBlank(userPhotoUri)) {
                  cts.putString("userPhotoUri", userPhotoUri);
                }
                ContactStore.addPhoneContact(cts);
                String[] accountNames = AvatarUtils.getAccountNames();
                if (!PhoneUtils.isBlank(isoCode)) {
                  // When the number's region is known, it replaces element 0 of the account names
                  // passed to updateUserContactInfo.
                  accountNames[0] = isoCode;
                }
                ContentValues extrs = new ContentValues(4);
                extrs.put("contact_lookup_uri", lookUpUri);
                extrs.put("contact_name", disName);
                extrs.put("contact_photo_uri", thumbUri);
                extrs.put("uid", ongoingUid);

                ArrayList<String> np = MeetupDataHelper.updateUserContactInfo(
                    ongoingUid, phone, accountNames, phoneNumberHelper, pNum,
                    getAppThread().getAccountUser().getUid(),
                    getAppThread().getAccountUser().getPhoneNumber(), extrs);
                // A non-empty returned list is forwarded to notifyUserProfileUpdated.
                if (!np.isEmpty()) {
                  getAppThread().notifyUserProfileUpdated(0, np);
                }
              }
              getAppThread().uploadContacts(getEventTypeId(), members, true);
            } catch (NumberParseException e) {
              e.printStackTrace();
            } finally {
              cr.close();
            }
          }
          // A processed contact URI ends with setMeetupActive(1, false) and leaves the case. A
          // cancel, missing data or null URI reaches setMeetupActive(1, true) below.
          getBkInterface().setMeetupActive(1, false);
          break;
        }
      }
      getBkInterface().setMeetupActive(1, true);
    } break;
    default: break;
    }
  }
}

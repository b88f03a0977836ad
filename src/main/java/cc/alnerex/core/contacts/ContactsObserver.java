package cc.alnerex.core.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;

import cc.alnerex.core.BaseContext;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactProvider;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.service.argus.ArgusReporter;
import cc.alnerex.service.link.MessageService;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

import com.chat.protocol.packet.command.UploadContactHashes2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The contact sync: watches the phone book and keeps the local contact table (one row per phone
 * row, keyed by sys_data_id) in step with it. New numbers start as registered -1 (unknown) and
 * clear the account's contacts_uploaded flag; while it is clear the local numbers are uploaded
 * through the link, whose answer marks the registered ones and sets the flag.
 * While any status set through setStatus is on (e.g. a meetup on screen), changes are held and
 * synced once the last one is turned off.
 */
public class ContactsObserver extends ContentObserver {
    private static final Logger logger = LoggerFactory.getLogger(ContactsObserver.class);

    private static final String[] LOCAL_PROJECTION = { "_id", "sys_data_id", "phone", "contact_name",
            "contact_photo_uri", "contact_lookup_uri", "phonetic_name" };

    private final Context context;
    final ArgusReporter argusService;
    final MessageService sessionService;
    private final SparseBooleanArray held = new SparseBooleanArray();
    private boolean pending;

    public ContactsObserver(Handler handler, ArgusReporter argusService, MessageService sessionService) {
        super(handler);
        this.context = BaseContext.getApplication();
        this.argusService = argusService;
        this.sessionService = sessionService;
    }

    public synchronized void setStatus(int type, boolean enabled) {
        if (enabled) {
            held.put(type, true);
        } else {
            held.delete(type);
            if (held.size() == 0 && pending) {
                pending = false;
                sync();
            }
        }
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        if (held.size() > 0) {
            pending = true;
            return;
        }
        sync();
    }

    /**
     * @return the number of local rows added, changed or removed
     */
    public int sync() {
        Map<Long, ContentValues> local = new HashMap<Long, ContentValues>();
        Cursor rows = ContactStore.queryContacts(LOCAL_PROJECTION);
        try {
            while (rows != null && rows.moveToNext()) {
                if (rows.isNull(1)) {
                    continue; // added by number only, not from the phone book
                }
                ContentValues row = new ContentValues();
                for (int i = 2; i < LOCAL_PROJECTION.length; i++) {
                    row.put(LOCAL_PROJECTION[i], rows.getString(i));
                }
                local.put(rows.getLong(1), row);
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }

        int changed = 0;
        int added = 0;
        Cursor phones = ContactsQuery.queryPhones(context, null, null);
        try {
            while (phones != null && phones.moveToNext()) {
                long sysId = phones.getLong(0);
                String phone = PhoneUtils.removeNonPhoneChars(phones.getString(2));
                if (PhoneUtils.isBlank(phone)) {
                    continue;
                }
                String name = phones.getString(3);
                Uri lookupUri = ContactsContract.Contacts.getLookupUri(phones.getLong(5), phones.getString(6));
                String lookup = lookupUri == null ? null : lookupUri.toString();
                ContentValues now = new ContentValues();
                now.put("phone", phone);
                now.put("contact_name", PhoneUtils.isBlank(name) ? phone : name);
                now.put("contact_photo_uri", phones.getString(4));
                now.put("contact_lookup_uri", lookup);
                now.put("phonetic_name", phones.getString(1));

                ContentValues before = local.remove(sysId);
                if (before == null) {
                    Bundle args = new Bundle();
                    args.putLong("sysId", sysId);
                    args.putString("phone", phone);
                    args.putString("name", name);
                    args.putString("systemPhotoUri", phones.getString(4));
                    args.putString("lookup", lookup);
                    args.putString("phoneticName", phones.getString(1));
                    if (ContactStore.addPhoneContact(args) != null) {
                        added++;
                    }
                } else if (!before.equals(now)) {
                    now.put("contact_pinyin", PhoneUtils.toPinyin(now.getAsString("contact_name"), PhoneUtils.getRegistry()));
                    context.getContentResolver().update(ContactProvider.CONTACTS_URI, now, "sys_data_id=?",
                            new String[] { Long.toString(sysId) });
                    changed++;
                }
            }
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

        // whatever is left was removed from the phone book
        for (Long sysId : local.keySet()) {
            changed += context.getContentResolver().delete(ContactProvider.CONTACTS_URI, "sys_data_id=?",
                    new String[] { Long.toString(sysId) });
        }
        if (added > 0) {
            AccountStore.setContactsUploaded(false, null);
        }
        upload();
        logger.debug("contacts sync: " + added + " added, " + changed + " changed or removed");
        return added + changed;
    }

    /** Uploads the local numbers through the link, as CallServiceThread.uploadContacts does, unless they are already. */
    public void upload() {
        if (AccountStore.isContactsUploaded()) {
            return;
        }
        ArrayList<String> phones = new ArrayList<String>();
        Cursor rows = ContactStore.queryContacts(new String[] { "phone" });
        while (rows.moveToNext()) {
            phones.add(rows.getString(0));
        }
        rows.close();
        UploadContactHashes2 req = new UploadContactHashes2(phones, false);
        req.putValue("countryInfo", AvatarUtils.getAccountNames());
        sessionService.send(new ActionRequest(-99, 17, req));
    }
}

/*
 * Builds avatar bitmaps for single users and for groups, and picks display names, initials, colors
 * and the per-user photo files that back them. getAlternateField chooses a photo URI, which
 * createAvatar and createMultiAvatar load through MediaStore, falling back to a bundled resource
 * URI when loading fails. createGroupAvatar clips the square tile from createMultiAvatar to a
 * circle. toContactList uses getPrimaryField and getAlternateField to move contacts that have both
 * a name and a photo to the front, so they fill the first slots. Photo files sit in the app files
 * directory, named by the hashCode of the decimal uid plus "_" plus a hash; getUserPhotoFile
 * deletes that uid's older files before creating a new one.
 */
package cc.alnerex.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.BaseContext;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.ContactIcon;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarUtils
{
    private final static Logger logger = LoggerFactory.getLogger(AvatarUtils.class);

    public static int getUserColor(Context context, String key)
    {
        if(key == null)
           key = ("");
        // Java's % keeps the sign of the hash, so the remainder lies in -5..5 and Math.abs folds
        // it into 0..5. For example, a hash of -7 gives -7 % 6 = -1, which becomes 1. A null key
        // is hashed as the empty string, so every null key gets the same color.
        switch(Math.abs(key.hashCode() % 6))
        {
            case 0:
                return context.getResources().getColor(R.color.user_color_0);
            case 1:
                return context.getResources().getColor(R.color.user_color_1);
            case 2:
                return context.getResources().getColor(R.color.user_color_2);
            case 3:
                return context.getResources().getColor(R.color.user_color_3);
            case 4:
                return context.getResources().getColor(R.color.user_color_4);
            case 5:
                return context.getResources().getColor(R.color.user_color_5);
        }
        return -1;
    }

    /**
     * Passing true to getAlternateField prefers the user photo over the contact photo. With no
     * URI, shouldDefault decides between the bundled resource and a null result. If neither the
     * chosen image nor the resource loads, the caller gets a fully transparent bitmap instead of
     * null.
     */
    public static Bitmap createAvatar(Context context, User user, int sizePx, int radiusPx, boolean shouldDefault)
    {
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        String rawBitmapUri = AvatarUtils.getAlternateField(user, true);
        if(PhoneUtils.isBlank(rawBitmapUri) && shouldDefault)
            rawBitmapUri = "android.resource://cc.alnerex/2131231011";
        else if(PhoneUtils.isBlank(rawBitmapUri) && !shouldDefault)
            return null;
        Bitmap bitmap = loadScaledBitmap(context, rawBitmapUri, sizePx);
        if(bitmap == null)
            bitmap = loadScaledBitmap(context, "android.resource://cc.alnerex/2131231011", sizePx);
        if(bitmap == null)
            return output;
        // The source is scaled to exactly sizePx square, so CLAMP never stretches edge pixels. The
        // rounded rect maps the image one to one, and a radiusPx of sizePx / 2 turns it into a
        // circle.
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);

        canvas.drawRoundRect(new RectF(0, 0, sizePx, sizePx), radiusPx, radiusPx, paint);

        return output;
    }

    private static Bitmap loadScaledBitmap(Context context, String rawUri, int sizePx)
    {
        Bitmap bitmap = null;
        try
        {
            Uri uri = Uri.parse(rawUri);
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            bitmap = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
        }
        catch(IOException | NullPointerException e)
        {
            logger.warn(Log.getStackTraceString(e));
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap createGroupAvatar(Context context, List<? extends User> contacts, int size)
    {
        Bitmap circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = createMultiAvatar(context, contacts, size);
        // The tile is the same size as this canvas, so REPEAT never shows a second copy. Integer
        // division matters for odd sizes: with a size of 65 the center and radius are both 32,
        // which leaves the last column and row transparent.
        paint.setShader((new BitmapShader(bitmap, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT)));
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        return circleBitmap;
    }

    public static File getUserPhotoFile(int uid, String photoHash)
    {
        File dir = BaseContext.getApplication().getFilesDir();
        // The prefix is the hashCode of the decimal uid string. For example, uid 7 gives
        // "7".hashCode() = 55, so the files are named "55_<hash>.jpg".
        final String uidString = Integer.toString(Integer.toString(uid).hashCode());
        File[] files = dir.listFiles(new FileFilter()
        {
           @Override
           public boolean accept(File pathname)
           {
               return (pathname.getName().startsWith(uidString + "_"));
           }
        });
        // Every file with this uid's prefix is deleted, including one that already carries the
        // requested hash. The file is therefore always recreated empty, and only the newest photo
        // per uid stays on disk.
        for(File file: files)
           file.delete();
        String filename = uidString +"_"+ photoHash + ".jpg";
        File file = new File(dir,filename);
        try
        {
            if(!file.exists())
            {
                File parent = file.getParentFile();
                parent.mkdirs();
                file.createNewFile();
            }
        }
        catch(IOException e)
        {
            // A failure to create the file is only logged. The File object is still returned,
            // whether or not anything exists at that path.
            logger.error("Could not create file.", e);
        }
        logger.debug("createUserPhotoFile file uid "+ uid +" "+ file);
        return file;
    }

    public static String getDisplayName(User user, boolean shouldNicknameTakePriorityOverContactName)
    {
        String firstChoice = getPrimaryField(user, shouldNicknameTakePriorityOverContactName);
        if(!PhoneUtils.isBlank(firstChoice))
            return firstChoice;
        // When neither nickname nor contact name is usable, the raw phone number is used, so the
        // result can be null only if that number is null.
        return user.getPhoneNumber();
    }

    public static String getInitials(String name) {
        // Blank names, bare digit strings and "+digits" numbers get no initials. That null is what
        // makes createMultiAvatar draw a picture instead of text.
        if (PhoneUtils.isBlank(name) || PhoneUtils.isDigits(name)) {
            return null;
        }
        if (name.startsWith("+") && PhoneUtils.isDigits(name.substring(1))) {
            return null;
        }

        name = PhoneUtils.normalizeWhitespace(name);
        // Only the first character decides the script. For Chinese, spaces are dropped and up to
        // three characters are kept whole; longer names keep their last two, so a four-character
        // name "ABCD" gives "CD".
        if (PhoneUtils.isChinese(name.charAt(0))) {
            name = name.replace(" ", "");
            if (name.length() <= 3) {
                return name;
            } else {
                return name.substring(name.length() - 2, name.length());
            }
        } else {
            // The split limit of 2 keeps everything after the first word together. For example,
            // "john ronald smith" becomes ["john", "ronald smith"] and yields "JR". A second
            // initial that is Chinese is omitted.
            String[] names = name.split("\\s+", 2);
            char letter = names[0].charAt(0);
            String result = String.valueOf(letter);

            if (names.length != 1) {
                char letter2 = names[1].charAt(0);
                if (!PhoneUtils.isChinese(letter2)) {
                    result = String.valueOf(letter) + letter2;
                }
            }
            return result.toUpperCase();
        }
    }

    /**
     * Only a single User, or an ArrayList whose first element is a User, produces entries. Any
     * other type, including a List that is not an ArrayList, gives an empty list.
     */
    public static List<User> toContactList(Object contactData, boolean shouldNicknameTakePriorityOverContactName)
    {
        List<User> retVal = new ArrayList<>();
        if(contactData instanceof User)
            retVal.add((User)contactData);
        else if(contactData instanceof ArrayList<?>)
        {
            ArrayList<?> arrayList = (ArrayList<?>)contactData;
            if(!arrayList.isEmpty()&& arrayList.get(0) instanceof User)
            {
                int i = 0;
                for(User contact: (ArrayList<User>)arrayList)
                {
                    if(PhoneUtils.isBlank(getPrimaryField(contact, shouldNicknameTakePriorityOverContactName)) ||
                        PhoneUtils.isBlank(getAlternateField(contact, shouldNicknameTakePriorityOverContactName)))
                    {
                        retVal.add(contact);
                        continue;
                    }
                    // Complete contacts are inserted at index i, ahead of incomplete ones, and
                    // each group keeps its input order. Tracing A (no photo), B (complete), C
                    // (complete): first [A], then [B, A] with i = 1, then [B, C, A].
                    retVal.add(i++, contact);
                }
            }
        }
        return retVal;
    }

    public static void saveBitmap(Bitmap image, File reference)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(reference);

            // The stream always receives PNG data, whatever extension the target file has. The
            // finally block closes the stream even when compress or opening it throws.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(out != null)
                    out.close();
            }
            catch(IOException e)
            {
               e.printStackTrace();
            }
        }
    }

    public static boolean isUserUid(int uid)
    {
        // Inclusive at both ends: true for the assistant's uid (1000) up to 1099.
        return (uid >= Constants.systemContact.getUid() && uid <= 1099);
    }

    public static boolean isSameContact(User c1, User c2)
    {
        return c1.equals(c2)
                && PhoneUtils.equalsNullSafe(c1.getContactName(), c2.getContactName())
                && PhoneUtils.equalsNullSafe(c1.getContactPhotoUri(), c2.getContactPhotoUri())
                && PhoneUtils.equalsNullSafe(c1.getContactUri(), c2.getContactUri())
                && PhoneUtils.equalsNullSafe(c1.getNickname(), c2.getNickname())
                && PhoneUtils.equalsNullSafe(c1.getUserPhotoUri(), c2.getUserPhotoUri());
    }

    /**
     * The inner check stops at the first in-range uid, since ++count > 0 is true as soon as count
     * is incremented. The result is true only when the list is non-empty and the contact or a list
     * member has an in-range uid.
     */
    public static boolean containsOtherUid(User contact, List<? extends User> contacts)
    {
        int count = 0;
        if(AvatarUtils.isUserUid(contact.getUid()))
            ++count;
        for(User individual: contacts)
        {
            if(AvatarUtils.isUserUid(individual.getUid()))
                if(++count > 0)
                    break;
        }
        return (count > 0) && (contacts.size() + 1 >= 2);
    }

    public static boolean hasUid(List<? extends User> contacts)
    {
        // A null list is treated like an empty one. Otherwise the loop returns on the first
        // in-range uid.
        if(contacts == null)
            return false;
        for(User contact: contacts)
            if(isUserUid(contact.getUid()))
                return true;
        return false;
    }

    public static String[] getAccountNames()
    {
        String[] accountNames = new String[] { DeviceUtils.getSimCountry(BaseContext.getApplication()),
                DeviceUtils.getPhoneCountryCode(BaseContext.getApplication()) };
        // If either device value is blank, both are replaced from AppPrefs. The ISO code and the
        // prefix therefore always come from the same source.
        if(PhoneUtils.isBlank(accountNames[0]) || PhoneUtils.isBlank(accountNames[1]))
        {
            accountNames[0] = AppPrefs.getInstance().getCountryIso();
            accountNames[1] = AppPrefs.getInstance().getCountryPrefix();
        }
        return accountNames;
    }

    public static boolean isNotSubstring(String superString, String subString)
    {
        // A blank subString counts as contained and returns false. A blank superString with a
        // non-blank subString returns true.
        boolean isWithoutValue = PhoneUtils.isBlank(subString);
        if(isWithoutValue)
            return false;
        return PhoneUtils.isBlank(superString) || !superString.contains(subString);
    }

    /**
     * Unlike loadScaledBitmap, the image keeps its original size, and it comes back null after a
     * logged IOException or NullPointerException.
     */
    public static Bitmap loadBitmap(Context context, String rawUri)
    {
        Bitmap returnValue = null;
        try
        {
           Uri uri = Uri.parse(rawUri);
           returnValue = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        }
        catch(IOException | NullPointerException e)
        {
            logger.warn(Log.getStackTraceString(e));
        }
        return returnValue;
    }

    public static Bitmap createMultiAvatar(Context context, List<? extends User> contacts, int sizePx)
    {
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Reordering puts contacts with both a name and a photo into the first slots, and at most
        // six slots are filled. The List-typed argument only yields contacts when it is an
        // ArrayList.
        contacts = toContactList(contacts, true);
        final int count = Math.min(contacts.size(), 6);
        int xPos = sizePx / 2;

        for(int i = 0; i < count; i++)
        {
            final User c = contacts.get(i);
            Bitmap cpb = null;
            String rawBitmapUri = AvatarUtils.getAlternateField(c, true);
            if(!PhoneUtils.isBlank(rawBitmapUri))
            {
                try
                {
                    Uri uri = Uri.parse(rawBitmapUri);
                    cpb = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                }
                catch(IOException | NullPointerException e)
                {
                    logger.warn(Log.getStackTraceString(e));
                }
            }

            // Initials come from the contact name only, not the nickname. Color, on the other
            // hand, is keyed by phone number.
            String displayName = getInitials(c.getContactName());
            boolean hasName = !PhoneUtils.isBlank(displayName);
            // Initials are drawn only when there is no photo but there are initials
            boolean hasPicture = cpb != null || !hasName;
            // xPos is half the output width. ContactIcon works out the slot's place from the slot
            // count and index.
            Rect drawRect = ContactIcon.getSlotRect(count, i, xPos);

            if(hasPicture)
            {
                // The default resource fills slots that had no loadable photo and no initials.
                if(cpb == null)
                    cpb = loadBitmap(context, "android.resource://cc.alnerex/2131231011");
                // The crop rect selects the part of the source that suits this slot's shape before
                // it is scaled into drawRect.
                Rect destRect = ContactIcon.getCropRect(count, i, cpb.getWidth(), cpb.getHeight());
                canvas.drawBitmap(cpb, destRect, drawRect, paint);
            }
            else
            {
                // This Paint is shared by all slots and the dividers, so the style, color and text
                // size set here carry over to later draws.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(getUserColor(context, c.getPhoneNumber()));
                canvas.drawRect(drawRect, paint);

                paint.setAntiAlias(true);
                paint.setColor(context.getResources().getColor(R.color.white));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(DensityUtil.dpToPx(context, 17));

                int maxTextWidth = drawRect.width() - DensityUtil.dpToPx(context, 2);
                int maxTextHeight = drawRect.height() - DensityUtil.dpToPx(context, 2);
                float height = paint.getFontMetrics().ascent;
                height = Math.abs(height) + paint.getFontMetrics().descent + paint.getFontMetrics().leading;
                // displayName is non-null here, because this branch runs only when hasName is
                // true. The text size starts at 17dp and drops by 1px until the line height and
                // width fit within the slot minus 2dp.
                while(paint.measureText(displayName) > maxTextWidth || height > maxTextHeight)
                {
                    paint.setTextSize(paint.getTextSize() -1);
                    height = paint.getFontMetrics().ascent;
                    height = Math.abs(height) + paint.getFontMetrics().descent + paint.getFontMetrics().leading;
                }

                // Moving the baseline down by half of |ascent + descent| centers the glyphs
                // vertically. For example, ascent -14 and descent 4 give an offset of 5 below
                // centerY.
                float baselineY = drawRect.centerY() + (Math.abs(paint.descent() + paint.ascent()) / 2.0f);
                canvas.drawText(displayName, drawRect.centerX(), (int)baselineY, paint);
            }
        }

        // Dividers are drawn after all slots, so they lie on top of the photos and initials.
        ContactIcon.drawDividers(canvas, context, count, paint, xPos);
        return output;
    }

    /**
     * Uses the same naming as getUserPhotoFile but neither deletes nor creates anything. It
     * returns null when no file with this exact hash exists.
     */
    public static File getExistingUserPhotoFile(int uid, String hash)
    {
        File dir = BaseContext.getApplication().getFilesDir();
        String uidHash = Integer.toString(Integer.toString(uid).hashCode());
        String filename = uidHash +"_"+ hash + ".jpg";
        File file = new File(dir, filename);
        if(file.exists())
            return file;
        return null;
    }
    
    /**
     * With the flag true the order is nickname, then contact name; with it false, contact name,
     * then nickname. A blank value is never returned, and null is returned when both are blank.
     */
    public static String getPrimaryField(User contact, boolean shouldNicknameTakePriorityOverContactName)
    {
        if(shouldNicknameTakePriorityOverContactName)
        {
            if(PhoneUtils.isBlank(contact.getNickname()))
            {
                if(PhoneUtils.isBlank(contact.getContactName()))
                    return null;
                return contact.getContactName();
            }
        }
        else if(!PhoneUtils.isBlank(contact.getContactName()))
            return contact.getContactName();
        else if(PhoneUtils.isBlank(contact.getNickname()))
            return null;
        return contact.getNickname();
    }

    public static String getFormattedNumber(String number)
    {
        PhoneNumberUtil helper = PhoneNumberUtil.getInstance();
        // When the calling region is "CN", the example number is taken from AU instead, so the
        // example's country always differs from the region it is dialed from.
        String countryIso = PhoneUtils.equalsNullSafe(number, "CN") ? "AU" : "CN";
        Phonenumber.PhoneNumber n = helper.getExampleNumber(countryIso);
        // countryPrefix holds the example's national number digits, and nationalPrefix holds its
        // country calling code.
        String countryPrefix = Long.toString(n.getNationalNumber());
        String nationalPrefix = Integer.toString(n.getCountryCode());
        // The example number is formatted as dialed from the region given in number. Removing the
        // national digits and the country code then leaves mostly the international dialing
        // prefix. For example, from "US" to CN (+86) the formatted "011 86 <national>" is reduced
        // to "011".
        String formattedNumber = helper.formatOutOfCountryCallingNumber(n, number);
        formattedNumber = PhoneUtils.removeNonPhoneChars(formattedNumber);
        formattedNumber = formattedNumber.replace(countryPrefix, "");
        formattedNumber = formattedNumber.replace(nationalPrefix, "");
        return formattedNumber;
    }

    public static String getAlternateField(User contact, boolean shouldNicknameTakePriorityOverContactName)
    {
        // With the flag true, the nested if/else always returns, choosing the user photo, then the
        // contact photo, then null. Code after it runs only for false, which checks the contact
        // photo first.
        if(shouldNicknameTakePriorityOverContactName)
            if(!PhoneUtils.isBlank(contact.getUserPhotoUri()))
                return contact.getUserPhotoUri();
            else if(!PhoneUtils.isBlank(contact.getContactPhotoUri()))
                return contact.getContactPhotoUri();
            else
                return null;
        if(!PhoneUtils.isBlank(contact.getContactPhotoUri()))
            return contact.getContactPhotoUri();
        else if(!PhoneUtils.isBlank(contact.getUserPhotoUri()))
            return contact.getUserPhotoUri();
        return null;
    }
}

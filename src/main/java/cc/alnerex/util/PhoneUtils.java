package cc.alnerex.util;

import android.util.SparseArray;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone number parsing and cleanup, plus small string and character helpers.
 */
public class PhoneUtils {
    private static final Pattern NON_PHONE_CHARS = Pattern.compile("[^\\+0-9]");
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");
    private static final Pattern WHITESPACE = Pattern.compile("[\\n\\r\\t\\s]");

    // optional leading plus followed by digits
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]+");

    // SparseArray size to store the results of parsePhoneNumber()
    private static final int PARSE_PHONE_NUMBER_ARRAY_SIZE = 3;

    /**
     * Prefixes the phone number with the given dialing code and parses it for the given region.
     * If parsing fails, the cleaned input is returned for the first two keys and the input
     * number for the third.
     *
     * @param countryCode - region used for parsing
     * @param defaultCountryCode - dialing code prepended to the number
     * @param phoneNumber - input phone number
     * @return a SparseArray with key 1 the number with country code in E164 form, key 2 the
     * international format, key 3 the national number and key 4 its leading zeros.
     */
    public static SparseArray<String> parsePhoneNumber(String countryCode, String defaultCountryCode, String phoneNumber) {
        // A null dialing code throws here. The code is given a leading "+" so the concatenation
        // below reads as an international number.
        if (!defaultCountryCode.startsWith("+")) {
            defaultCountryCode = "+" + defaultCountryCode;
        }
        // Keeps the raw input so that key 3 still holds it when parsing fails.
        String phone = phoneNumber;
        // The dialing code is always prepended. For example, "1" and "(415) 555-0100" become
        // "+14155550100".
        phoneNumber = removeNonPhoneChars(defaultCountryCode + phoneNumber);
        String normalizedNumber = phoneNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String zeros = "";
        try {
            Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, countryCode);
            phone = Long.toString(pn.getNationalNumber());
            // The national number is a long, so leading zeros are lost there and are rebuilt here.
            // For example, 2 leading zeros give "00". Otherwise zeros stays empty.
            if (pn.hasItalianLeadingZero()) {
                int len = pn.getNumberOfLeadingZeros();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; ++i ) {
                    sb.append(0);
                }
                zeros = sb.toString();
            }
            normalizedNumber = "+" + pn.getCountryCode() + zeros + phone;

            phoneNumber = PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        catch (NumberParseException e) {
            e.printStackTrace();
        }
        // The capacity is only an initial size. The array grows to hold all four keys.
        SparseArray<String> phoneNumbers = new SparseArray<String>(PARSE_PHONE_NUMBER_ARRAY_SIZE);
        phoneNumbers.append(1, normalizedNumber);
        phoneNumbers.append(2, phoneNumber);
        phoneNumbers.append(3, phone);
        phoneNumbers.append(4, zeros);
        return phoneNumbers;
    }

    static HanyuPinyinOutputFormat registry = new HanyuPinyinOutputFormat();

    public static HanyuPinyinOutputFormat getRegistry() {
            // Each call registers both values again on the same shared static instance.
            registry.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            registry.setVCharType(HanyuPinyinVCharType.WITH_V);

        return registry;
    }

    public static String toPinyinChar(char character, HanyuPinyinOutputFormat registry) {
        String[] rtn = null;
        try {
            rtn = PinyinHelper.toHanyuPinyinStringArray(character, registry);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        // Only the first result is used. Null or empty means the lookup threw or found nothing
        // (pinyin4j 2.5.1 answers a non-Chinese character with an empty array).
        if (rtn == null || rtn.length == 0)
            return null;
        else
            return rtn[0];
    }

    public static String toPinyin(String input, HanyuPinyinOutputFormat registry) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            String c = toPinyinChar(input.charAt(i), registry);
            if (c == null) {
                // Characters with no result are copied unchanged.
                sb.append(input.charAt(i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isChinese(char c) {
        if (c >= 0x4E00 && c <= 0x9FA5)
            return true;

        return false;
    }

    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank.
        return ((str == null) || ("".equals(str.trim())));
    }

    /**
     * Performs a null-safe comparison between two Strings.
     * @param stringA - reference to String instance
     * @param stringB - reference to be compared with left
     * @return true if strings are equal, false otherwise
     */
    public static boolean equalsNullSafe(String stringA, String stringB) {
        if ((stringA != null) && (stringA.equals(stringB))) {
            return true;
        }
        else if ((stringA == null) && (stringB == null)) {
            return true;
        }
        return false;
    }

    public static int hashCodeOf(String string) {
        return (string != null) ? string.hashCode() : 0;
    }

    public static String removeNonPhoneChars(String s) {
        // A "+" is kept wherever it appears, not only at the start.
        return NON_PHONE_CHARS.matcher(s).replaceAll("").trim();
    }

    public static String digitsOnly(String s) {
        return NON_DIGITS.matcher(s).replaceAll("").trim();
    }

    public static String removeWhitespace(String s) {
        return WHITESPACE.matcher(s).replaceAll("").trim();
    }

    public static String normalizeWhitespace(String s) {
        return WHITESPACE.matcher(s).replaceAll(" ").trim();
    }

    public static boolean isDigits(String text) {
        // The empty string matches, so this returns true for "". Null input throws.
        Matcher matcher = Pattern.compile("[0-9]*").matcher(text);
        return matcher.matches();
    }

    public static boolean isPhoneNumber(String input) {
        if (isBlank(input)) {
            return false;
        }
        String formattedNumber = removeWhitespace(input);

        // The length is checked after whitespace removal, so "+12" still passes.
        if (formattedNumber.length() < 3) {
            return false;
        }

        // A "+" is accepted only in first position; "12+3" fails.
        if (PHONE_PATTERN.matcher(formattedNumber).matches()) {
            return true;
        }

        return false;
    }

}

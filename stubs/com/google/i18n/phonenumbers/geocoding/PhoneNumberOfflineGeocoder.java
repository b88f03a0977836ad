/*
 * Stand-in for libphonenumber's geocoder, which Maven Central does not serve here. It knows no
 * area data: it names the country of a number dialled from another region and gives "" for a
 * number of the user's own region, as the geocoder does when it has no finer description.
 */
package com.google.i18n.phonenumbers.geocoding;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberOfflineGeocoder {
    private static PhoneNumberOfflineGeocoder instance;

    public static synchronized PhoneNumberOfflineGeocoder getInstance() {
        if (instance == null) {
            instance = new PhoneNumberOfflineGeocoder();
        }
        return instance;
    }

    public String getDescriptionForNumber(Phonenumber.PhoneNumber number, Locale languageCode, String userRegion) {
        String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
        if (region == null || region.equals(userRegion)) {
            return "";
        }
        return new Locale("", region).getDisplayCountry(languageCode);
    }
}

/*
 * Builds a static lookup table from two-letter country codes to sets of number strings, and offers
 * one regex check on number strings. The static block fills the map once, when the class is
 * initialized, so every reader sees it fully built, and nothing in this class adds to or removes
 * from it later. Callers look up a code with get and test membership with contains, and both
 * compare exact strings. matchesNumberPattern reads only the compiled pattern array and never
 * consults the map, so a number can pass one check and fail the other.
 */
package cc.alnerex.emergency;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

// Emergency numbers per country code.
public class EmergencyNumbers {

    /**
     * final fixes only the reference: the map and each inner set are modifiable HashMap and
     * HashSet instances shared by all callers, so any put into them changes results for everyone.
     * get on a code with no entry returns null, not an empty set. Keys are case-sensitive, so "us"
     * finds nothing while "US" finds the set holding "911".
     */
    public static final HashMap<String, HashSet<String>> countryEmergencyNumbers = new HashMap<>();

    static {
        // Every entry has the same shape: Arrays.asList wraps the literals and the HashSet
        // constructor copies them into a new, separate, modifiable set, one per key. Each key is
        // put only once in this block; a second put with the same key would replace the earlier
        // set rather than merge with it.
        countryEmergencyNumbers.put("HK", new HashSet<>(Arrays.asList("999")));

        // Bangladesh
        countryEmergencyNumbers.put("BD", new HashSet<>(Arrays.asList("999")));

        // A HashSet keeps no insertion order, so iterating this set may yield "112" before "100".
        // Only membership carries meaning here, not the written order.
        countryEmergencyNumbers.put("BE", new HashSet<>(Arrays.asList("100", "101",
                "112")));

        countryEmergencyNumbers.put("BG",
                new HashSet<>(Arrays.asList("166")));

        countryEmergencyNumbers.put("BA", new HashSet<>(Arrays.asList("122")));

        countryEmergencyNumbers.put("BN",
                new HashSet<>(Arrays.asList("995", "993")));

        countryEmergencyNumbers.put("BO",
                new HashSet<>(Arrays.asList("118", "110")));

        // Values are arbitrary strings, not only digits: "#9110" contains '#', so contains
        // succeeds only if the caller passes that exact character sequence, and a stripped "9110"
        // is not a member.
        countryEmergencyNumbers.put("JP", new HashSet<>(Arrays.asList("120", "#9110", "119",
                "110", "104")));

        countryEmergencyNumbers.put("BI", new HashSet<>(Arrays.asList("112")));

        countryEmergencyNumbers.put("BJ", new HashSet<>(Arrays.asList("117")));

        countryEmergencyNumbers.put("BW", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("WS", new HashSet<>(Arrays.asList("995")));

        countryEmergencyNumbers.put("BR",
                new HashSet<>(Arrays.asList("190", "193", "192")));

        countryEmergencyNumbers.put("BY", new HashSet<>(Arrays.asList("102")));

        // Values are kept as strings so that leading zeros survive: "02" and "2" are different
        // elements. Parsing them to integers would merge "02" with any "2" and drop the zeros from
        // "01", "03" and "04".
        countryEmergencyNumbers.put("RU", new HashSet<>(Arrays.asList("102", "02", "01", "04", "03")));

        countryEmergencyNumbers.put("RW", new HashSet<>(Arrays.asList("112")));

        countryEmergencyNumbers.put("RS", new HashSet<>(Arrays.asList("92")));

        countryEmergencyNumbers.put("TL", new HashSet<>(Arrays.asList("112")));

        countryEmergencyNumbers.put("LU", new HashSet<>(Arrays.asList("113")));
        // A one-character value like "2" matches only the input "2"; "20" or "200" are not
        // members, because contains never checks prefixes.
        countryEmergencyNumbers.put("TJ", new HashSet<>(Arrays.asList("2")));
        countryEmergencyNumbers.put("RO", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("GW", new HashSet<>(Arrays.asList("117")));
        countryEmergencyNumbers.put("GR", new HashSet<>(Arrays.asList("100")));
        countryEmergencyNumbers.put("GQ", new HashSet<>(Arrays.asList("117")));
        // The same string can belong to many keys ("999" also appears under HK, BD and BW), so a
        // number alone cannot lead back to a single country through this map.
        countryEmergencyNumbers.put("BH", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("GE", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("GA", new HashSet<>(Arrays.asList("177", "7200")));
        countryEmergencyNumbers.put("GN", new HashSet<>(Arrays.asList("17")));
        countryEmergencyNumbers.put("GH", new HashSet<>(Arrays.asList("191")));
        countryEmergencyNumbers.put("OM", new HashSet<>(Arrays.asList("9999")));
        countryEmergencyNumbers.put("TN", new HashSet<>(Arrays.asList("197")));
        countryEmergencyNumbers.put("JO", new HashSet<>(Arrays.asList("191", "192")));
        countryEmergencyNumbers.put("HR", new HashSet<>(Arrays.asList("93", "92", "94")));
        countryEmergencyNumbers.put("HU", new HashSet<>(Arrays.asList("107")));
        countryEmergencyNumbers.put("PS", new HashSet<>(Arrays.asList("100")));
        countryEmergencyNumbers.put("PT", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("PG", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("PK", new HashSet<>(Arrays.asList("15")));
        countryEmergencyNumbers.put("PH", new HashSet<>(Arrays.asList("117")));
        countryEmergencyNumbers.put("PL",
                new HashSet<>(Arrays.asList("997", "999", "998", "112")));
        countryEmergencyNumbers.put("EE", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("EG", new HashSet<>(Arrays.asList("122")));
        countryEmergencyNumbers.put("ZA", new HashSet<>(Arrays.asList("10111")));
        countryEmergencyNumbers.put("IT", new HashSet<>(Arrays.asList("115", "118", "113", "112")));
        countryEmergencyNumbers.put("AO", new HashSet<>(Arrays.asList("113")));
        countryEmergencyNumbers.put("ET", new HashSet<>(Arrays.asList("911")));
        countryEmergencyNumbers.put("ES", new HashSet<>(Arrays.asList("91")));
        countryEmergencyNumbers.put("ER", new HashSet<>(Arrays.asList("127799")));
        countryEmergencyNumbers.put("ME", new HashSet<>(Arrays.asList("122")));
        countryEmergencyNumbers.put("MD", new HashSet<>(Arrays.asList("902")));
        countryEmergencyNumbers.put("MG", new HashSet<>(Arrays.asList("117")));
        countryEmergencyNumbers.put("MA", new HashSet<>(Arrays.asList("19", "177", "112")));
        countryEmergencyNumbers.put("UZ", new HashSet<>(Arrays.asList("2")));
        countryEmergencyNumbers.put("MM", new HashSet<>(Arrays.asList("199")));
        countryEmergencyNumbers.put("ML", new HashSet<>(Arrays.asList("17")));
        countryEmergencyNumbers.put("MO", new HashSet<>(Arrays.asList("000"))); // Macau
        countryEmergencyNumbers.put("MN", new HashSet<>(Arrays.asList("102")));
        countryEmergencyNumbers.put("US", new HashSet<>(Arrays.asList("911")));
        countryEmergencyNumbers.put("MU", new HashSet<>(Arrays.asList("999", "112")));
        countryEmergencyNumbers.put("MT", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("MW", new HashSet<>(Arrays.asList("997")));
        countryEmergencyNumbers.put("MV", new HashSet<>(Arrays.asList("119")));
        countryEmergencyNumbers.put("GB", new HashSet<>(Arrays.asList("999", "112")));
        countryEmergencyNumbers.put("MR", new HashSet<>(Arrays.asList("17")));
        countryEmergencyNumbers.put("UG", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("MY", new HashSet<>(Arrays.asList("994", "103", "992", "999", "112")));
        // The leading zero is part of each element, so "60" and "80" are not members of this set,
        // while "060" and "080" are.
        countryEmergencyNumbers.put("MX", new HashSet<>(Arrays.asList("060", "080")));

        countryEmergencyNumbers.put("AT",
                new HashSet<>(Arrays.asList("133", "144", "122")));

        countryEmergencyNumbers.put("FR", new HashSet<>(Arrays.asList("15", "17",
                "112")));

        countryEmergencyNumbers.put("FI", new HashSet<>(Arrays.asList(
                "10022",
                "112")));

        countryEmergencyNumbers.put("FJ", new HashSet<>(Arrays.asList("911", "3311222")));

        // Long strings sit in the same set as short ones and are compared the same way; nothing in
        // the class treats length specially, so "09008844" must be matched in full.
        countryEmergencyNumbers.put("NL", new HashSet<>(
                Arrays.asList("09008844", "112")));

        countryEmergencyNumbers.put("NO", new HashSet<>(Arrays.asList("110", "112")));

        countryEmergencyNumbers.put("NA", new HashSet<>(Arrays.asList("10111")));

        countryEmergencyNumbers.put("NE", new HashSet<>(Arrays.asList("17")));

        countryEmergencyNumbers.put("NZ", new HashSet<>(Arrays.asList("111")));

        countryEmergencyNumbers.put("NP", new HashSet<>(Arrays.asList("100")));
        countryEmergencyNumbers.put("CI", new HashSet<>(Arrays.asList("111")));
        countryEmergencyNumbers.put("CH",
                new HashSet<>(Arrays.asList("117", "144", "118")));
        countryEmergencyNumbers.put("CM", new HashSet<>(Arrays.asList("117", "17")));
        countryEmergencyNumbers.put("CA", new HashSet<>(Arrays.asList("911")));
        countryEmergencyNumbers.put("CG", new HashSet<>(Arrays.asList("55563242")));
        countryEmergencyNumbers.put("CF", new HashSet<>(Arrays.asList("21611253", "117")));
        countryEmergencyNumbers.put("CD", new HashSet<>(Arrays.asList("999935698")));

        countryEmergencyNumbers.put("CZ",
                new HashSet<>(Arrays.asList("158", "155", "150")));

        countryEmergencyNumbers.put("CY", new HashSet<>(Arrays.asList("22808080", "119", "199", "112")));

        countryEmergencyNumbers.put("CV", new HashSet<>(Arrays.asList("132")));
        countryEmergencyNumbers.put("SY", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("KG", new HashSet<>(Arrays.asList("102")));
        countryEmergencyNumbers.put("KE", new HashSet<>(Arrays.asList("999", "112")));
        countryEmergencyNumbers.put("KH", new HashSet<>(Arrays.asList("117")));

        countryEmergencyNumbers.put("SK",
                new HashSet<>(Arrays.asList("158", "155", "150")));

        countryEmergencyNumbers.put("KR",
                new HashSet<>(Arrays.asList("114", "1339", "119", "112")));

        countryEmergencyNumbers.put("SI", new HashSet<>(Arrays.asList("0801200", "113")));

        countryEmergencyNumbers.put("KW", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("SN", new HashSet<>(Arrays.asList("17")));
        countryEmergencyNumbers.put("SC", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("KZ", new HashSet<>(Arrays.asList("102")));
        countryEmergencyNumbers.put("SA", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("SG", new HashSet<>(Arrays.asList("995", "100", "999")));

        countryEmergencyNumbers.put("SE",
                new HashSet<>(Arrays.asList("11414", "112")));

        countryEmergencyNumbers.put("SD", new HashSet<>(Arrays.asList("999")));

        countryEmergencyNumbers.put("DJ", new HashSet<>(Arrays.asList("17")));

        countryEmergencyNumbers.put("DK", new HashSet<>(Arrays.asList("112")));

        countryEmergencyNumbers.put("DE",
                new HashSet<>(Arrays.asList("110", "112")));

        countryEmergencyNumbers.put("DZ", new HashSet<>(Arrays.asList("17")));

        countryEmergencyNumbers.put("MK", new HashSet<>(Arrays.asList("192")));
        countryEmergencyNumbers.put("LB", new HashSet<>(Arrays.asList("112")));

        // A lookup in this larger set costs about the same as in a one-element set, because
        // HashSet.contains hashes the input once instead of scanning the eleven values in order.
        countryEmergencyNumbers.put("TW",
                new HashSet<>(Arrays.asList("119", "166", "117", "168", "110", "112", "100", "106", "118", "104", "105")));

        countryEmergencyNumbers.put("TR", new HashSet<>(Arrays.asList("174", "155", "154")));

        countryEmergencyNumbers.put("LK", new HashSet<>(Arrays.asList("119", "118")));
        countryEmergencyNumbers.put("LI", new HashSet<>(Arrays.asList("117")));

        countryEmergencyNumbers.put("LV", new HashSet<>(Arrays.asList("2")));
        countryEmergencyNumbers.put("TO", new HashSet<>(Arrays.asList("922")));

        // These are the same values as the RU entry in a different order. Each key owns its own
        // set, so changing this set leaves the RU set untouched.
        countryEmergencyNumbers.put("LT", new HashSet<>(Arrays.asList("02", "03", "01", "102")));

        countryEmergencyNumbers.put("TM", new HashSet<>(Arrays.asList("2")));

        countryEmergencyNumbers.put("LR", new HashSet<>(Arrays.asList("0880800125", "911")));

        countryEmergencyNumbers.put("LS", new HashSet<>(Arrays.asList("123", "124")));

        countryEmergencyNumbers.put("TH", new HashSet<>(Arrays.asList("199", "195", "191",
                "1155", "110", "1669", "1691", "105")));

        countryEmergencyNumbers.put("TG", new HashSet<>(Arrays.asList("117")));
        countryEmergencyNumbers.put("TD", new HashSet<>(Arrays.asList("17")));

        countryEmergencyNumbers.put("AE", new HashSet<>(
                Arrays.asList("999")));

        countryEmergencyNumbers.put("AD", new HashSet<>(Arrays.asList("110")));
        countryEmergencyNumbers.put("AF", new HashSet<>(Arrays.asList("100119")));
        countryEmergencyNumbers.put("IQ", new HashSet<>(Arrays.asList("104")));
        countryEmergencyNumbers.put("IS", new HashSet<>(Arrays.asList("112")));
        countryEmergencyNumbers.put("IR", new HashSet<>(Arrays.asList("110")));
        countryEmergencyNumbers.put("AM", new HashSet<>(Arrays.asList("102")));
        // One set can mix short and long values; "129" and "2226801" are both exact members, and a
        // partial string such as "2226" is neither.
        countryEmergencyNumbers.put("AL", new HashSet<>(Arrays.asList("129", "2226801")));
        countryEmergencyNumbers.put("VN", new HashSet<>(Arrays.asList("22222")));
        // This set holds only the three-character string "000". A shorter input such as "0" does not
        // match it, because the set compares whole strings and does no prefix check.
        countryEmergencyNumbers.put("AU", new HashSet<>(Arrays.asList("000")));
        countryEmergencyNumbers.put("IL", new HashSet<>(Arrays.asList("102", "100", "101")));
        countryEmergencyNumbers.put("IN", new HashSet<>(Arrays.asList("102", "103", "100", "101")));

        countryEmergencyNumbers.put("AZ", new HashSet<>(Arrays.asList("102")));
        countryEmergencyNumbers.put("IE", new HashSet<>(Arrays.asList("999", "112")));
        countryEmergencyNumbers.put("ID", new HashSet<>(Arrays.asList("110")));
        countryEmergencyNumbers.put("UA", new HashSet<>(Arrays.asList("102")));
        countryEmergencyNumbers.put("QA", new HashSet<>(Arrays.asList("999")));
        countryEmergencyNumbers.put("LA", new HashSet<>(Arrays.asList("191")));

        // This list contains "10010" twice. The HashSet keeps one copy, so the set's size is one
        // less than the number of literals, and contains gives the same answer either way.
        countryEmergencyNumbers.put("CN", new HashSet<>(
                Arrays.asList("110", "120", "119", "122", "12121",
                        "96121", "12306", "12110",
                        "95119", "114", "160", "117",
                        "11185", "170", "189",
                        "184", "106", "108", "115", "12395",
                        "2580", "2585", "221",
                        "999", "12315", "12358",
                        "12366", "12333", "12365",
                        "12310", "12369", "95598",
                        "96300", "12319", "12345",
                        "12348", "12318", "12388",
                        "12320", "96102",
                        "10000", "10086", "10010",
                        "10060", "10050", "17900",
                        "17951",
                        "10010",
                        "95566",
                        "95588",
                        "95533",
                        "95599",
                        "95559",
                        "95595",
                        "95580",
                        "95568",
                        "95516",
                        "95508",
                        "95501",
                        "95528",
                        "95555",
                        "95577",
                        "95561",
                        "95558",
                        "95519",
                        "95500",
                        "95511",
                        "95589",
                        "95518",
                        "95505",
                        "95507",
                        "95509",
                        "95585",
                        "95556",
                        "95590",
                        "95569",
                        "95522",
                        "95567"
                ))
        );
    }

    // Phone number patterns checked by matchesNumberPattern.
    private static final Pattern[] numberPatterns = {
            Pattern.compile("\\+86800[0-9]+"),
    };

    // Returns true if the whole number matches one of the number patterns.
    public static boolean matchesNumberPattern(String number) {
        // The patterns are compiled once into the static array at class initialization, so each
        // call only builds a Matcher per pattern. The loop returns at the first pattern that
        // accepts the number, and with one pattern in the array the result is simply that
        // pattern's verdict.
        for (Pattern pat : numberPatterns) {
            // matches requires the entire string to fit, unlike find. "+868001234" passes.
            // "+86800" fails because [0-9]+ needs at least one digit after the prefix, and
            // "tel:+868001" or "+868001 " fail because of the extra characters. A number without
            // the leading '+' or with spaces inside also fails, so callers must normalize it
            // first.
            if (pat.matcher(number).matches()) {
                return true;
            }
        }
        // This line is reached only when no pattern accepted the number, which also covers an
        // empty pattern array.
        return false;
    }
}

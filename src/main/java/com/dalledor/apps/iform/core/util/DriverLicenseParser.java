/*
 * Turns the text scanned from an AAMVA PDF417 licence barcode into a map of readable field names.
 * parse finds the header and reads the version and subfile count, which it uses to skip the
 * directory. It then splits the rest into three-letter element lines and maps element ids to names
 * through FIELDS. Dates, sex and postal code are reformatted on the way, and the version and
 * country decide whether dates are read year first.
 */
package com.dalledor.apps.iform.core.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the AAMVA data of a driver's licence or ID card PDF417 barcode into named fields.
 */
public class DriverLicenseParser {

    /**
     * Insertion order matters. Where two ids share a name, the earlier one wins, e.g. DCS before
     * DAB for lastName.
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<String, String>();

    static {
        FIELDS.put("DAQ", "licenseNumber");
        FIELDS.put("DCS", "lastName");
        FIELDS.put("DAB", "lastName");
        FIELDS.put("DAC", "firstName");
        FIELDS.put("DCT", "firstName");
        FIELDS.put("DAD", "middleName");
        FIELDS.put("DCU", "nameSuffix");
        FIELDS.put("DAE", "nameSuffix");
        FIELDS.put("DBB", "dateOfBirth");
        FIELDS.put("DBD", "issueDate");
        FIELDS.put("DBA", "expirationDate");
        FIELDS.put("DBC", "sex");
        FIELDS.put("DAY", "eyeColor");
        FIELDS.put("DAZ", "hairColor");
        FIELDS.put("DAU", "height");
        FIELDS.put("DAW", "weight");
        FIELDS.put("DAG", "address");
        FIELDS.put("DAH", "address2");
        FIELDS.put("DAI", "city");
        FIELDS.put("DAJ", "state");
        FIELDS.put("DAK", "postalCode");
        FIELDS.put("DCG", "country");
        FIELDS.put("DCA", "vehicleClass");
        FIELDS.put("DCB", "restrictions");
        FIELDS.put("DCD", "endorsements");
        FIELDS.put("DCF", "documentDiscriminator");
    }

    /**
     * Returns the named fields (dates as MM/dd/yyyy), or null when the text is not AAMVA licence
     * data.
     */
    public static HashMap<String, String> parse(String data) {
        if (data == null) {
            return null;
        }
        // Text before the marker is allowed; pos then lands just after the five-character marker.
        int header = data.indexOf("ANSI ");
        if (header < 0) {
            header = data.indexOf("AAMVA");
        }
        if (header < 0) {
            return null;
        }
        // Header: IIN(6), AAMVA version(2), [jurisdiction version(2) from version 2], entries(2),
        // then a 10-character directory entry per subfile.
        int pos = header + 5;
        int version = parseInt(data, pos + 6, 2);
        int entries = parseInt(data, pos + (version >= 2 ? 10 : 8), 2);
        // Example: if 'ANSI ' is followed by '636014', '08', '01' and '02', then version is 8 and
        // entries is 2, so body starts 12 + 2*10 = 32 characters past pos. Math.max stops a -1
        // count from moving body backwards.
        int body = pos + (version >= 2 ? 12 : 10) + Math.max(0, entries) * 10;
        // A non-numeric version or count, which parseInt reports as -1, or a directory longer than
        // the text, means the text is not licence data.
        if (version < 0 || entries < 0 || body > data.length()) {
            return null;
        }

        Map<String, String> elements = new HashMap<String, String>();
        // Lines may end in LF, CR or the ASCII record or group separator, and a run of these
        // counts as one break.
        for (String line : data.substring(body).split("[\\n\\r\\x1e\\x1d]+")) {
            line = line.trim();
            // The first element of a subfile follows its type, e.g. "DLDAQ123".
            if ((line.startsWith("DL") || line.startsWith("ID")) && line.length() > 4
                    && line.substring(2, 5).matches("D[A-Z]{2}")) {
                line = line.substring(2);
            }
            if (line.length() >= 3 && line.substring(0, 3).matches("D[A-Z]{2}")) {
                String id = line.substring(0, 3);
                String value = line.substring(3).trim();
                // The first value seen for an id wins, and empty values are ignored, so a later
                // blank repeat cannot clear it.
                if (!elements.containsKey(id) && value.length() > 0) {
                    elements.put(id, value);
                }
            }
        }

        String country = elements.get("DCG");
        // DCG is looked up before the loop because the date order of every date field depends on
        // it.
        boolean yearFirst = version <= 1 || "CAN".equals(country);
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> field : FIELDS.entrySet()) {
            String value = elements.get(field.getKey());
            // Skips ids with no value and names already filled by an earlier synonym.
            if (value == null || result.containsKey(field.getValue())) {
                continue;
            }
            String id = field.getKey();
            if (id.equals("DBB") || id.equals("DBD") || id.equals("DBA")) {
                value = formatDate(value, yearFirst);
            } else if (id.equals("DBC")) {
                // Sex codes 1 and 2 become M and F; any other value is kept as written.
                value = value.equals("1") ? "M" : value.equals("2") ? "F" : value;
            } else if (id.equals("DAK")) {
                value = formatPostalCode(value);
            }
            result.put(field.getValue(), value);
        }
        // Version 1 may carry only the full name, "LAST,FIRST,MIDDLE".
        String fullName = elements.get("DAA");
        if (fullName != null && !result.containsKey("lastName")) {
            // Splits on commas or '$', so 'DOE,JOHN,Q' gives lastName DOE, firstName JOHN and
            // middleName Q; any parts after the third are ignored.
            String[] parts = fullName.split("[,$]");
            String[] keys = {"lastName", "firstName", "middleName"};
            for (int i = 0; i < parts.length && i < keys.length; i++) {
                // Blank parts are skipped, and names already set from their own elements are not
                // overwritten.
                if (parts[i].trim().length() > 0 && !result.containsKey(keys[i])) {
                    result.put(keys[i], parts[i].trim());
                }
            }
        }
        // If no element was recognised the result is null, the same as for non-licence text.
        return result.isEmpty() ? null : result;
    }

    private static int parseInt(String s, int start, int length) {
        // Returns -1 for out-of-range or non-numeric input, and parse treats any negative result
        // as failure.
        if (start < 0 || start + length > s.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(s.substring(start, start + length));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** US cards write MMDDCCYY, Canadian and version 1 cards CCYYMMDD. */
    private static String formatDate(String value, boolean yearFirst) {
        // Anything other than exactly eight digits is passed through unchanged.
        if (!value.matches("\\d{8}")) {
            return value;
        }
        if (yearFirst) {
            // Example: year first, 19850312 becomes 03/12/1985; month first, 03121985 gives the
            // same result.
            return value.substring(4, 6) + "/" + value.substring(6, 8) + "/" + value.substring(0, 4);
        }
        return value.substring(0, 2) + "/" + value.substring(2, 4) + "/" + value.substring(4, 8);
    }

    /** A 9-digit US code becomes 12345 or 12345-6789; others are kept as written. */
    private static String formatPostalCode(String value) {
        if (!value.matches("\\d{9}")) {
            return value;
        }
        String plus4 = value.substring(5);
        // A plus-four part of 0000 is dropped, so 123450000 becomes 12345.
        return plus4.equals("0000") ? value.substring(0, 5) : value.substring(0, 5) + "-" + plus4;
    }
}

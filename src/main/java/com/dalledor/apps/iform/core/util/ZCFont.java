/*
 * Caches the label font size and typeface read from the default shared preferences in static
 * fields. setContext has to run before the first getter, since the preferences are opened with the
 * stored context. Either getter loads both values when no preferences are cached, and refresh
 * clears that cache so the next getter rereads them.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class ZCFont {
    private static Context context = null;

    private static SharedPreferences sharedPrefs = null;

    /**
     * Both values are valid only after a getter has loaded them; before that the size is 0 and the
     * typeface null.
     */
    private static float fontSize;
    private static Typeface fontType;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static float defaultFontSize() {
        if (sharedPrefs == null) {
            _getDefaultFontSize();
            _getDefaultFontType();
        }

        return fontSize;
    }
    public static Typeface defaultFontType() {
        if (sharedPrefs == null) {
            _getDefaultFontSize();
            _getDefaultFontType();
        }

        return fontType;
    }

    /**
     * A null sharedPrefs makes the next getter reread both preferences.
     */
    public static void refresh() { sharedPrefs = null; }

    private static void _getDefaultFontSize() {
        if (ZCFont.sharedPrefs == null) {
            ZCFont.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ZCFont.context);
        }
        String fontSize =
                ZCFont.sharedPrefs == null ? "12" :
                        ZCFont.sharedPrefs.getString(
                                "labelFontSize",
                                "12"
                        );

        // The size is stored as a string and parsed with Integer.valueOf, so "14" gives 14.0 while
        // a decimal string such as "12.5" throws NumberFormatException.
        ZCFont.fontSize = Integer.valueOf(fontSize).floatValue();
    }

    private static void _getDefaultFontType() {
        if (ZCFont.sharedPrefs == null) {
            ZCFont.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ZCFont.context);
        }

        int fontType = Integer.valueOf(
                ZCFont.sharedPrefs == null ? "0" :
                        ZCFont.sharedPrefs.getString(
                                "labelFontType",
                                "0"
                        )
        );
        Typeface newFont;
        // 0 is sans serif, 1 serif, 2 monospace; any other stored number also gives sans serif.
        switch (fontType) {
            case 0:
                newFont = Typeface.SANS_SERIF;
                break;
            case 1:
                newFont = Typeface.SERIF;
                break;
            case 2:
                newFont = Typeface.MONOSPACE;
                break;
            default:
                newFont = Typeface.SANS_SERIF;
                break;
        }

        ZCFont.fontType = newFont;
    }
}

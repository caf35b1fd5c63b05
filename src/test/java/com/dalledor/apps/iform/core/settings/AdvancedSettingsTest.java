/*
 * Drives the advanced settings list and checks that the choices take effect elsewhere. The label
 * font size and type picked there must reach a later download screen and the record editor. The
 * extra large image size must be stored only once its warning is confirmed. SettingsScreen opens
 * settings after sign-in and taps rows by title or key. Choices are clicked through the latest
 * alert dialog, and the main looper is idled after each so posted work runs.
 */
package com.dalledor.apps.iform.core.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.S3SelectDownloadActivity;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    @Test
    public void labelFontChosenThereSetsTheLabelsOfLaterScreens() throws Exception {
        SettingsActivity settings = SettingsScreen.open("alice", "alice-pass");
        SettingsScreen.tap(settings, settings.getString(R.string.prefs_advanced_settings));
        SettingsScreen.tap(settings, "labelFontSize");
        // Picks the fifth size choice; the later check expects it to give text a size of 20sp.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        SettingsScreen.tap(settings, "labelFontType");
        // Picks the third font type choice, which the last assertion expects to be monospace.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        // Back, as Android's Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
        settings.getFragmentManager().popBackStackImmediate();

        // The download screen is opened after the change, so this shows the size applies to
        // screens started later. The expected size is 20sp converted with the display metrics.
        SettingsScreen.tap(settings, settings.getString(R.string.download_from_s3));
        TextView folder = StandIns.nextActivity().findViewById(R.id.s3_current_directory);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, settings.getResources().getDisplayMetrics()),
                folder.getTextSize(), 0.01f);

        // Builds the same new-record intent the records screen's add button sends, so the editor's
        // labels can be checked for the chosen typeface.
        Intent newRecord = new Intent(settings, PageEditActivity.class).putExtra("PageId", 101L).putExtra("RecordId", -999L)
                .putExtra("ParentNamePath", "inspection");
        ListView rows = Robolectric.buildActivity(PageEditActivity.class, newRecord).setup().get().findViewById(R.id.page_edit_list);
        ShadowLooper.idleMainLooper();
        TextView label = rows.findViewWithTag("Site name").findViewById(R.id.element_label);
        assertEquals(Typeface.MONOSPACE, label.getTypeface());
    }

    @Test
    public void extraLargeImageSizeTakesEffectOnlyAfterConfirmation() throws Exception {
        SettingsActivity settings = SettingsScreen.open("bob", "bob-pass");
        SettingsScreen.tap(settings, settings.getString(R.string.prefs_advanced_settings));
        // The stored value before any change, with 1 as the fallback when nothing has been saved.
        String before = PreferenceManager.getDefaultSharedPreferences(settings).getString("imageSize", "1");
        // The cancel pass runs first, so the value must still equal before; the confirm pass then
        // must store 3.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            SettingsScreen.tap(settings, "imageSize");
            // Choice 3 does not save at once; it first raises a confirmation dialog with the image
            // size warning.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            ShadowLooper.idleMainLooper();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.getString(R.string.image_size_alert), shadowOf(confirm).getMessage().toString());
            confirm.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "3" : before,
                    PreferenceManager.getDefaultSharedPreferences(settings).getString("imageSize", null));
        }
    }
}

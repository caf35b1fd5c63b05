/*
 * Checks the settings screen opened from the forms screen's menu. Its expected rows must be
 * present, and emptying the database after confirmation must remove pages and media files and
 * report completion. The About, FAQ, Support and Contact us rows must start view and send intents.
 * The pages helper counts rows of the ZCPage table directly through the app's writable database.
 */
package com.dalledor.apps.iform.core.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Test
    public void formsMenuOpensSettingsWithItsRows() throws Exception {
        SettingsActivity settings = SettingsScreen.open("alice", "alice-pass");
        ListView list = settings.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        // containsAll allows extra rows in any order, and the message shows the actual rows on
        // failure.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Advanced settings", "Empty database",
                "Upload database to support", "Download from support", "About", "FAQ", "Support", "Contact us", "Log out")));
    }

    @Test
    public void emptyDatabaseAfterConfirmationRemovesTheData() throws Exception {
        SettingsActivity settings = SettingsScreen.open("bob", "bob-pass");
        // The user must start with pages, or a count of zero after emptying would prove nothing.
        assertTrue(pages() > 0);
        // An empty file in the media folder shows that emptying deletes media too. The assertion
        // fails if the file already exists.
        File photo = new File(EMApplication.getMediaFolder(), "media_39.jpg");
        assertTrue(photo.createNewFile());

        SettingsScreen.tap(settings, settings.getString(R.string.empty_database));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, pages());
        assertFalse(photo.exists());
        // Completion is reported by a dialog fragment whose message is kept in its arguments.
        DialogFragment alert = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
        assertEquals(settings.getString(R.string.operation_completed), alert.getArguments().getString("alert_fragment_message_key"));
    }

    @Test
    public void aboutFaqSupportAndContactOpenTheirPages() throws Exception {
        SettingsActivity settings = SettingsScreen.open("alice", "alice-pass");
        String[] rows = {"About", "FAQ", "Support"};
        // FAQ is matched only by its path ending, while About and Support must end with their full
        // configured URLs.
        String[] pages = {settings.getString(R.string.about_url), "/faq.html", settings.getString(R.string.support_url)};
        for (int i = 0; i < rows.length; i++) {
            SettingsScreen.tap(settings, rows[i]);
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().endsWith(pages[i]));
        }
        SettingsScreen.tap(settings, "Contact us");
        // Contact us starts an intent that wraps the send intent in EXTRA_INTENT, so it is
        // unpacked first. Its first recipient must be the configured contact address.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(settings.getString(R.string.contact_dalledor_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static int pages() {
        // The cursor starts before its single row, so moveToFirst is needed before reading the
        // count; try-with-resources closes it.
        try (Cursor c = EMApplication.getWriteableDatabase().rawQuery("SELECT COUNT(*) FROM ZCPage", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}

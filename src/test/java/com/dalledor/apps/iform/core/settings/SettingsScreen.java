package com.dalledor.apps.iform.core.settings;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;


import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/** The settings screen as a user reaches it (signed in, the forms screen's menu) and the taps on its lists. */
final class SettingsScreen {

    private SettingsScreen() {
    }

    static SettingsActivity open(String user, String password) throws Exception {
        shadowOf(StandIns.signIn(user, password)).clickMenuItem(R.id.activity_form_list_action_settings);
        SettingsActivity settings = (SettingsActivity) StandIns.nextActivity();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the row of the preference list on screen with this title or key. */
    static void tap(Activity activity, String titleOrKey) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference row = (Preference) list.getAdapter().getItem(i);
            if (titleOrKey.equals(String.valueOf(row.getTitle())) || titleOrKey.equals(row.getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + titleOrKey);
    }

    /** Runs the service of this class the app started last, as Android would. */
    static void runStartedService(Class<? extends IntentService> cls) {
        ShadowLooper.idleMainLooper();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildIntentService(cls, intent).create().startCommand(0, 1);
    }
}

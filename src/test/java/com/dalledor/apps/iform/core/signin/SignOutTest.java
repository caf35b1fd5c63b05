/*
 * Checks two ways a session on the forms screen ends: the logout menu item with its confirmation
 * and follow-up dialogs, and a wipe the StubServer orders for a user whose session is planted in
 * preferences. setUp starts the server and then the app through StandIns. Both paths finish
 * asynchronously, so the tests wait on preferences or activity state through StandIns.idleUntil
 * before asserting. Each test ends by checking that a LoginActivity comes next. The server's
 * logouts() list records which user names logged out.
 */
package com.dalledor.apps.iform.core.signin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving a session: logging out from the forms menu and the server's remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private StubServer mServer;
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = StandIns.startServer();
        StandIns.startApp();
    }

    @Test
    public void logOutFromFormsMenu() throws Exception {
        FormsActivity forms = StandIns.signIn("bob", "bob-pass");
        // Counted before the click, so the later assertion checks exactly one new logout, whatever
        // signIn recorded.
        int logouts = mServer.logouts().size();
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms logging out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The lookup defaults to true, so the wait goes on until the flag is present and false.
        StandIns.idleUntil(() -> !prefs.getBoolean("signedIn", true));
        List<String> recorded = mServer.logouts();
        assertEquals(logouts + 1, recorded.size());
        // The newest recorded logout must be bob's.
        assertEquals("bob", recorded.get(recorded.size() - 1));
        // The saved password is removed, not only the flag cleared.
        assertFalse(prefs.contains("password"));

        // A second dialog follows the logout; accepting it closes the forms screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idleUntil(forms::isFinishing);
        LoginActivity login = (LoginActivity) StandIns.nextActivity();
        assertFalse(login.isFinishing());
    }

    @Test
    public void remoteWipeEmptiesDataAndCredentials() throws Exception {
        // Dave signed in on this device before his administrator ordered the wipe; a photo of his is on it.
        String server = "localhost:" + mServer.getPort();
        // Plants dave's session by hand; commit writes synchronously, so LoginActivity sees it as
        // soon as it is built.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("signedIn", true)
                .putString("username", "dave").putString("password", "dave-pass").putString("serverName", server).commit();
        // The file sits under filesDir/dave/media and must be gone after the wipe.
        File photo = new File(mApp.getFilesDir(), "dave/media/photo.jpg");
        // Both calls must return true; otherwise the test fails before the wipe is triggered.
        assertTrue(photo.getParentFile().mkdirs() && photo.createNewFile());

        // With the planted session, LoginActivity goes straight on to FormsActivity.
        Robolectric.buildActivity(LoginActivity.class).setup();
        FormsActivity forms = (FormsActivity) StandIns.nextActivity();
        // The wipe notice is a DialogFragment tagged alert_dialog_fragment; the test waits until
        // it is attached.
        StandIns.idleUntil(() -> forms.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment") != null);
        DialogFragment alert = (DialogFragment) forms.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals("This device has been wiped by your administrator.", message.getText().toString());
        // By the time the notice shows, dave's photo is already deleted and his password removed.
        assertFalse(photo.exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertFalse(prefs.contains("password"));

        ((androidx.appcompat.app.AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only after the notice is accepted does the forms screen finish, with signedIn false and
        // a login screen next.
        StandIns.idleUntil(forms::isFinishing);
        assertFalse(prefs.getBoolean("signedIn", true));
        assertTrue(StandIns.nextActivity() instanceof LoginActivity);
    }
}

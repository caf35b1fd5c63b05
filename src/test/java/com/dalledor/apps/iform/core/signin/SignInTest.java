/*
 * Drives LoginActivity through Robolectric against a StubServer on localhost and checks what the
 * sign-in screen shows and where it goes next. setUp starts the server and then the app through
 * StandIns, so every test has a port to build server names from. The static typeAndSignIn fills
 * the user, password and server fields of a given LoginActivity and clicks sign-in. The private
 * overload builds a fresh activity first, and SingleSignOnTest reuses the static form. Results are
 * read from the snackbar text, the activity's finishing state, the next started intent and the
 * default shared preferences, where a "signedIn" flag marks a session.
 */
package com.dalledor.apps.iform.core.signin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;
import com.dalledor.apps.iform.core.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from the login screen against the company server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Set in setUp; its port builds every server name as "localhost:<port>", with a path added
     * when a test wants another endpoint on the same server.
     */
    private StubServer mServer;
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server starts before the app, so its port is known before any test body runs.
        mServer = StandIns.startServer();
        StandIns.startApp();
    }

    /**
     * Package-visible and static so other sign-in tests can drive a LoginActivity they built
     * themselves. It returns the same activity so callers can pass it straight to
     * StandIns.snackbar.
     */
    static LoginActivity typeAndSignIn(LoginActivity login, String user, String password, String server) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.server_name)).setText(server);
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    /**
     * Builds and fully sets up a new LoginActivity on each call, so each attempt starts with empty
     * fields.
     */
    private LoginActivity typeAndSignIn(String user, String password, String server) {
        return typeAndSignIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password, server);
    }

    @Test
    public void signInOnline() throws Exception {
        // No path after the port, unlike the /nothing and /unreachable variants in the other
        // tests.
        String server = "localhost:" + mServer.getPort();
        // An empty user name is refused with the app's enter_username_pass resource text, whereas
        // a wrong password below expects the server's literal message.
        assertEquals(mApp.getString(R.string.enter_username_pass), StandIns.snackbar(typeAndSignIn("", "alice-pass", server)));
        LoginActivity refused = typeAndSignIn("alice", "wrong", server);
        assertEquals("Invalid username or password.", StandIns.snackbar(refused));
        // A refused attempt leaves the login screen open.
        assertFalse(refused.isFinishing());

        // StandIns.signIn performs a successful sign-in and returns the forms screen that opened.
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        assertFalse(forms.isFinishing());
        // The lookup defaults to false, so the assertion passes only if sign-in wrote true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("signedIn", false));
    }

    @Test
    public void plainNetworkErrorIsShown() throws Exception {
        // Not the server's XML-RPC path: the HTTP error is no XML-RPC fault, so it has no "[code n]".
        LoginActivity login = typeAndSignIn("alice", "alice-pass", "localhost:" + mServer.getPort() + "/nothing");
        // Worked example: the server answers 404 on /nothing, so the message names 404 against the
        // expected 200.
        assertEquals("HTTP status code: 404 != 200", StandIns.snackbar(login));
    }

    @Test
    public void signInOfflineWithSavedCredentials() throws Exception {
        // Signs bob in once so his credentials are kept, then Util.switchUser on the forms screen
        // leads back to a LoginActivity.
        Util.switchUser(StandIns.signIn("bob", "bob-pass"));
        LoginActivity login = (LoginActivity) StandIns.nextActivity();
        // No network: the server cannot be reached either, so only the saved credentials can let bob in.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String server = "localhost:" + mServer.getPort() + "/unreachable";
        // With no network, a wrong password is refused with the app's own invalid_username_pass
        // text and not with a server message.
        assertEquals(mApp.getString(R.string.invalid_username_pass), StandIns.snackbar(typeAndSignIn(login, "bob", "wrong", server)));
        // The same activity is reused, so the second call overwrites the fields before clicking
        // again.
        typeAndSignIn(login, "bob", "bob-pass", server);
        // Sign-in ends asynchronously; the next started intent can only be read after
        // StandIns.idleUntil sees the activity finishing.
        StandIns.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void secondStartSkipsLogin() throws Exception {
        // A first sign-in leaves its state behind, so a new SplashActivity passes through
        // LoginActivity straight to the forms screen.
        StandIns.signIn("alice", "alice-pass");
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = (LoginActivity) StandIns.nextActivity();
        // The login screen finishes at once instead of waiting for input.
        assertTrue(login.isFinishing());
        FormsActivity forms = (FormsActivity) StandIns.nextActivity();
        // Waits until the private mSyncHandler field is null, so the final check runs after
        // whatever that handler was doing.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
        assertFalse(forms.isFinishing());
    }

    @Test
    public void forgottenPasswordOpensResetPage() throws Exception {
        // Only the server field is filled, and it alone shapes the reset address checked below.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server_name)).setText("localhost:" + mServer.getPort());
        login.findViewById(R.id.btn_forgot_username).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost:" + mServer.getPort() + "/exzact/resetPassword.php", view.getDataString());
        // The browser's part: the stand-in serves the reset page.
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        try (InputStream in = page.getInputStream()) {
            assertEquals(200, page.getResponseCode());
            // The page is read as UTF-8 and must contain a username field.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("name='username'"));
        }
    }

    @Test
    public void permissionsAskedAtSignIn() throws Exception {
        // Permissions are requested while the activity is set up, with no click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // 12 is the code the activity used; the same code is passed back below.
        assertEquals(12, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The permissions are granted in the shadow first; the all-zero result array means every
        // entry equals PERMISSION_GRANTED, as if the user accepted each one.
        login.onRequestPermissionsResult(12, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Only presence is checked: accepting the permissions stores some device id under
        // key_device_id.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString(mApp.getString(R.string.key_device_id), null));
    }
}

/*
 * Runs carol through single sign-on with this build's SSO flag off. A normal sign-in is refused
 * with the server's message; then a session planted in preferences leads to FormsActivity, whose
 * sync starts SingleSignOnActivity. The test does the WebView's part itself: it posts carol's
 * credentials to the StubServer's SSO page, copies the returned cookies into CookieManager and
 * fires onPageFinished. The SSO screen then finishes, and a sync after resuming fills the form
 * grid. nextScreen skips started intents without a component, and tearDown clears ServerProxy's
 * SSO flag.
 */
package com.dalledor.apps.iform.core.signin;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Single sign-on. This build has prefs_sso_flag false: the login screen shows the server's -800 refusal, and a
 * sync of a signed-in user whom the server now sends to SSO opens SingleSignOnActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
    private StubServer mServer;
    private final android.app.Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = StandIns.startServer();
        StandIns.startApp();
    }

    @After
    public void tearDown() {
        // The flag is process-wide in the app; a new process starts without it.
        ServerProxy.getInstance().setSsoFlag(false);
    }

    /** The next app screen started (permission requests are the host's). */
    private Intent nextScreen() {
        Intent next;
        // Intents with no component are taken off the queue and dropped; the result is null once
        // the queue is empty.
        do {
            next = shadowOf(mApp).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void syncSendsUserThroughSingleSignOn() throws Exception {
        String server = "localhost:" + mServer.getPort();
        // Reuses SignInTest's static helper on a freshly set-up login screen.
        LoginActivity refused = SignInTest.typeAndSignIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "carol", "carol-pass", server);
        // The server's refusal text is shown as it stands.
        assertEquals("SSO Authentication required", StandIns.snackbar(refused));

        // Carol signed in before her company switched to single sign-on.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("signedIn", true)
                .putString("username", "carol").putString("password", "carol-pass").putString("serverName", server).commit();
        // With the planted session, LoginActivity starts FormsActivity; its intent is built here
        // by an ActivityController so the test can pause and resume it later.
        Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<FormsActivity> forms = Robolectric.buildActivity(FormsActivity.class, nextScreen()).setup();
        // Waits for mSyncHandler to become null, after which the sync's next screen is queued.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms.get(), "mSyncHandler") == null);
        Intent sso = nextScreen();
        assertEquals(SingleSignOnActivity.class.getName(), sso.getComponent().getClassName());
        // The forms screen is paused while the SSO screen is in front, as it would be on a device.
        forms.pause();
        SingleSignOnActivity web = Robolectric.buildActivity(SingleSignOnActivity.class, sso).setup().get();

        // The host's WebView: the user signs in on the stand-in's SSO page, which sets the cookies.
        WebView view = web.findViewById(R.id.sso_webview);
        // The WebView is asked to load the SSO page with login=1, over https on the same server.
        assertEquals("https://" + server + "/exzact/ssoLogin.php?login=1", shadowOf(view).getLastLoadedUrl());
        String page = "https://" + server + "/exzact/ssoLogin.php";
        // The POST goes to the page without the query string; setDoOutput(true) makes
        // HttpURLConnection send a body as a POST.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=carol&password=carol-pass".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Header names are matched without case, and the status line's null key never matches;
        // each Set-Cookie value is stored against the page URL.
        for (Map.Entry<String, List<String>> header : post.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                header.getValue().forEach(cookie -> CookieManager.getInstance().setCookie(page, cookie));
            }
        }
        // Calls onPageFinished on the registered WebViewClient directly, as a finished page load
        // would, which ends the SSO screen.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        assertTrue(web.isFinishing());
        // The stored user name is still carol after SSO.
        assertEquals("carol", PreferenceManager.getDefaultSharedPreferences(mApp).getString("username", ""));

        // Resuming is followed by the same wait on mSyncHandler as the first sync.
        forms.resume();
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms.get(), "mSyncHandler") == null);
        // A non-empty grid shows that this sync brought forms once the SSO cookies were set.
        assertTrue(((GridView) forms.get().findViewById(R.id.form_grid)).getAdapter().getCount() > 0);
    }
}

package com.dalledor.apps.iform.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does around the app in tests and in the launcher: the company server stand-in (once per
 * JVM, trusted by this JVM), and the manifest's content providers, which Android creates at process start.
 */
public final class StandIns {
    private static StubServer sServer;

    private StandIns() {
    }

    public static synchronized StubServer startServer() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(0);
            sServer.useTrustStore();
            System.out.println("Company server stand-in at localhost:" + sServer.getPort());
        }
        return sServer;
    }

    /**
     * Starts the app's process as Android does: no DB handles left from an earlier test (the JVM keeps the
     * app's statics, and Robolectric closed their databases), no FileProvider roots of an earlier test's data
     * folder, and the declared content providers created.
     * The external BlueTherm app is not installed, so its service cannot be bound.
     */
    public static void startApp() throws Exception {
        for (String field : new String[] {"sReadOnlyDatabase", "sWritableDatabase", "companyInfoReadOnlyDatabase",
                "companyInfoWritableDatabase"}) {
            ReflectionHelpers.setStaticField(EMApplication.class, field, null);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm"));
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Class<? extends ContentProvider> cls = Class.forName(info.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(cls).create(info);
        }
    }

    /** Idles the main looper until the condition holds, while background work (AsyncTasks, the server) runs. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Waits for the screen's snackbar and returns its text, after tapping its Dismiss action as a user does before
     * trying again: a bar shown while another is still up waits in Material's manager behind a weak reference only.
     */
    public static String snackbar(Activity activity) throws InterruptedException {
        idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String text = ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The clock moves so that the bar's exit animation ends.
        for (int i = 0; i < 100 && activity.findViewById(com.google.android.material.R.id.snackbar_text) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return text;
    }

    /** Creates the next activity the app started, as Android would; null if none was started. */
    public static Activity nextActivity() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Starts the app from the launcher and signs in through the login screen as a user would and returns the forms screen once its sync has ended. */
    public static FormsActivity signIn(String user, String password) throws Exception {
        StubServer server = startServer();
        startApp();
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        LoginActivity login = (LoginActivity) nextActivity();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.server_name)).setText("localhost:" + server.getPort());
        login.findViewById(R.id.btn_sign_in).performClick();
        idleUntil(login::isFinishing);
        FormsActivity forms = (FormsActivity) nextActivity();
        idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
        return forms;
    }

    /** Taps the form's tile on the forms screen and returns the screen it opens. */
    public static Activity openForm(FormsActivity forms, long pageId) throws Exception {
        GridView grid = forms.findViewById(R.id.form_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == pageId) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, pageId);
                return nextActivity();
            }
        }
        throw new AssertionError("no tile for form " + pageId);
    }
}

package com.dalledor.apps.iform.core.trial;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FreeTrialActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Free-trial sign-up: the screen's own checks, and the server calls the stand-in refuses (no subsystem key). */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialTest {

    @Test
    public void ownChecksRefuseFirstAndEachServerRefusalIsShown() throws Exception {
        StubServer server = StandIns.startServer();
        StandIns.startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Background work is held, so the server calls go out only when the test lets them.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        login.findViewById(R.id.btn_free_trial).performClick();
        FreeTrialActivity trial = (FreeTrialActivity) StandIns.nextActivity();
        // Refusals logged before the screen opened are left out below.
        int before = server.trialRefusals().size();

        // Runs the industry request the screen started on opening; idle hands its refusal back, so
        // the spinner keeps only its prompt.
        background.runAll();
        idle();
        Spinner industry = trial.findViewById(R.id.signup_industry);
        assertEquals(1, industry.getAdapter().getCount());
        assertEquals("Select Industry", industry.getAdapter().getItem(0));

        type(trial, R.id.signup_email, "pat@acme.example");
        type(trial, R.id.signup_phone, "5550100");
        type(trial, R.id.signup_country, "Austria");
        trial.findViewById(R.id.btn_start_trial).performClick();
        assertEquals(trial.getString(R.string.enter_username_pass), StandIns.snackbar(trial));
        type(trial, R.id.signup_company_name, "Acme");
        type(trial, R.id.signup_email, "pat-at-acme");
        trial.findViewById(R.id.btn_start_trial).performClick();
        assertEquals(trial.getString(R.string.invalid_email), StandIns.snackbar(trial));
        // The name checks both taps started are still held, so only the industry refusal is
        // logged.
        assertEquals(Arrays.asList("dalledor.getIndustryFields55"), server.trialRefusals().subList(before, server.trialRefusals().size()));

        // The name checks the two taps started reach the stand-in now; each refusal marks its field.
        background.runAll();
        idle();
        String company = "dalledor.isClientAdminTrialCompanyExists50";
        String user = "dalledor.isClientAdminTrialUserAccountExists50";
        // Each tap queued a company check then a user check; before + 1 skips the industry
        // refusal.
        assertEquals(Arrays.asList(company, user, company, user),
                server.trialRefusals().subList(before + 1, server.trialRefusals().size()));
        // Both refusals set the invalid_email text, even on the company name field.
        assertEquals(trial.getString(R.string.invalid_email), ((TextView) trial.findViewById(R.id.signup_company_name)).getError().toString());
        assertEquals(trial.getString(R.string.invalid_email), ((TextView) trial.findViewById(R.id.signup_email)).getError().toString());
        type(trial, R.id.signup_email, "pat@acme.example");
        // The email is now well formed, yet with those errors still set the tap fails with
        // enter_valid_inputs.
        trial.findViewById(R.id.btn_start_trial).performClick();
        assertEquals(trial.getString(R.string.enter_valid_inputs), StandIns.snackbar(trial));
    }

    private static void idle() {
        // Advances the paused main looper's clock one second, running tasks due in that time, such
        // as posted AsyncTask results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sets text directly, with no key events.
     */
    private static void type(FreeTrialActivity trial, int id, String text) {
        ((EditText) trial.findViewById(id)).setText(text);
    }
}

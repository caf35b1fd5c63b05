/*
 * Checks that a launcher start goes through the splash screen to the login screen, with the app
 * started first as Android would start its process.
 */
package com.dalledor.apps.iform.core;

import android.content.Intent;
import android.view.View;

import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartRoutesToLoginScreen() throws Exception {
        // startApp must come before the activity build: it clears database handles and
        // FileProvider roots kept in statics by earlier tests and creates the manifest's content
        // providers.
        StandIns.startApp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen only routes, so by the end of setup it has already finished itself.
        assertTrue(splash.isFinishing());

        // nextActivity builds the screen the splash started; the cast fails if that screen is
        // anything but the login screen.
        LoginActivity login = (LoginActivity) StandIns.nextActivity();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
    }
}

package com.dalledor.apps.iform.core.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.dialogFragments.ChallengePasswordDialogFragment;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;
import com.dalledor.apps.iform.core.util.Util;

/**
 * Base activity that locks the app after idle time or a return from background. It closes the
 * database and demands the password again.
 */
public class IdleTimeoutActivity extends AppCompatActivity implements IdleTimeoutCallback {

    protected IdleTimeoutTimer mIdleTimeoutTimer; // One timer to manage the activity timeout and dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the splash screen but keeps creating this activity as well.
        if(!SplashActivity.sIsInitialized) {
        	Intent intent = new Intent(this, SplashActivity.class);
        	startActivity(intent);
        }
        createTimer();
    }
    
    protected void createTimer() { // Default: Used to set up a timeout timer
    	mIdleTimeoutTimer = null;
    	boolean isEs = getResources().getBoolean(R.bool.prefs_is_es);
        mIdleTimeoutTimer = new IdleTimeoutTimer(this, isEs, getTimeoutDelay()); // Get ZCCompanyInfo.getAppIdleTimeout as time delay
    }

    protected long getTimeoutDelay() {
        // The company setting is in seconds and the timer takes milliseconds. Example: 300 gives
        // 300000.
        return ZCCompanyInfo.getSharedCompanyInfo().getAppIdleTimeout() * 1000;
    }

    @Override
    public void onUserInteraction() { // Called when the user interacts with the activity
        super.onUserInteraction();
        // Any touch or key restarts the full countdown.
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void onTimerFinished() { // Called when timer runs outs
        // The database is closed before the prompt. The tag check keeps a second dialog from
        // stacking on one already shown.
        EMApplication.getInstance().closeDatabase();
        ChallengePasswordDialogFragment fragment = (ChallengePasswordDialogFragment)
                getSupportFragmentManager().findFragmentByTag("challenge_pass");
        if (fragment == null) {
            showChallengePass();
        }
    }

    @Override
    public void onDialogClosed(boolean mForgot, String pass) {
        // Forgetting the password switches user; this dialog is not dismissed here.
        if (mForgot) { // if password is forgotten
            Util.switchUser(this);
        } else {
        	// Reset invalid attempts to 0
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("invalid_attempts", 0);
	        editor.apply();
            // Must come before openDatabase, which opens with this password.
            EMApplication.getInstance().setLastGoodPassword(pass); // Set last good password in EMApplication which be used to open database
            EMApplication.getInstance().openDatabase(true); // Open database
            mIdleTimeoutTimer.startTimer(); // Restart timer
            ChallengePasswordDialogFragment fragment = (ChallengePasswordDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("challenge_pass");
            fragment.dismiss(); // Dismiss dialog
        }
    }

	@Override
	public void onTenInvalidAttempts() {
        // Sends the user to login, resets the counter and ends this activity.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        // Reset invalid attempts to 0
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("invalid_attempts", 0);
        editor.apply();
        this.finish();
	}

    @Override
    protected void onPause() { // Called when app being minimized or closed
        super.onPause();
        mIdleTimeoutTimer.stopTimer();
        // Paired with stopActivityTransitionTimer in onResume.
        EMApplication.getInstance().startActivityTransitionTimer();
    }

    @Override
    protected void onResume() { // Called when user return to app, or open app
        super.onResume();
        // Only builds with prefs_is_es lock on a return from background. Otherwise the timer
        // restarts, unless the intent carries "logged_into_app", which keeps it stopped.
        if (EMApplication.getInstance().mWasInBackground && getResources().getBoolean(R.bool.prefs_is_es)) {
            EMApplication.getInstance().closeDatabase();
            ChallengePasswordDialogFragment fragment = (ChallengePasswordDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("challenge_pass");
            if (fragment == null) {
                showChallengePass();
            }
        } else {
            if(getIntent().hasExtra("logged_into_app")) {
                mIdleTimeoutTimer.stopTimer();
            } else {
                mIdleTimeoutTimer.startTimer();
            }
        }
        EMApplication.getInstance().stopActivityTransitionTimer();
    }

    @Override
    protected void onStop() { // Called when activity no longer visible
        super.onStop();
        mIdleTimeoutTimer.stopTimer();
    }

    public void showChallengePass() { // Creates instance of fragment
        ChallengePasswordDialogFragment fragment = new ChallengePasswordDialogFragment();
        // Not cancelable, so Back cannot skip the password. The tag is what the lookups above
        // search for.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "challenge_pass");
    }
}

/*
 * Forwards at once to LoginActivity, passing on any data URI from the launching intent, and then
 * finishes so it does not stay on the back stack.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalledor.apps.iform.core.R;

public class SplashActivity extends Activity {

	/**
	 * Package-visible static flag set after the first onCreate; it stays true for as long as the
	 * process lives.
	 */
	static boolean sIsInitialized = false;
	private boolean mIsSso;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsSso = getResources().getBoolean(R.bool.prefs_sso_flag);
		mContext = this;
		startApp();
		sIsInitialized = true;
	}

	private void startApp() {
		Intent intent = new Intent(mContext, LoginActivity.class);
		Intent receivedIntent = getIntent();
		if (receivedIntent != null) {
			Uri data = receivedIntent.getData();
			if (data != null) {
				intent.setData(data);
			}
		}
		startActivity(intent);
		// Finishing here means back from the login screen does not return to this activity.
		finish();
	}
}

/*
 * Shows a pushed message as a dialog-style activity with no title, closed only by its done handler
 * or the back key. The text comes from the intent's "alert" extra, and the title bar takes the
 * shared company colors when they can be read. Both ways of closing clear the application's
 * mWasInBackground flag before the activity ends.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

public class GcmAlertDialog extends Activity {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close it, so the message stays until it is
        // acknowledged.
        this.setFinishOnTouchOutside(false);
        this.setContentView(R.layout.dialog_notification);
        TextView messageView = (TextView) findViewById(R.id.dialog_notification_message);
        messageView.setText(getIntent().getStringExtra("alert"));

        try {
            findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
            ((TextView)findViewById(R.id.dialog_title)).setTextColor(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());

        }catch (Exception e){
            // keep the default title bar colors
        }

    }

    public void onDoneClick(View view){
        // The flag is cleared before finish(), so it is already false when the activity closes.
        EMApplication.getInstance().mWasInBackground = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        EMApplication.getInstance().mWasInBackground = false;
        super.onBackPressed();
    }
}

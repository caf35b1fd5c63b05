/*
 * Signs a user in to a form server, either with a username and password checked over XML-RPC or
 * through a single sign-on screen, then opens the local database and moves on to FormsActivity.
 * onCreate skips straight to FormsActivity when the "signedIn" preference is set, unless the
 * prefs_is_es resource is true. Otherwise it asks for runtime permissions, wires up the fields and
 * buttons, and reshapes the layout for white-label builds. A sign-in tap runs LoginAsyncTask,
 * which returns either an "offline" result or the server's reply. It hands that ZCLoginResponse to
 * onCredentialsChecked on the main thread. That callback writes the credentials into the default
 * SharedPreferences, which onCreate and onActivityResult also read, and falls back to an
 * old-password dialog when the database rejects the password.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCLoginResponse;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.OldPasswordDialogFragment;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.CheckUserCredentialsCallback;
import com.dalledor.apps.iform.core.interfaces.OldPasswordCallback;
import com.dalledor.apps.iform.core.server.EncryptLoginPassword;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Acts as its own callback target: LoginAsyncTask reports through CheckUserCredentialsCallback,
 * the old-password dialog through OldPasswordCallback, and the delete-database confirmation
 * through AlertDialogCallback.
 */
public class LoginActivity extends AppCompatActivity implements AlertDialogCallback, CheckUserCredentialsCallback, OldPasswordCallback {

    /**
     * Holds this activity so that anonymous listeners and the inner task can use it as a Context.
     */
    private Context mContext;

    private boolean mIsSignedIn;
    /**
     * Read from the "isFirstTime" preference with a default of false; while it is false in a
     * non-white-label build, the server field is pre-filled from the saved server name.
     */
    private boolean mIsFirstTime;
    /**
     * Both flags come from boolean resources. The SSO button is shown only when both flags are
     * true, while mIsSso alone decides whether a -800 response code reopens the SSO screen.
     */
    private boolean mIsWhiteLabel;
    private boolean mIsSso;

    /**
     * Counts taps on the login image in white-label builds. Only the fifteenth tap reveals the
     * hidden server field, because the check is for equality, so later taps change nothing.
     */
    private int mWhiteLabelIconClicks;

    private Button mSignIn;
    private Button mSsoSignIn;
    private Button mFreeTrial;
    private Button mForgotUsername;

    private TextView mNoAccount;
    private TextView mNoCc;

    private EditText mServerName;
    private EditText mPassword;
    private AutoCompleteTextView mUsername;

    private SharedPreferences mSharedPrefs;

    private LinearLayout mLinearLayout;

    /**
     * Shared singleton. Each LoginAsyncTask sets its server name and builds a new XML-RPC client
     * on it before contacting the server.
     */
    private ServerProxy mServerProxy;
    /**
     * Set only once READ_PHONE_STATE has been granted or the permission result has arrived. It is
     * sent with every online credential check.
     */
    private String mDeviceId;
    /**
     * Refreshed from the cached messaging token on the background thread before each online check.
     */
    private String mGcmId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;

        mIsWhiteLabel = getResources().getBoolean(R.bool.prefs_is_whitelabel);
        mIsSso = getResources().getBoolean(R.bool.prefs_sso_flag);

        mServerProxy = ServerProxy.getInstance();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mIsSignedIn = mSharedPrefs.getBoolean("signedIn", false);
        mIsFirstTime = mSharedPrefs.getBoolean("isFirstTime", false);

        // Shortcut for a returning user: open the database and go to the forms screen. finish()
        // does not end this method, so the setup below still runs on the closing activity.
        if (mIsSignedIn && !getResources().getBoolean(R.bool.prefs_is_es)) {
            //  Open database and go to forms activity.
            EMApplication.getInstance().openDatabase(true);
            Intent nextIntent = new Intent(this, FormsActivity.class);
            // Any data URI from the launching intent is passed along, so a link that opened the
            // login screen reaches FormsActivity.
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getData() != null) {
                    nextIntent.setData(intent.getData());
                }
            }
            startActivity(nextIntent);
            finish();
        }

        // The full set the screen asks for. checkPermissions and requestPermissions below reduce
        // it to the ones not yet granted.
        String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS
        };

        // The device ID can be read here only if phone-state access was granted earlier. Otherwise
        // onRequestPermissionsResult sets it once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) {

            mServerProxy.initialDeviceIdWithPermission();
            mDeviceId = mServerProxy.getDeviceId();
        }

        // checkPermissions stops at the first missing permission; requestPermissions then asks for
        // every missing one under request code 12.
        if (!checkPermissions(permissions)) {
            requestPermissions(permissions);
        }

        mUsername = (AutoCompleteTextView) findViewById(R.id.username);
        // A saved username is shown again only in the ES variant of the app.
        String user = mSharedPrefs.getString("username", "");
        if (!user.equals("") && EMApplication.isAppEs()) {
            mUsername.setText(user);
        }
        mPassword = (EditText) findViewById(R.id.password);
        mServerName = (EditText) findViewById(R.id.server_name);
        mSignIn = (Button) findViewById(R.id.btn_sign_in);
        mFreeTrial = (Button) findViewById(R.id.btn_free_trial);
        mLinearLayout = (LinearLayout) findViewById(R.id.login_layout);
        mForgotUsername = (Button) findViewById(R.id.btn_forgot_username);
        mNoAccount = (TextView) findViewById(R.id.tv_no_account);
        mNoCc = (TextView) findViewById(R.id.tv_no_cc_req);
        ImageView iv = (ImageView) findViewById(R.id.iv_login_image);

        // In white-label builds the server field is hidden but still filled with the default
        // server, so the empty-field check in signIn passes without user input.
        if (mIsWhiteLabel) {
            hideTrialAccount();
            mServerName.setText(getResources().getString(R.string.default_server_name));
            mServerName.setVisibility(View.GONE);
            iv.setImageDrawable(null);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Sizes are given in dp and converted to pixels for this screen. At a density of 2.0,
            // the 20dp margin becomes 40px and the 150dp button width 300px; the int cast drops
            // any fraction.
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20.0F, getResources().getDisplayMetrics());
            params.setMargins(0, 0, 0, bottomMargin);
            iv.setLayoutParams(params);
            LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    15.0F, getResources().getDisplayMetrics());
            checkboxParams.setMargins(0, topMargin, 0 ,0);
            checkboxParams.gravity = Gravity.CENTER_HORIZONTAL;
            mSignIn.setLayoutParams(checkboxParams);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40.0F, getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    150.0F, getResources().getDisplayMetrics());
            mSignIn.getLayoutParams().height = height;
            mSignIn.getLayoutParams().width = width;
            iv.setBackgroundResource(R.drawable.exzact_icon);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mWhiteLabelIconClicks++;
                    if (mWhiteLabelIconClicks == 15) {
                        mServerName.setVisibility(View.VISIBLE);
                    }
                }
            });
            mServerName.setText(getResources().getString(R.string.default_server_name));

            // The SSO button exists only in white-label builds that also have the SSO flag set; it
            // sends signIn down the single sign-on path.
            if (mIsSso) {
                mSsoSignIn = (Button) findViewById(R.id.btn_sso_sign_in);
                mSsoSignIn.setVisibility(View.VISIBLE);
                TextView tvOr = (TextView) findViewById(R.id.tv_or);
                tvOr.setVisibility(View.VISIBLE);

                mSsoSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        signIn(true);
                    }
                });
            }
        } else if (!mIsFirstTime) {
            // A non-default saved server means the user belongs to another deployment, so the
            // free-trial prompt is hidden. For example, if the saved name differs from the
            // default_server_name resource, hideTrialAccount runs and the field shows the saved
            // name.
            String sn = getResources().getString(R.string.default_server_name);
            String server = mSharedPrefs.getString("serverName", sn);
            if (!server.equals(sn)) {
                hideTrialAccount();
            }
            mServerName.setText(server);
        }

        // A saved username together with a saved password marks this instance as signed in. The
        // "signedIn" preference itself is not changed here.
        String u = mSharedPrefs.getString("username", "");
        String p = mSharedPrefs.getString("password", "");
        if (!u.equals("") && !p.equals("")) {
            mIsSignedIn = true;
        }

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(false);
            }
        });

        mServerName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Go action on the server field acts like the sign-in button.
                // Returning false lets the default editor handling continue.
                if (i == EditorInfo.IME_ACTION_GO) {
                    signIn(false);
                }
                return false;
            }
        });

        mForgotUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the server's password-reset page in a browser. The server comes from the
                // typed name or, when the field is empty, from the saved server name with the
                // default resource as fallback.
                String serverName = mServerName.getText().toString();
                String url;
                if (serverName.equals("") || serverName == null) {
                    String server = mSharedPrefs.getString("serverName", getResources().getString(R.string.default_server_name));
                    url = "https://" + server + "/exzact/resetPassword.php";
                } else {
                    url = "https://" + serverName + "/exzact/resetPassword.php";
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        mFreeTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, FreeTrialActivity.class);
                // Request code 32 is matched in onActivityResult, which reads the email the trial
                // screen returns.
                startActivityForResult(intent, 32);
            }
        });
    }

    /**
     * Hides the three views that advertise a free trial.
     */
    private void hideTrialAccount() {
        mFreeTrial.setVisibility(View.GONE);
        mNoAccount.setVisibility(View.GONE);
        mNoCc.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard first so that the snackbar and the next screen are not covered.
     */
    private void signIn(boolean sso) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSignIn.getWindowToken(), 0);
        if (sso) {
            Intent intent = new Intent(mContext, SingleSignOnActivity.class);

            // SSO always targets the default server resource, not the typed server name. The
            // result comes back under request code 4.
            String ssoUrl = "https://" + getString(R.string.default_server_name) + "/exzact/ssoLogin.php?login=1";
            intent.putExtra("URL", ssoUrl);
            startActivityForResult(intent, 4);

        } else {
            //  Get credentials.
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            mSharedPrefs.edit();
            String user = mUsername.getText().toString();
            String password = mPassword.getText().toString();
            String server = mServerName.getText().toString();
            // All three fields must be non-empty before a network attempt; otherwise an indefinite
            // snackbar asks for them.
            if (user.equals("") || password.equals("") || server.equals("")) {
                String msg = mContext.getResources().getString(R.string.enter_username_pass);
                showSnackBar(mLinearLayout, msg, false);
            } else {
                //  Authenticate user and server.
                LoginAsyncTask loginAsyncTask = new LoginAsyncTask(this);
                loginAsyncTask.execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Successful single sign-on marks the user signed in, resets the failed-attempt counter
        // and opens the database. A cancelled result does nothing, so the login form stays
        // visible.
        if (requestCode == 4) {
            // request for single sign on return
            if (resultCode == RESULT_OK) {
                boolean isEs = EMApplication.isAppEs();

                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString("serverName", mServerName.getText().toString());
                editor.putBoolean("signedIn", true);
                editor.putInt("invalid_attempts", 0);
                editor.apply();

                EMApplication.getInstance().openDatabase(true);
                //  Open Forms activity.
                Intent intent = new Intent(mContext, FormsActivity.class);
                intent.putExtra("logged_into_app", true);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == 32) {
            // The trial result is used only if both the "eula" and "privacy" preferences are true.
            // In that case the returned email fills the username field and the snackbar offers to
            // open a mail app; otherwise a not-accepted message is shown.
            if (data != null) {

                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean b = mPref.getBoolean("eula", false);
                boolean p = mPref.getBoolean("privacy", false);
                if (b && p) {
                    String email = data.getStringExtra("email_extra");
                    mUsername.setText(email);
                    String msg = getResources().getString(R.string.check_email);
                    showSnackBar(mLinearLayout, msg, true);
                } else {
                    String msg = getResources().getString(R.string.not_accepted);
                    showSnackBar(mLinearLayout, msg, false);
                }
            }
        }
    }

    /**
     * Builds a snackbar that stays until its action is pressed, allowing up to five message lines.
     * openEmail chooses between a green action that launches the email app selector and a red
     * action that only dismisses.
     */
    private void showSnackBar(View view, String msg, boolean openEmail) {
        final Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        TextView messageTextView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        messageTextView.setMaxLines(5);
        if (openEmail) {
            //  Make snackbar send to email.
            snackbar.setActionTextColor(Color.GREEN);
            snackbar.setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                    startActivity(i);
                }
            });
        } else {
            //  Make snack bar cancel.
            snackbar.setActionTextColor(Color.RED);
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        snackbar.show();
    }

    /**
     * Branches on the exact response text: "Login Successful" for a server-approved login,
     * "offline" from LoginAsyncTask when there is no network but a local database exists, and
     * anything else as an error shown to the user.
     */
    @Override
    public void onCredentialsChecked(ZCLoginResponse response) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        String user = mUsername.getText().toString();
        String pass = mPassword.getText().toString();
        String serverName = mServerName.getText().toString();

        boolean isEs = getResources().getBoolean(R.bool.prefs_is_es);

        // Outside the ES variant, a hash of the password is stored under a key equal to the
        // username, next to the plain password. The offline branch below validates against that
        // per-user hash.
        if (response.getResponseMessage().equals("Login Successful")) {
            //  Log the user in.
            try {
                editor.putString("username", user);
                if (!isEs) {
                    editor.putString(user, EncryptLoginPassword.generateHashedPassword(pass));
                    editor.putString("password", pass);
                }
                editor.putString("serverName", serverName);
                editor.putInt("invalid_attempts", 0);
                editor.apply();

                // The password is recorded as the last good one before the database is opened. If
                // opening or testing the database throws SQLiteException, "signedIn" is never set
                // and the old-password dialog appears instead; its answer arrives in
                // onOldPasswordEntered.
                EMApplication.getInstance().setLastGoodPassword(pass);

                EMApplication.getInstance().openDatabase(true);
                EMApplication.testDatabasePassword(pass);
                mSharedPrefs.edit().putBoolean("signedIn", true).apply();
                //  Got username and password, open forms activity.
                Intent intent = new Intent(mContext, FormsActivity.class);
                intent.putExtra("logged_into_app", true);
                startActivity(intent);
                finish();
            } catch (SQLiteException ex) {
                OldPasswordDialogFragment oldPasswordDialogFragment = new OldPasswordDialogFragment();
                oldPasswordDialogFragment.setCancelable(false);
                oldPasswordDialogFragment.show(getSupportFragmentManager(), "old_password_dialog_fragment");
            } catch (NoSuchAlgorithmException e) {
                Log.e("LoginActivity", e.getMessage());
            } catch (InvalidKeySpecException e) {
                Log.e("LoginActivity", e.getMessage());
            }
        } else if (response.getResponseMessage().equals("offline")) {
            try {
                // The ES variant opens the database offline without checking a stored hash;
                // opening it with the typed password is the only test, and failure shows the
                // invalid-credentials message.
                if (EMApplication.isAppEs()) {
                    editor.putBoolean("signedIn", true);
                    editor.putString("username", user);
                    editor.putString("serverName", serverName);
                    editor.putInt("invalid_attempts", 0);
                    editor.apply();

                    EMApplication.getInstance().setLastGoodPassword(pass);
                    EMApplication.getInstance().openDatabase(true);
                    EMApplication.testDatabasePassword(pass);
                    //  Got username and password, open forms activity.
                    Intent intent = new Intent(mContext, FormsActivity.class);
                    intent.putExtra("logged_into_app", true);
                    startActivity(intent);
                    finish();
                } else {
                    // Offline login outside the ES variant needs a hash saved by an earlier online
                    // login. When none exists for this username, the branch ends without any
                    // message.
                    if (mSharedPrefs.contains(user)) {
                        //  Encrypted password saved, check if it matches.
                        boolean valid = EncryptLoginPassword.validatePassword(pass, mSharedPrefs.getString(user, ""));
                        if (valid) {
                            //  Got username and password, open forms activity.
                            editor.putBoolean("signedIn", true);
                            editor.putString("username", user);
                            editor.putString("serverName", serverName);
                            editor.putInt("invalid_attempts", 0);
                            editor.putString("password", pass);
                            editor.apply();

                            EMApplication.getInstance().openDatabase(true);
                            Intent intent = new Intent(mContext, FormsActivity.class);
                            intent.putExtra("logged_into_app", true);
                            startActivity(intent);
                            finish();
                        } else {
                            String s = getString(R.string.invalid_username_pass);
                            showSnackBar(mLinearLayout, s, false);
                        }
                    }
                }
            } catch (SQLiteException ex) {
                String s = getString(R.string.invalid_username_pass);
                showSnackBar(mLinearLayout, s, false);
            } catch (NoSuchAlgorithmException e) {
                Log.d("LoginActivity", e.getMessage());
            } catch (InvalidKeySpecException e) {
                Log.d("LoginActivity", e.getMessage());
            }
        } else {
            // A fault code of -800 sends SSO builds to the single sign-on screen under request
            // code 4. Any other failure shows the server message after Util.formatXmlrpcResponse
            // formats it.
            if (response.getResponseCode() == -800) {
                if (mIsSso) {
                    Intent intent = new Intent(this, SingleSignOnActivity.class);
                    Context context = getApplicationContext();
                    PreferenceManager.getDefaultSharedPreferences(context);
                    String ssoUrl = "https://" + getString(R.string.default_server_name) + "/exzact/ssoLogin.php?login=1";
                    intent.putExtra("URL", ssoUrl);
                    startActivityForResult(intent, 4);
                } else {
                    String s = Util.formatXmlrpcResponse(response.getResponseMessage());
                    showSnackBar(mLinearLayout, s, false);
                }
            } else {
                String s = Util.formatXmlrpcResponse(response.getResponseMessage());
                showSnackBar(mLinearLayout, s, false);
            }
        }
    }


    @Override
    public void onOldPasswordEntered(String oldPassword) {

        // The newly accepted password must be read before it is overwritten. The database is then
        // opened with the old password and re-keyed to the new one. Reversing the order would
        // re-key to the old password.
        String userAppPass = EMApplication.getInstance().getLastGoodPassword();

        try {
            EMApplication.getInstance().setLastGoodPassword(oldPassword);
            EMApplication.getInstance().openDatabase(true);
            DatabaseHelper.rekeyEncryptedDatabase(userAppPass);
            mSharedPrefs.edit().putBoolean("signedIn", true).apply();
            //  Got username and password, open forms activity.
            Intent intent = new Intent(mContext, FormsActivity.class);
            intent.putExtra("logged_into_app", true);
            startActivity(intent);
            finish();
        } catch (SQLiteException ex) {
            String s = getString(R.string.wrong_rekey_password);
            showSnackBar(mLinearLayout, s, false);
        }

    }

    /**
     * Runs when the delete confirmation is accepted. It removes the database and the media files
     * under the parent of the app's media folder.
     */
    @Override
    public void onAlertDialogOk() {
        DatabaseHelper.deleteDatabase();
        DatabaseHelper.deleteMediaFilesForUser(EMApplication.getMediaFolder().getParentFile());
    }

    @Override
    public void onAlertDialogCancel() {
    }

    /**
     * Shows a confirmation dialog, passing the message in its arguments bundle. Accepting it leads
     * to onAlertDialogOk.
     */
    @Override
    public void onDeleteDatabase() {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        String msg = getString(R.string.clear_database_message);
        Bundle bundle = new Bundle();
        bundle.putString("alert_fragment_message_key", msg);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
    }

    /**
     * Returns true only when every listed permission is granted; an empty array also gives true.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for the permissions still missing, under request code 12, which
     * onRequestPermissionsResult matches.
     */
    public void requestPermissions(String[] permissions) {
        List<String> permissionsToAsk = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsToAsk.add(permission);
            }
        }
        ActivityCompat.requestPermissions(this, permissionsToAsk.toArray(new String[permissionsToAsk.size()]), 12);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops the application's activity transition timer whenever this screen comes to the
        // front.
        EMApplication.getInstance().stopActivityTransitionTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as after an interrupted request, is ignored.
        if (requestCode == 12 && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                switch (permission) {
                    // The device ID is initialised either way, with or without phone-state access,
                    // so it is set once the user has answered.
                    case Manifest.permission.READ_PHONE_STATE:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            mServerProxy.initialDeviceIdWithPermission();
                            mDeviceId = mServerProxy.getDeviceId();
                        } else {
                            mServerProxy.initialDeviceIdWithoutPermission();
                            mDeviceId = mServerProxy.getDeviceId();
                        }
                        break;
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        int grantResult = grantResults[i];
                        break;
                }
            }
        }
    }

    /**
     * Takes a snapshot of the form fields and app details in its constructor, which runs on the
     * main thread, because doInBackground runs on a worker thread where views must not be read.
     */
    public class LoginAsyncTask extends AsyncTask<Void, Void, ZCLoginResponse> {
        CheckUserCredentialsCallback callback;
        String password;
        String appName;
        String username;
        String version;
        Date date;

        public LoginAsyncTask(CheckUserCredentialsCallback callback) {
            this.callback = callback;
            username = mUsername.getText().toString();
            password = mPassword.getText().toString();
            // Each attempt points the shared proxy at the typed server and builds a fresh XML-RPC
            // client, so a changed server name takes effect on the next tap.
            mServerProxy.setServerName(mServerName.getText().toString());
            mServerProxy.newXmlRpcClient();
            Date now = new Date();
            date = new Date(now.getTime());
            PackageInfo pInfo;
            try {
                // Version name and app label are sent with the credentials. If the version cannot
                // be read, a fixed fallback string is used.
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                version = pInfo.versionName;
                ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
                appName = (String) mContext.getPackageManager().getApplicationLabel(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (version == null) {
                version = "9.9.9.999";
            }
        }

        @Override
        protected ZCLoginResponse doInBackground(Void... voids) {
            ZCLoginResponse loginResponse = new ZCLoginResponse();
            try {
                boolean isNetworkAvailable = Util.isNetworkAvailable(mContext);

                try {
                    String dbname = URLEncoder.encode(username, "ISO-8859-1") + ".db";
                    boolean databaseFilePresent = DatabaseHelper.databaseFilePresent(dbname);
                    if (!isNetworkAvailable && databaseFilePresent) {
                        loginResponse.setResponseMessage("offline");
                    } else {
                        // With network available, or without a local database, the server is
                        // asked. A failed connection then arrives as an XMLRPCException whose
                        // message becomes the response text.
                        mGcmId = IformFirebaseMessagingService.getCachedToken(mContext);
                        loginResponse.setResponseMessage((String) mServerProxy.checkUsernameAndPassword(username, password, mDeviceId, mGcmId, date, version, appName));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (XMLRPCFault f) {
                loginResponse.setResponseMessage(f.getMessage());
                loginResponse.setResponseCode(f.getFaultCode());
            } catch (XMLRPCException e) {
                loginResponse.setResponseMessage(e.getMessage());
            }
            return loginResponse;
        }

        @Override
        protected void onPostExecute(ZCLoginResponse s) {
            // Runs on the main thread, so the callback may update views and start activities.
            callback.onCredentialsChecked(s);
        }
    }
}

/*
 * Full-screen dialog that asks the stored user to re-enter the database password, or to switch
 * user, and reports the result through IdleTimeoutCallback on the host. The password is checked
 * with EMApplication.testDatabasePassword. On success the typed password goes to
 * onDialogClosed(false, password); the switch-user button calls onDialogClosed(true, ""). When
 * EMApplication.isAppEs() is true, each failure is counted under invalid_attempts in the default
 * shared preferences. From the fifth failure on, a warning shows how many attempts remain. The
 * tenth failure deletes the database and the user's media folder and then calls
 * onTenInvalidAttempts.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;

public class ChallengePasswordDialogFragment extends DialogFragment {

    private IdleTimeoutCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IdleTimeoutCallback, or this cast throws ClassCastException.
        mCallback = (IdleTimeoutCallback) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (IdleTimeoutCallback) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Resizing happens in onStart because the dialog window exists only after
            // onCreateDialog; this makes the dialog fill the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle onSavedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_challenge_pass, null);
        final EditText username = (EditText) view.findViewById(R.id.username);
        final EditText password = (EditText) view.findViewById(R.id.password);
        Button challengePassButton = (Button) view.findViewById(R.id.btn_sign_in);
        Button switchUserButton = (Button) view.findViewById(R.id.btn_switch_user);
        // The username comes from preferences and the field is disabled, so only the password can
        // be entered.
        username.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", ""));
        username.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        challengePassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty password only shows a toast and is not counted as a failed attempt.
                if (password.getText().toString().equals("")) {
                    String message = getString(R.string.reenter_password);
                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -50);
                    toast.show();
                } else {
                    try {
                        // Any exception from the check counts as a wrong password, and the
                        // callback runs only if the check returns normally.
                        EMApplication.testDatabasePassword(password.getText().toString());
                        mCallback.onDialogClosed(false, password.getText().toString());

                    } catch (Exception e) {
                        if (EMApplication.isAppEs()) {
                            // The database is closed before the failure is counted, so a failed
                            // check does not leave it open.
                            EMApplication.getInstance().closeDatabase();
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            int invalidAttempts = preferences.getInt("invalid_attempts", 0);
                            invalidAttempts++;
                            // Remaining attempts are derived from a limit of 10. For example, the
                            // seventh failure shows 3 remaining, and the ninth shows 1 with the
                            // singular message.
                            int attRemaining = 10 - invalidAttempts;
                            SharedPreferences.Editor edit = preferences.edit();

                            // Counts 1 to 4 fall to default and show the generic
                            // invalid-credentials toast. Counts 5 to 8 show the plural remaining
                            // message, and 9 shows the singular one. Every branch except 10 saves
                            // the new count.
                            switch (invalidAttempts) {
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    String attMessage = attRemaining + " " + getResources().getString(R.string.attempts_remaining);
                                    Toast toast = Toast.makeText(getContext(), attMessage, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                    edit.putInt("invalid_attempts", invalidAttempts);
                                    edit.apply();
                                    break;
                                case 9:
                                    attMessage = attRemaining + " " + getResources().getString(R.string.attempt_remaining);
                                    Toast toast2 = Toast.makeText(getContext(), attMessage, Toast.LENGTH_LONG);
                                    toast2.setGravity(Gravity.CENTER, 0, -50);
                                    toast2.show();
                                    edit.putInt("invalid_attempts", invalidAttempts);
                                    edit.apply();
                                    break;
                                case 10:
                                    // At the tenth failure the database and media are removed
                                    // before the host is notified, and the counter is not written
                                    // in this branch.
                                    DatabaseHelper.deleteDatabase();
                                    DatabaseHelper.deleteMediaFilesForUser(EMApplication.getMediaFolder().getParentFile());
                                    mCallback.onTenInvalidAttempts();

                                    break;
                                default:
                                    Toast toast3 = Toast.makeText(getContext(), R.string.invalid_username_pass, Toast.LENGTH_LONG);
                                    toast3.setGravity(Gravity.CENTER, 0, -50);
                                    toast3.show();
                                    edit.putInt("invalid_attempts", invalidAttempts);
                                    edit.apply();
                                    break;
                            }
                        } else {
                            // Failures are not counted in this branch; only the generic message is
                            // shown.
                            Toast toast4 = Toast.makeText(getContext(), R.string.invalid_username_pass, Toast.LENGTH_LONG);
                            toast4.setGravity(Gravity.CENTER, 0, -50);
                            toast4.show();
                        }
                    }
                }
            }
        });

        switchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password is passed because switching user skips the password check.
                mCallback.onDialogClosed(true, "");
            }
        });
        return builder.create();
    }
}

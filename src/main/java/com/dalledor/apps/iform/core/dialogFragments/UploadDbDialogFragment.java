/*
 * Shows a dialog that asks for a reason and a password and passes both to the host activity, which
 * must implement UploadDbDialogCallback because onAttach casts the host to it. onCreateDialog
 * builds the view, fills the reason from the "extra_reason" argument and creates the buttons with
 * null listeners. onResume then replaces the button click handlers, so an empty field no longer
 * closes the dialog. submit checks both fields and then either calls the callback and dismisses or
 * shows a toast, and it hides the keyboard in both cases.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback;

public class UploadDbDialogFragment extends DialogFragment {
    private UploadDbDialogCallback mCallback;

    /**
     * Both onAttach overloads store the host as the callback, and a host that does not implement
     * UploadDbDialogCallback throws ClassCastException here.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (UploadDbDialogCallback) context;
    }

    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mCallback = (UploadDbDialogCallback) activity;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing "extra_reason" key gives null, which leaves the reason field empty.
        String extraReason = getArguments().getString("extra_reason");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_upload_database, null, false);
        final EditText reason = (EditText) view.findViewById(R.id.et_db_upload_reason);
        // prepopulate if not null
        if(extraReason!=null) {
            reason.setText(extraReason);
        }

        // With horizontal scrolling off, a long reason wraps onto new lines, and the next call
        // caps the visible height at four lines.
        reason.setHorizontallyScrolling(false);

        reason.setMaxLines(4);

        builder.setView(view);
        // Add title and action buttons
        builder.setTitle(getString(R.string.upload_db_title));
        // The null listeners only create the buttons; their real handlers are attached in
        // onResume, once the dialog exists and getButton can return them.
        builder.setPositiveButton(R.string.submit_button, null);
        builder.setNegativeButton(R.string.cancel_button, null);

        return builder.create();
    }

    /**
     * Both fields must be non-empty, and whitespace counts as content. If one is empty, the dialog
     * stays open and a long toast asks for all fields. The password field's window token is used
     * to hide the soft keyboard.
     */
    private void submit(EditText reason, EditText password) {
        if (!reason.getText().toString().isEmpty() && !password.getText().toString().isEmpty()) {
            mCallback.onPasswordSubmit(reason.getText().toString(), password.getText().toString());
            dismiss();
        } else {
            Toast.makeText(getActivity(), R.string.all_fields_required, Toast.LENGTH_LONG).show();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set dialog title to center
        TextView customTitle = (TextView) getDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        // The appcompat title view may not be found, so it is centered only when present.
        if (customTitle != null) {
            customTitle.setGravity(Gravity.CENTER);
        }

        final AlertDialog dialog = (AlertDialog) getDialog();
        final EditText reason = (EditText) dialog.findViewById(R.id.et_db_upload_reason);
        final EditText password = (EditText) dialog.findViewById(R.id.et_db_upload_password);
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // Handlers are attached only when both fields exist in the dialog; otherwise the buttons
        // keep the default behavior of closing on click.
        if (reason != null && password != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submit(reason, password);
                }
            });

            Button negativeButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Pressing Done on the keyboard in the password field submits the same way as the
            // positive button. Returning true consumes that action, and every other action falls
            // through to the default handling.
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit(reason, password);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}

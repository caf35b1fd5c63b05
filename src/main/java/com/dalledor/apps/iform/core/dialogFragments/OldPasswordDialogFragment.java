package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.OldPasswordCallback;

/**
 * The {@link DialogFragment} for the user to input their old password.
 */
public class OldPasswordDialogFragment extends DialogFragment {

    private OldPasswordCallback mCallback;

    /**
     * {@link DialogFragment} lifecycle method
     *
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads require the host to implement OldPasswordCallback, or the cast throws.
        mCallback = (OldPasswordCallback) activity;
    }

    /**
     * {@link DialogFragment} lifecycle method
     *
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (OldPasswordCallback) context;
    }

    /**
     * The {@link DialogFragment} lifecycle method. Responsible for creating the {@link AlertDialog} to be
     * displayed.
     *
     * {@inheritDoc}
     *
     * @return the newly created {@link AlertDialog}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create the new AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Get the view from the fragment_old_password_dialog.xml file
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_old_password_dialog, null);

        // Set up the dialog components -- EditTexts and buttons
        final EditText oldPassword = (EditText) view.findViewById(R.id.old_password);
        // These are layout buttons, not AlertDialog buttons, so each listener must dismiss the
        // dialog itself.
        Button submit = (Button) view.findViewById(R.id.submit);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button delete = (Button) view.findViewById(R.id.delete_db);

		/*
		 * Set the button click listeners. If a button is clicked, dismiss the dialog and, for submit and delete,
		 * call back to the Activity to notify it of the event.
		 */
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs. The entered text is still read
                // through the held EditText reference.
                dismiss();
                mCallback.onOldPasswordEntered(oldPassword.getText().toString());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the host is not notified.
                dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The host is told to delete the database only after the dialog has been
                // dismissed.
                mCallback.onDeleteDatabase();
            }
        });

        // Set the builder's view to be the newly acquired View
        builder.setView(view);

        // Return the new AlertDialog
        return builder.create();
    }
}

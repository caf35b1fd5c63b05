/*
 * Shows a please-wait style dialog titled for synchronization, whose message line callers change
 * through setMessage.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

public class SyncDialogFragment extends DialogFragment {

    private TextView mMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_please_wait, null, false);

        mMessage = (TextView) view.findViewById(R.id.message);

        builder.setView(view);
        builder.setTitle(R.string.synchronize_popup_title);

        return builder.create();
    }

    /**
     * mMessage is assigned only in onCreateDialog, so this must be called after the dialog has
     * been created.
     */
    public void setMessage(String message) {
        mMessage.setText(message);
    }
}

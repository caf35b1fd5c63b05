package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

/**
 * A simple {@link DialogFragment} to display a "Please Wait" dialog to the user. Will accept a non-default title via
 * the fragment's arguments.
 */
public class PleaseWaitDialogFragment extends DialogFragment {

    public PleaseWaitDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The {@link DialogFragment} lifecycle method. Creates the {@link AlertDialog} to be added to the display.
     *
     * {@inheritDoc}
     *
     * @param savedInstanceState - any saved state information that is handled by the parameter
     *
     * @return the newly created {@link AlertDialog}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_please_wait, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);

        Bundle args = getArguments();

        // The default title is used only when there is no arguments bundle at all. A bundle
        // without "title_extra" passes a null title.
        if (args != null) {
            String title = args.getString("title_extra");
            builder.setTitle(title);
        } else {
            builder.setTitle(R.string.refreshing);
        }

        return builder.create();
    }
}

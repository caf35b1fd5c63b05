/*
 * Shows a confirmation dialog for deleting records and reports the user's choice to the host
 * activity. onCreateDialog reads a page id and a deleting-selected flag from the arguments,
 * inflates the layout and changes the warning text as a radio choice changes; in selected mode the
 * radio group is hidden instead. onResume then wires the Delete button, which needs the
 * confirmation checkbox ticked to be enabled. On click, Delete maps the checked choice to a
 * numeric code, calls onDeleteRecord with that code and the page id, and dismisses the dialog.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.DeleteRecordClickListener;

public class DeleteRecordsDialogFragment extends DialogFragment {

    private DeleteRecordClickListener mClickListener;
    /**
     * Read from the arguments in onCreateDialog and passed unchanged with every delete code.
     */
    private long mPageId;

    /**
     * Both onAttach overloads cast the host to DeleteRecordClickListener, so whichever one the
     * platform calls sets the listener; a host without that interface fails here with
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mClickListener = (DeleteRecordClickListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mClickListener = (DeleteRecordClickListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments must be set before the dialog is shown; a missing page id yields 0 from
        // Bundle.getLong, and a missing flag means the user deletes by radio choice.
        mPageId = args.getLong("extra_page_id");
        boolean deletingSelected = args.getBoolean("extra_deleting_selected", false);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.delete_records_fragment, null);
        final TextView textView = (TextView) dialogView.findViewById(R.id.tv_deleting_all_type);
        final TextView notRecoverable = (TextView) dialogView.findViewById(R.id.tv_not_recoverable);
        final LinearLayout confirmDelete = (LinearLayout) dialogView.findViewById(R.id.ll_confirm_delete);
        final RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_delete_choices);

        // Selected mode offers no choice, so the group is hidden and the warning and confirmation
        // row show at once.
        if (deletingSelected) {
            group.setVisibility(View.GONE);
            textView.setText(R.string.deleting_all_selected);
            notRecoverable.setVisibility(View.VISIBLE);
            confirmDelete.setVisibility(View.VISIBLE);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int selectedId = group.getCheckedRadioButtonId();

                if (checkedId == R.id.rb_delete_drafts) {
                    textView.setText(R.string.deleting_all_drafts);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.rb_delete_uploaded) {
                    textView.setText(R.string.deleting_all_completed);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.rb_delete_all) {
                    textView.setText(R.string.deleting_all_records);
                    notRecoverable.setVisibility(View.VISIBLE);
                    confirmDelete.setVisibility(View.VISIBLE);
                } else if (checkedId == selectedId) {
                    group.clearCheck();
                    textView.setVisibility(View.INVISIBLE);
                    notRecoverable.setVisibility(View.INVISIBLE);
                    confirmDelete.setVisibility(View.INVISIBLE);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.warning);
        builder.setView(dialogView);
        // Null listeners here; the real positive handler is attached in onResume, and replacing
        // the button's listener there stops the automatic dismiss, so the handler calls dismiss
        // itself.
        builder.setPositiveButton(R.string.delete, null);
        builder.setNegativeButton(R.string.cancel_button, null);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // alertTitle is the AlertDialog's own title view; it may not be found, hence the null
        // check before centering.
        TextView titleView = (TextView) getDialog().findViewById(R.id.alertTitle);
        if (titleView != null)
            titleView.setGravity(Gravity.CENTER);

        final AlertDialog dialog = (AlertDialog) getDialog();
        // getButton only returns a button once the dialog has been shown, which the fragment does
        // before onResume, so this wiring cannot move to onCreateDialog.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Delete stays disabled until the confirmation checkbox is ticked, and on every resume it
        // follows the box's current state.
        positiveButton.setEnabled(false);

        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_delete_choices);

        if(group != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The choice is read when Delete is clicked, not cached from the radio
                    // listener.
                    int selectedId = group.getCheckedRadioButtonId();

                    // Drafts send 200, uploaded sends 300 and all sends 500; with nothing checked,
                    // 400 is sent only in deleting-selected mode, and otherwise the dialog just
                    // closes.
                    if (selectedId == R.id.rb_delete_drafts) {
                        mClickListener.onDeleteRecord(200, mPageId);
                    } else if (selectedId == R.id.rb_delete_uploaded) {
                        mClickListener.onDeleteRecord(300, mPageId);
                    } else if (selectedId == R.id.rb_delete_all) {
                        mClickListener.onDeleteRecord(500, mPageId);
                    } else {
                        Bundle args = getArguments();
                        if (args.getBoolean("extra_deleting_selected", false)) {
                            mClickListener.onDeleteRecord(400, mPageId);
                        }
                    }
                    // Runs after any callback, and also when no code was sent.
                    dialog.dismiss();
                }
            });
        }

        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.cb_delete_confirm);
        if(checkBox != null) {
            positiveButton.setEnabled(checkBox.isChecked());
            // Each tick or untick of the box enables or disables Delete at once.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
                    if (bool) {
                        positiveButton.setEnabled(true);
                    } else {
                        positiveButton.setEnabled(false);
                    }
                }
            });
        }
    }
}

/*
 * Shows a general message dialog whose title, message and button labels come from the fragment
 * arguments, and reports the user's choice to the host through AlertDialogCallback. The host must
 * implement that interface, because onAttach casts it and a host that does not implement it raises
 * ClassCastException. Missing title and button-label arguments fall back to string resources.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;

public class AlertDialogFragment extends DialogFragment
{

private AlertDialogCallback mCallback;

@Override
public void onAttach(Context context)
{
	super.onAttach(context);
	// Both onAttach overloads set the callback, so the callback is set whichever overload the
	// framework calls.
	mCallback = (AlertDialogCallback) context;
}

@Override
public void onAttach(Activity activity)
{
	super.onAttach(activity);
	mCallback = (AlertDialogCallback) activity;
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState)
{
	// Arguments must be supplied when the fragment is created; every label and the message are
	// read from them.
	Bundle args = getArguments();
	CharSequence msg = args.getCharSequence("alert_fragment_message_key");
	boolean withCancel = args.containsKey("show_cancel_button_key")
			? args.getBoolean("show_cancel_button_key") : true;
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	String positiveText = args.containsKey("pos_button_text_key")
			? args.getString("pos_button_text_key") : getString(R.string.ok);
	builder.setTitle(args.containsKey("alert_fragment_title_key") ? args.getString("alert_fragment_title_key") : getString(R.string.notice))
			.setMessage(msg)
			.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// The dialog is dismissed before the host is notified, so the host can show
					// another dialog without this one still on screen.
					dismiss();
					mCallback.onAlertDialogOk();
				}
			});
	if (withCancel)
	{
		String negativeText = args.containsKey("neg_button_text_key")
				? args.getString("neg_button_text_key") : getString(R.string.cancel_button);
		builder
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dismiss();
						mCallback.onAlertDialogCancel();
					}
				});
	}
	return builder.create();
}
}

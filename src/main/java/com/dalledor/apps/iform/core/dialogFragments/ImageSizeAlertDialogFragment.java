package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

/**
 * The fragment that pops up an {@link AlertDialog} to warn the user about the image size setting.
 */
public class ImageSizeAlertDialogFragment extends DialogFragment {

    private ImageSizeAlertListener mListener;
    private String mCurrentImageSizeValue;
    private int mTopPosition;
    private int mIndexPosition;
    private Context mContext;
    private IdleTimeoutTimer mIdleTimeoutTimer;

    /**
     * The AlertDialogFragment lifecycle method.
     *
     * {@inheritDoc}
     *
     * @param context - the Context that is attaching this Fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads set the same state. The arguments must be set before the
        // fragment is attached, since they are read here, and missing int keys read as 0.
        mContext = context;
        mListener = (ImageSizeAlertListener) context;

		/*
         * Get the current image size preference to reset it to if the user selects "Cancel." Also get the top position of
		 * the ListView to make it scroll to the same entry in the ListView
		 */
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        // The two positions are handed back unchanged to refreshFragment, so the list reopens at
        // the same entry.
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }

    /**
     * The AlertDialogFragment lifecycle method.
     *
     * {@inheritDoc}
     *
     * @param activity - the Activity that is attaching this Fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        mListener = (ImageSizeAlertListener) activity;

		/*
         * Get the current image size preference to reset it to if the user selects "Cancel." Also get the top position of
		 * the ListView to make it scroll to the same entry in the ListView
		 */
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }

    /**
     * Sets the timer to be started when a dialog button is clicked.
     *
     * @param idleTimeoutTimer - the {@link IdleTimeoutTimer}
     */
    public void setIdleTimeoutTimer(IdleTimeoutTimer idleTimeoutTimer) {
        // This must be called before either button can be clicked. Both handlers call startTimer
        // on this field without a null check.
        mIdleTimeoutTimer = idleTimeoutTimer;
    }

    /**
     * This method creates the {@link AlertDialog} to be displayed to the user, sets the click listeners, sets the
     * title, etc.
     *
     * {@inheritDoc}
     *
     * @param savedInstanceState - any saved state information handled by the parameter.
     *
     * @return - the newly created {@link AlertDialog}; the fragment shows it
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.notice).setMessage(R.string.image_size_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

						/*
						 * If the "OK" button is pressed, change the image size preference (on-device) to "3". Since
						 * we're on the same fragment, refresh the list view to reflect the ListPreference value change.
						 */
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit();
                        // apply() writes to disk in the background but updates the in-memory
                        // preferences at once, so refreshFragment sees the new value.
                        editor.putString("imageSize", "3").apply();

                        mListener.refreshFragment(mIndexPosition, mTopPosition);
                        mIdleTimeoutTimer.startTimer();
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

				/*
				 * If the user selects "Cancel," then set the image size preference to the original value, and refresh
				 * the fragment to reflect the changed value. The currentImageSizeValue is read from the arguments in
				 * the onAttach method of this fragment.
				 */
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // If the argument held no value, putString with null removes the "imageSize" key
                // instead of restoring a value.
                editor.putString("imageSize", mCurrentImageSizeValue).apply();
                mListener.refreshFragment(mIndexPosition, mTopPosition);
                mIdleTimeoutTimer.startTimer();
                dismiss();
            }
        });
        return builder.create();
    }
}

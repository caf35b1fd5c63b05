/*
 * Asks the user to confirm an image-size change and stores the outcome under "imageSize" in the
 * default SharedPreferences. The arguments supply the current size value plus a list scroll index
 * and top offset. Both onAttach overloads read these arguments and cast the host to
 * ImageSizeAlertListener. OK stores "3" and cancel writes back the size value from the arguments.
 * Either way, the host is then asked to refresh at the saved scroll position and the dialog is
 * dismissed.
 */
package com.dalledor.apps.iform.core.widget;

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

public class ImageSizeAlertDialogFragment extends DialogFragment {


    Context mContext;
    ImageSizeAlertListener mListener;
    String mCurrentImageSizeValue;
    int mTopPosition;
    int mIndexPosition;

    /**
     * Both overloads set the same fields from the same arguments, so whichever one the platform
     * calls, or both, leaves identical state.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mContext = context;
        mListener =  (ImageSizeAlertListener) context;
        // getArguments must be non-null at this point, and a missing int key reads as 0.
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mListener =  (ImageSizeAlertListener) activity;
        mCurrentImageSizeValue = getArguments().getString("current_image_size_value_key");
        mTopPosition = getArguments().getInt("scroll_position_top_key");
        mIndexPosition = getArguments().getInt("scroll_position_index_key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.notice)
                .setMessage(R.string.image_size_alert)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        // "3" is stored whatever the current value was.
                        editor.putString("imageSize", "3");
                        editor.commit();
                        // The index is passed first and the top offset second, matching the
                        // listener's parameter order.
                        mListener.refreshFragment(mIndexPosition, mTopPosition);
                        dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        // Cancelling stores the value passed in the arguments, so the preference
                        // ends at what the caller reported as current.
                        editor.putString("imageSize", mCurrentImageSizeValue);
                        editor.commit();
                        mListener.refreshFragment(mIndexPosition, mTopPosition);
                        dismiss();
                    }
                });
       return builder.create();
    }

}

package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

/**
 * A simple {@link DialogFragment} for the user to choose between taking a picture with the camera or choosing from
 * the gallery
 */
public class ImageChooserDialogFragment extends DialogFragment {

    /**
     * Callback interface needed to notify the {@link Activity} of the user's choice
     */
    public interface ImageChoiceHandler {
        void onSelectCamera();

        void onSelectGallery();
    }

    // Callback interface
    private ImageChoiceHandler mHandler;

    /**
     * The {@link Activity} lifecycle callback. The host {@link Activity} is taken as the callback.
     *
     * @param activity - the Activity that is attaching
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ImageChoiceHandler or this cast throws. Only the
        // Activity overload of onAttach is overridden.
        mHandler = (ImageChoiceHandler) activity;
    }

    public ImageChooserDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The {@link DialogFragment} lifecycle method. Builds the view for the dialog, sets buttons and adds the view to a
     * new {@link AlertDialog}.
     *
     * {@inheritDoc}
     *
     * @param savedInstanceState - any saved instance information handled by the parameter
     *
     * @return the newly generated {@link AlertDialog} to be displayed to the user.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a layout for the AlertDialog. Use buttons for the user's choices.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_image, null);

        // The choices are buttons inside the layout rather than dialog buttons. Each one closes
        // the dialog itself after reporting.
        Button btnCamera = (Button) dialogView.findViewById(R.id.take_picture);
        Button btnGallery = (Button) dialogView.findViewById(R.id.pick_image);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is called before dismiss, while the fragment is still attached to
                // the host.
                mHandler.onSelectCamera();
                dismiss();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.onSelectGallery();
                dismiss();
            }
        });

        // Build the AlertDialog and display it.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.image_source_title)
                .setView(dialogView)
                .create();

        dialog.show();

        return dialog;
    }
}

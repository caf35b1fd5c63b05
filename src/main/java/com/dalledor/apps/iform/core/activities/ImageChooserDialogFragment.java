/*
 * Shows a themed dialog with two buttons that send the user's choice of image source back to the
 * host activity and then close it. onAttach casts the host to ImageChoiceHandler. onCreateDialog
 * wires each button's click to one handler method followed by dismiss.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalledor.apps.iform.core.R;

/**
 * Dialog with two options "Pick Image" and "Take Picture"
 */
public class ImageChooserDialogFragment extends DialogFragment {
	
	/**
	 * The hosting activity must implement this contract, since onAttach casts the activity to it
	 * and a host without it fails there with a ClassCastException.
	 */
	public interface ImageChoiceHandler {
	    void onSelectCamera();
	    void onSelectGallery();
    }
	
	ImageChoiceHandler mHandler;
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);

		mHandler = (ImageChoiceHandler) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle b) {
		
		Context themedContext = new ContextThemeWrapper(getActivity(), R.style.image_chooser_dialog);
		LayoutInflater layoutInflater = LayoutInflater.from(themedContext);
		View v = layoutInflater.inflate(R.layout.dialog_choose_image, null);

        // The view with id take_picture triggers the camera callback and pick_image triggers the
        // gallery callback, whatever the local variable names suggest.
        Button pickBtn = (Button) v.findViewById(R.id.take_picture);
        Button takePictureBtn = (Button) v.findViewById(R.id.pick_image);

        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.onSelectCamera();
                dismiss();
            }
        });

        takePictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.onSelectGallery();
                dismiss();
            }
        });
		
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.image_chooser_dialog)
        	.setTitle(R.string.image_source_title)
        	.setView(v)
        	.create();
        // A transparent window background leaves only the inflated layout's own styling visible
        // around the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        alertDialog.show();
        
		return alertDialog;
	}

}

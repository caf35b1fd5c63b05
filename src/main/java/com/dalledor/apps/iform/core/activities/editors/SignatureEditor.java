/*
 * Lets the user draw a signature and stores the drawing as a bitmap value. The clear button wipes
 * the drawing, cancel closes the screen without saving, and accept goes through onSaveClick. The
 * drawing surface shares the editor's idle timer.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.widget.SignatureView;

/**
 * Editor layout to support graphics values
 * 
 */
public class SignatureEditor extends EditorBase
{
    private SignatureView _signatureView;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.editor_signature;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated)
    {
        _signatureView = findViewById(R.id.signature_surface);
        // Hands the editor's idle timer to the drawing surface.
        _signatureView.setIdleTimeoutTimer(mIdleTimeoutTimer);
        Button clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                _signatureView.clear();
            }
        });

        // Listen for clicks on the cancel button
        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Finishing here skips onSaveClick, so nothing drawn is stored.
                finish();
            }
        });

        // Listen for clicks on the accept button
        Button acceptButton = findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                onSaveClick(v);
            }
        });
    }

    @Override
    protected void saveToDataObject()
    {
        // Stores whatever bitmap the surface returns at the moment of saving.
        _dataObject = _signatureView.getBitmap();
    }
}

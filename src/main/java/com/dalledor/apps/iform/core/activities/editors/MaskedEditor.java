/*
 * Base for editors that can enforce an entry mask taken from the launching intent's "mask" extra;
 * subclasses supply the edit field through the listener interface and the validation message.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import com.dalledor.apps.iform.core.util.Util;

abstract public class MaskedEditor extends EditorBase implements MaskFormattingTextWatcherListener
{
    protected MaskFormattingTextWatcher _maskFormattingTextWatcher = null;
    
    @Override
    protected void onLayoutInflated(ViewStub stub, View inflatedView)
    {
        // Look for a quick entry mask
        Intent intent = getIntent();
        String mask = intent.getStringExtra("mask");
        if(mask != null && mask.length() > 0)
        {  
        	_maskFormattingTextWatcher = new MaskFormattingTextWatcher(mask);
        	// Registering the listener changes the field's input type and sends the first hint, so
        	// the field must already be reachable here.
        	_maskFormattingTextWatcher.setMaskFormattingTextWatcherListener(this);
        }
    }

    @Override
	protected boolean validate()
	{
		boolean isValid = true;
		// With no mask no watcher exists, and validation always passes.
		if(_maskFormattingTextWatcher != null)
		{
			isValid &= _maskFormattingTextWatcher.isValidString();
		}

		if(isValid == false)
		{
			Util.displayToast(this, getValidationErrorMessage());
		}

		return isValid;
	}

    protected abstract String getValidationErrorMessage();

}

/*
 * Edits a US-style ZIP code as two fields, the main code and an add-on, each of which can have its
 * own mask formatter built from the "mask" intent extra. The mask extra and any stored value are
 * both split at the first hyphen, and saving joins the two fields back with a hyphen. The editor
 * is the listener for both mask watchers, and it tells them apart by object identity: the main
 * watcher maps to the ZIP views and any other watcher maps to the add-on views. Validation runs
 * the base check first and then the add-on mask check.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ZipCodeEditor extends MaskedEditor {
	private EditText _editZipCode;
	private EditText _editAddonCode;
	private TextView _editZipCodeMask;
	private TextView _editAddonCodeMask;
	private TextView _editDescription;
	/**
	 * Stays null when the mask has no hyphen part. In that case the add-on field is not formatted
	 * and validate() skips the add-on check.
	 */
	protected MaskFormattingTextWatcher _maskFormatterAddon= null;

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
		_editZipCode= (EditText)findViewById(R.id.edit_zipcode);
		_editAddonCode= (EditText)findViewById(R.id.edit_zipaddon);
		_editZipCodeMask = (TextView) findViewById(R.id.edit_zipcode_mask);
		_editAddonCodeMask= (TextView)findViewById(R.id.edit_zipaddon_mask);
		_editDescription = (TextView)findViewById(R.id.element_description);

		// Setup text change listener to reset idle timer
		_editZipCode.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mIdleTimeoutTimer.startTimer();
			}
		});

		// Setup text change listener to reset idle timer
		_editAddonCode.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mIdleTimeoutTimer.startTimer();
			}
		});

		// split("-", 2) gives a mask "X-Y" as X for the ZIP field and Y for the add-on. Any
		// further hyphens stay inside Y, and a mask with no hyphen fills only the ZIP part.
		String mask = getIntent().getStringExtra("mask");
		if(mask!= null) {
			String[] masks = mask.split("-", 2);
			if(masks.length > 0) {
				_maskFormattingTextWatcher = new MaskFormattingTextWatcher(masks[0]);
				_maskFormattingTextWatcher.setMaskFormattingTextWatcherListener(this);
			}
			if(masks.length > 1) {
				_maskFormatterAddon = new MaskFormattingTextWatcher(masks[1]);
				_maskFormatterAddon.setMaskFormattingTextWatcherListener(this);
			}

		}

		// The mask watchers are attached before the stored value is set below, so that setText
		// runs through the formatter.
		if(_maskFormattingTextWatcher != null) {
			_editZipCode.addTextChangedListener(_maskFormattingTextWatcher);
		}
		if(_maskFormatterAddon != null) {
			_editAddonCode.addTextChangedListener(_maskFormatterAddon);
		}

		// A stored value "12345-6789" fills "12345" and "6789". A stored value "12345" leaves the
		// add-on field empty.
		if(_dataObject != null) {
			String dataString = _dataObject.toString();
			String[] dataStringArray = dataString.split("-",2);
			if(dataStringArray.length > 0) {
				_editZipCode.setText(dataStringArray[0]);
			}
			if(dataStringArray.length > 1) {
				_editAddonCode.setText(dataStringArray[1]);
			}
		}

		if (elementDescription!= null) {
			_editDescription.setText(elementDescription);
		}

		// Only the Done action saves. Returning false for other actions lets the default keyboard
		// handling run.
		_editAddonCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    onSaveClick(v);
                    handled = true;
                }
                return handled;
            }
        });
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_zipcode;
	}

	@Override
	protected void saveToDataObject() {
        // An empty add-on is left out, so the result is "12345" rather than "12345-".
        String addonCode = _editAddonCode.getText().toString();
        ArrayList<String> parts= new ArrayList<String>();
        parts.add(_editZipCode.getText().toString());
        if(addonCode.length() > 0) {
            parts.add(addonCode);
        }
        // ["12345", "6789"] joins to "12345-6789". An empty ZIP field with add-on "6789" gives
        // "-6789".
        _dataObject = StringUtils.join(parts.toArray(new String[parts.size()]), '-');
	}

	@Override
	protected String getValidationErrorMessage() {
		return getResources().getString(R.string.msg_invalid_zipcode);
	}

	@Override
	protected boolean validate() {
		// The add-on check runs only after super.validate() passes, and a missing add-on watcher
		// counts as valid. The toast here reports only an add-on failure.
		boolean validation = super.validate();
		if (validation) {
			validation = _maskFormatterAddon ==  null ? true : _maskFormatterAddon.isValidString();
			if(!validation)
				Util.displayToast(this, getValidationErrorMessage());
		}
		return validation;
	}

	@Override
	public void updateHintMask(MaskFormattingTextWatcher watcher, String mask, String hint) {
		// Any watcher that is not the ZIP watcher is treated as the add-on watcher.
		TextView maskView = null;
		if(watcher == _maskFormattingTextWatcher){
			maskView = _editZipCodeMask;
		} else {
			maskView = _editAddonCodeMask;
		}

		// The mask text is painted transparent, so it only takes up width. The hint appended after
		// it in the hint colour is the visible part.
		Spannable textSpannable = new SpannableString(mask);
		textSpannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		maskView.setText(textSpannable);

		Spannable hintSpannable = new SpannableString(hint);
		hintSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, hintSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		maskView.append(hintSpannable);

	}

	@Override
	public EditText getTextWatcherEditText(MaskFormattingTextWatcher maskFormattingTextWatcher) {
		// Uses the same identity rule as updateHintMask: anything other than the ZIP watcher maps
		// to the add-on field.
		return maskFormattingTextWatcher == _maskFormattingTextWatcher ? _editZipCode : _editAddonCode;
	}
}

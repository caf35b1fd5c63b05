/*
 * Edits a social security number in a single masked field and stores the field's text as the
 * value. Inflation binds the views and hooks an idle-timer restart to every edit. It then sets the
 * keyboard type from the element and attaches the mask watcher if one exists after the superclass
 * step. Finally it seeds the field with the first mask match found in the stored value.
 * updateHintMask draws the mask and hint into an overlay view beside the field.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor layout to support SSN values
 *
 */
public class SSNEditor extends MaskedEditor
{
    private TextView _editDescription;
    private EditText _editSSN;
    private TextView _editSSNMask;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.editor_ssn;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated)
    {
        _editSSN = findViewById(R.id.edit_ssn);
        _editSSNMask = findViewById(R.id.edit_ssn_mask);
        _editDescription = findViewById(R.id.element_description);
        // Every text change restarts the idle timeout, so typing counts as activity; this listener
        // is added before the mask watcher.
        _editSSN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        super.onLayoutInflated(stub, inflated);


        // The element's keyboard type is mapped to an input type; when that gives the phone
        // keypad, the key listener limits input to digits plus the listed punctuation.
        int inputType = Util.getSSNEditInputType(_element.getKeyboardType());
        _editSSN.setInputType(inputType);
        if(_editSSN.getInputType() == InputType.TYPE_CLASS_PHONE)
        {
            _editSSN.setKeyListener(DigitsKeyListener.getInstance("0123456789.,/#-:;*+()"));
        }

        if (elementDescription != null)
            _editDescription.setText(elementDescription);

        if (_maskFormattingTextWatcher != null)
            _editSSN.addTextChangedListener(_maskFormattingTextWatcher);

        // Only the first part of the stored value that matches the mask regex is loaded; with no
        // watcher or no match the field stays empty.
        if (_dataObject != null)
        {
            String data = _dataObject.toString();
            if(_maskFormattingTextWatcher != null) {
                Pattern pattern = Pattern.compile(_maskFormattingTextWatcher.getMaskRegexp());
                Matcher matcher = pattern.matcher(data);
                if(matcher.find()){
                    String ssn = matcher.group(0);
                    _editSSN.setText(ssn);
                }
            }
        }
    }

    @Override
    protected void saveToDataObject()
    {
        // Stores the raw field text, formatting included, with no parsing; an empty field stores
        // an empty string rather than null.
        _dataObject = _editSSN.getText().toString();
    }

    @Override
    protected String getValidationErrorMessage()
    {
        return getResources().getString(R.string.msg_invalid_ssn);
    }

    @Override
    public void updateHintMask(MaskFormattingTextWatcher watcher, String mask, String hint) {
        // The mask is painted transparent so it occupies its width unseen, and the hint follows in
        // the mask hint colour, placing the visible hint after the mask text.
        Spannable textSpannable = new SpannableString(mask);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.TRANSPARENT);
        textSpannable.setSpan(colorSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editSSNMask.setText(textSpannable);

        textSpannable = new SpannableString(hint);
        int color = getResources().getColor(R.color.widget_mask_hint);
        colorSpan = new ForegroundColorSpan(color);
        textSpannable.setSpan(colorSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editSSNMask.append(textSpannable);
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {
        // The mask watcher formats the SSN field.
        return _editSSN;
    }
}

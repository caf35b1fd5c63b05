/*
 * Edits an email address as two text fields, the part before '@' and the domain. A spinner can
 * copy a domain from the element's option list into the domain field. An existing String value is
 * split on '@' to prefill the fields, and saving joins them back, storing null when the first part
 * is empty. Typing in either field, touching the spinner and choosing a spinner item each restart
 * the inherited idle timeout timer. The keyboard's done action on the short-name field saves
 * through the same validate, save, finish and controller steps as the base class.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCOptionList;

import java.util.ArrayList;

public class EmailEditor extends EditorBase implements AdapterView.OnItemSelectedListener {
    /**
     * Pieces of the existing value after splitting it on '@'.
     */
    String[] email;
    /**
     * Spinner entries: the default prompt first, then the option list labels. It stays null when
     * the element's option list id is 0.
     */
    protected ArrayList<String> mOptionLabelList = null;
    private EditText _editEmailShortName;
    private EditText _editEmailDomain;
    private Spinner _domainSpinner;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_email;
    }

    @Override
    protected void onLayoutInflated(ViewStub viewStub, View layout) {
        _editEmailShortName = (EditText) findViewById(R.id.edit_email_short_name);
        _editEmailDomain = (EditText) findViewById(R.id.edit_email_domain_name);
        _domainSpinner = (Spinner) findViewById(R.id.edit_email_domain_selector);
        _domainSpinner.setOnItemSelectedListener(this);
        /* added to restart activity timeout timer when user edits the email short name */
        _editEmailShortName.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        /* added to restart activity timeout timer when user edits the email domain name */
        _editEmailDomain.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        /* added to restart activity timeout timer when user touches the Domain Name Dropdown */
        _domainSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed by returning true, so the dropdown has to be opened
                // explicitly here.
                _domainSpinner.performClick();
                mIdleTimeoutTimer.startTimer();
                return true;
            }
        });
        //If the selected element has option list attached, load the option list into mOptionLabelList.
        if (_element.getOptionListId() != 0) {
            initializeOptionList();
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mOptionLabelList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _domainSpinner.setAdapter(arrayAdapter);
        }
        if ((_dataObject != null) && (_dataObject instanceof String)) {
            email = ((String) _dataObject).split("\\@");
            //loads old email if fully entered
            if (email.length == 2) {
                _editEmailShortName.setText(email[0]);
                _editEmailDomain.setText(email[1]);
            }
            //loads old email if no short name entered
            else if (email.length == 2 && ((String) _dataObject).charAt(0) == '@') {
                _editEmailDomain.setText(email[0]);
            }
            //loads old email if no domain name entered
            else if (email.length == 2 && ((String) _dataObject).charAt(((String) _dataObject).length() - 1) == '@') {
                _editEmailShortName.setText(email[0]);
            }
            //loads old email if no @ symbol used
            else if (email.length == 1) {
                _editEmailShortName.setText(email[0]);
            }

        }
        _editEmailShortName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Mirrors EditorBase.onSaveClick. Returning true for IME_ACTION_DONE consumes
                    // the action even when validation fails.
                    if (validate()) {
                        saveToDataObject();
                        finish();
                        _controller.saveObject(_dataObject, _element.getPrimaryKey());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    protected void initializeOptionList() {
        // The element's option list is initialized first, then fetched and loaded before its
        // labels are read.
        _element.initializeOptionList();
        ZCOptionList optionList = _element.getOptionList();
        mOptionLabelList = new ArrayList<String>();
        // Position 0 holds the prompt, so option labels start at position 1.
        mOptionLabelList.add(getResources().getString(R.string.edit_email_spinner_default));
        if (optionList != null) {
            optionList.load();
            String[] label_array = optionList.getLabelArray();
            for (int i = 0; i < label_array.length; i++) {
                String label = label_array[i];
                mOptionLabelList.add(label);
            }
        }

    }

    @Override
    protected void saveToDataObject() {
        String email;
        //removes all white space from the short name
        email = _editEmailShortName.getText().toString().replaceAll("\\s+", "");
        //inputs email address into dataObject
        if (!(email.isEmpty())) {
            _dataObject = email;
            if (!(_editEmailDomain.getText().toString().isEmpty()))
                _dataObject = _dataObject + "@" + _editEmailDomain.getText().toString();
        }
        //no short name entered, so no email address is stored
        else {
            // An empty short name discards any domain and clears the value.
            _dataObject = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        String item = adapter.getItemAtPosition(position).toString();
        // When the item matches this prompt text, the domain field's content is left as it is; any
        // other item replaces it.
        if (item.equals("<Please select a domain>")) {
            _editEmailDomain.setText(_editEmailDomain.getText().toString());
        } else {
            _editEmailDomain.setText(item);
        }
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        //do nothing;
    }

}

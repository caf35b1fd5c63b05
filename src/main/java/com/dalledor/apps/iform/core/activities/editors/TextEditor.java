/*
 * Lets the user edit one element's value, either as free text or as a choice from a picklist.
 * onLayoutInflated builds the field's input type from the element and the intent extras
 * "multiline", "number" and "size". It loads the current _dataObject into the field and sets
 * isPicklistMode from the "tableName", "columnName" and "referenceId" extras. In picklist mode it
 * fills the list from stored field values, and row taps and search queries then drive the adapter.
 * The keyboard's Done action validates, calls saveToDataObject to convert the text back into
 * _dataObject, finishes, and passes _dataObject to the controller to save.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Edits a text or number value in one of two modes: a free-text field with an optional mask, or a
 * single-select picklist of a column's stored values with a search box. The picklist is used when
 * the intent names a table and a column.
 */
public class TextEditor extends MaskedEditor implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private EditText _editText;
    private TextView _editTextMask;
    private TextView _editDescription;
    private ImageView mAttachmentButton;
    protected OptionListAdapter mPicklistAdapter;
    protected ListView mPicklist;
    protected ArrayList<HashMap<String, Object>> mOptionList = null;
    protected SearchView mSearchView;
    private boolean isPicklistMode = false;

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_searchable_element_editor_action;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Maps the search item's id to its action bar icon for Util.prepareActionBarMenuItems.
        HashMap<Integer, Integer> menuMap = new HashMap<Integer, Integer>();
        menuMap.put(R.id.activity_searchable_element_editor_action_search,
                R.drawable.action_bar_search);
        Util.prepareActionBarMenuItems(this, menu, menuMap);
        // The search item starts hidden and is shown only in picklist mode, since
        // onQueryTextChange uses the adapter that exists only there. isPicklistMode must be
        // set before this runs, or the item stays hidden.
        MenuItem searchItem = menu.findItem(R.id.activity_searchable_element_editor_action_search)
                .setVisible(false);
        // Collapsing the search action view also removes focus from its text field. Expanding is
        // always allowed.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchView.clearFocus();
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) { return true; }
        });
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        if (isPicklistMode == true) {
            searchItem.setVisible(true);
        }
        // customize search view
        int themeColor = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
        // This styling reaches into SearchView internals by resource name, reflection and a
        // private field. Any failure is only logged, and the search view keeps its default look.
        try {
            EditText searchEditText = (EditText) mSearchView.findViewById(
                    getResources().getIdentifier("android:id/search_src_text", null, null));
            searchEditText.setTextColor(themeColor);
            Class<?> searchAutoCompleteClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // The hint is three spaces with an icon span over index 1 to 2, so the icon replaces
            // the middle space and has one space on each side.
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            Drawable searchIconDrawable = getResources().getDrawable(R.drawable.action_bar_search).mutate();
            searchIconDrawable.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
            // The icon is sized to 1.25 times the search text size. For example, 16 px text gives
            // a 20 px square icon.
            int textSize = (int) (((Float)searchAutoCompleteClass.getMethod("getTextSize")
                    .invoke(searchEditText)).floatValue() * 1.25);
            searchIconDrawable.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIconDrawable), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchAutoCompleteClass.getMethod("setHint", CharSequence.class).invoke(searchEditText, stopHint);
            // The close button is read from SearchView's private mCloseButton field so that it can
            // be tinted with the theme color.
            Field closeSearchField = SearchView.class.getDeclaredField("mCloseButton");
            closeSearchField.setAccessible(true);
            ImageView closeSearchButton = (ImageView) closeSearchField.get(mSearchView);
            Drawable closeIconDrawable = getResources()
                    .getDrawable(R.drawable.action_bar_search_view_cancel).mutate();
            closeIconDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            closeSearchButton.setImageDrawable(closeIconDrawable);
        } catch(Exception ex) {
            ZLog.d("Marlow", "Failed to customize search view: " + ex.getMessage());
        }
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_text;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflatedView) {

        // These two containers are switched at the end of this method: the text container is shown
        // in text mode and the list container in picklist mode.
        RelativeLayout textView = (RelativeLayout) findViewById(R.id.text_view);
        RelativeLayout listView = (RelativeLayout) findViewById(R.id.list_view);

        _editText = (EditText) findViewById(R.id.edit_text);
        _editTextMask = (TextView) findViewById(R.id.edit_text_mask);
        _editDescription = (TextView) findViewById(R.id.element_description);
        mAttachmentButton = (ImageView) findViewById(R.id.iv_attachment);
        // The attachment button is made visible only when the element has an attachment link.
        // Tapping it opens the intent the controller builds for that element.
        if(_element.getAttachmentLink() != null) {
            mAttachmentButton.setVisibility(View.VISIBLE);
            final Context context = this;
            mAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = _controller.getAttachmentIntent(context, _element);
                    startActivity(intent);
                }
            });
        }

        // Attach text watchers
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mIdleTimeoutTimer.startTimer();
            }
        });


        // The superclass setup runs after the idle-timer watcher is attached and before the input
        // type and the mask watcher below are applied.
        super.onLayoutInflated(stub, inflatedView);

        // Check if we are hiding text inputs
        boolean hideText = _element.shouldHideTyping();
        int inputType;

        // A keyboard type of zero or less falls back to plain text input.
        if (_element.getKeyboardType() > 0) {
            // Setup the input types
            inputType = Util.getTextEditInputType(_element.getKeyboardType());
        } else {
            // Default
            inputType = InputType.TYPE_CLASS_TEXT;
        }

        // Apply hidden text
        if (hideText) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        // "multiline" takes precedence over "number", so a field with both extras is never
        // switched to the number class.
        if (getIntent().getBooleanExtra("multiline", false)) {
            // Setup multi line
            _editText.setLines(10);

            // Add in flags for multiline text
            if ((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
        } else if (getIntent().getBooleanExtra("number", false)) {
            // Add in flags for numbers
            if ((inputType & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER) {
                inputType = InputType.TYPE_CLASS_NUMBER;

                if (hideText) {
                    inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                } else {
                    inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                }
            }
        }

        _editText.setInputType(inputType);

        // Setup the max length
        int maxCharacters = getIntent().getIntExtra("size", -1);
        // A missing "size" extra (-1), or a size of 0 or less, leaves the length unlimited.
        // setFilters replaces any filters already on the field.
        if (maxCharacters > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxCharacters);
            _editText.setFilters(FilterArray);
        }

        // Attach the text watcher
        if (_maskFormattingTextWatcher != null) {
            _editText.addTextChangedListener(_maskFormattingTextWatcher);
        }

        // The watchers are attached before this point, so loading the initial text passes it
        // through the mask watcher and restarts the idle timer.
        if (_dataObject != null) {
            if (_dataObject instanceof String) {
                _editText.setText(_dataObject.toString());
            } else if (_dataObject instanceof Number) {

                // Format the value, chop off unnecessary zeros
                DecimalFormat formatter = new DecimalFormat("0.#############", new DecimalFormatSymbols(Locale.US));
                _editText.setText(formatter.format(_dataObject));
            }
        }
        //clear out NaN
        if (EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_number_element_js)){
            if (_editText.getText().toString().equals("NaN")) {
                _editText.getText().clear();
            }
        }

        // Map the element description
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        // Handle the keyboard's "done" action
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
                // Treat the "DONE" action as saving the edit
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Validate the input
                    if (validate()) {
                        // Save data back to data object
                        saveToDataObject();

                        // finish only schedules the activity to close, so the controller save
                        // below still runs with the value converted just above.
                        finish();

                        // Save
                        _controller.saveObject(_dataObject, _element.getPrimaryKey());
                    }

                    return true;
                }

                return false;
            }
        });

        String tableName = getIntent().getStringExtra("tableName");
        String columnName = getIntent().getStringExtra("columnName");
        String referenceId = getIntent().getStringExtra("referenceId");
        // Picklist mode needs both a non-empty table name and a non-empty column name. Then a
        // missing or empty referenceId, or any referenceId except "DISABLE_LIST", turns the list
        // on. For example, table "Inspection", column "Site", referenceId "" gives picklist mode.
        if (tableName != null && columnName != null && !tableName.equals("") && !columnName.equals("")) {
            if (referenceId != null && !referenceId.equals("")) {
                if (referenceId.equals("DISABLE_LIST")){
                    isPicklistMode = false;
                } else {
                    isPicklistMode = true;
                }
            } else {
                isPicklistMode = true;
            }
        } else {
            isPicklistMode = false;
        }
        if (isPicklistMode == true) {
            textView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The column is resolved to an element id inside the page named by the table, and the
            // query reads that element's stored VALUE_TXT rows.
            long elementId = ZCElement.getElementIdFromElementName(columnName, ZCPage.getPageIdFromPageName(tableName));
            mOptionList = new ArrayList<HashMap<String,Object>>();
            Cursor cursor = EMApplication.getDatabase().rawQuery(
                    "SELECT VALUE_TXT FROM ZCDataField WHERE ELEMENT_ID=?",
                    new String[]{Long.toString(elementId)});
            try {
                if (cursor.moveToFirst()) {
                    // Each returned row becomes one option whose label and key are the same text,
                    // in cursor order.
                    do {
                        String label = cursor.getString(0);
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("label", label);
                        item.put("key_value", label);
                        mOptionList.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                if (cursor != null) cursor.close();
            }
            mPicklist = (ListView)findViewById(R.id.picklist);
            mPicklistAdapter = new OptionListAdapter(this, mOptionList);
            // The selection is cleared and then set to the current value, so the list opens with
            // only that value marked, or with nothing marked when _dataObject is null.
            mPicklistAdapter.setIsSingleSelect(true);
            mPicklistAdapter.resetSelectedKeyValue();
            if (_dataObject != null) {
                mPicklistAdapter.addSelectedKeyValue(_dataObject);
            }
            mPicklist.setAdapter(mPicklistAdapter);
            mPicklist.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the already selected value deselects it and sets _dataObject to null. Tapping
        // any other row selects it and makes it the new value.
        Object oldKeyValue = _dataObject;
        Object newKeyValue = ((HashMap<?, ?>)mPicklistAdapter.getItem(position)).get("key_value");

        if (newKeyValue.equals(oldKeyValue)) {
            mPicklistAdapter.removeSelectedKeyValue(newKeyValue);
            _dataObject = null;
        } else {
            mPicklistAdapter.addSelectedKeyValue(newKeyValue);
            _dataObject = newKeyValue;
        }

        // update only visible rows
        int first = mPicklist.getFirstVisiblePosition();
        int last = mPicklist.getLastVisiblePosition();
        View rowView;
        int index;
        for (int i = first; i <= last; ++i) {
            index = i - first;
            rowView = mPicklist.getChildAt(index);
            mPicklistAdapter.getView(i, rowView, mPicklist);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picklist mode keeps the soft keyboard hidden. Text mode forces it visible and places the
        // cursor after the existing text.
        if (isPicklistMode == true) {
            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Show the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);

            // Move the cursor to the end of the text
            _editText.setSelection(_editText.getText().length());
        }
    }

    @Override
    protected void saveToDataObject() {
        // The "number" extra is checked before the mode, so a number field is always read from the
        // text box. An empty box stores an empty string, text that parses becomes a Double ("1.5"
        // gives 1.5), and unparseable text such as "1,5" stores "".
        if (getIntent().getBooleanExtra("number", false)) {
            if (_editText == null || _editText.length() == 0) {
                _dataObject = _editText.getText().toString();
            } else {
                try {
                    _dataObject = Double.valueOf(_editText.getText().toString());
                } catch (java.lang.NumberFormatException ignore) {
                    _dataObject = "";
                }
            }
        } else if (isPicklistMode == false){
            _dataObject = _editText.getText().toString();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected String getValidationErrorMessage() {
        return  getResources().getString(R.string.msg_invalid_masked_text);
    }

    @Override
    public void updateHintMask(MaskFormattingTextWatcher watcher, String mask, String hint) {
        // The mask is written with a transparent color so that it takes up space without showing.
        // The hint appended after it then appears exactly where the mask text ends.
        Spannable spanText = new SpannableString(mask);
        spanText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editTextMask.setText(spanText);

        spanText = new SpannableString(hint);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editTextMask.append(spanText);
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {
        return _editText;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mPicklistAdapter.setQueryString(newText);
        mPicklistAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();
        return true;
    }
}

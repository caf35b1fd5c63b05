/*
 * Edits a date value by opening a DatePickerDialog as soon as the editor layout is inflated. The
 * picker is seeded from the incoming Date, or from the current time when there is none. Picking a
 * date writes it into a shared calendar and goes straight through the base save path, while the
 * dialog's cancel button closes the activity without saving.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity to support editing a Date object. It displays a {@link android.app.DatePickerDialog} when created.
 */
public class DateEditor extends EditorBase implements DatePickerDialog.OnDateSetListener {
    private TextView _editDescription;
    /**
     * Starts at the current date and time. Only year, month and day are replaced later, so the
     * saved Date keeps the time of day it was created with or loaded from.
     */
    private GregorianCalendar _selectedDate = new GregorianCalendar();
    private DatePickerDialog mDatePickerDialog;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_date;
    }

    @Override
    protected void onLayoutInflated(ViewStub viewStub, View layout) {
        if ((_dataObject != null) && (_dataObject instanceof java.util.Date)) {
            _selectedDate.setTime((java.util.Date) _dataObject);
        }

        _editDescription = (TextView) findViewById(R.id.element_description);
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }
        // This runs from within the base onCreate while the stub inflates, so the picker appears
        // as the activity opens.
        showDatePicker();
    }

    private void showDatePicker() {
        mDatePickerDialog = new DatePickerDialog(this, this, _selectedDate.get(Calendar.YEAR), _selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.DAY_OF_MONTH));
        // Not cancelable, so back or an outside touch cannot dismiss it; the only exits are
        // picking a date or pressing the negative button.
        mDatePickerDialog.setCancelable(false);
        String cancelLabel = getString(R.string.cancel_button);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DateEditor.this.finish();
            }
        });
        mDatePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based like Calendar.MONTH, so they pass through unchanged;
        // for example, picking 5 March arrives here as month 2.
        _selectedDate.set(year, month, day);
        onSaveClick(null);
    }

    @Override
    protected void saveToDataObject() {
        _dataObject = _selectedDate.getTime();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

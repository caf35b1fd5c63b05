/*
 * Edits a time of day as soon as the layout is inflated, by opening a picker preset from a Date
 * held in _dataObject, or from the current time if there is none. The element's "12_24_hour_time"
 * attribute equal to "24hr" selects the 24-hour display. Choosing a time replaces only the hour
 * and minute in _selectedDate and calls onSaveClick, and saveToDataObject returns that calendar as
 * a Date. The dialog's cancel button finishes the activity.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeEditor extends EditorBase implements TimePickerDialog.OnTimeSetListener {

    private GregorianCalendar _selectedDate;
    private TextView _editDescription;
    private TimePickerDialog mTimePickerDialog;
    private boolean mIs24Hour = false;

    public TimeEditor() {
        super();
        // The calendar starts at the current date and time, which is used when no Date value is
        // passed in.
        _selectedDate = new GregorianCalendar();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_time;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflatedView) {

        if (_dataObject != null) {
            if (_dataObject instanceof Date) {
                _selectedDate.setTime((Date) _dataObject);
            }
        }

        _editDescription = (TextView) findViewById(R.id.element_description);
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        mIs24Hour = "24hr".equals(_element.getDynamicAttributesMap().get("12_24_hour_time"));
        showTimePicker();
    }

    private void showTimePicker() {
        mTimePickerDialog = new TimePickerDialog(this, TimeEditor.this, _selectedDate.get(Calendar.HOUR_OF_DAY), _selectedDate.get(Calendar.MINUTE), mIs24Hour);
        mTimePickerDialog.show();
        // The dialog cannot be dismissed by back or outside touches, so it closes only through the
        // cancel button or by choosing a time.
        mTimePickerDialog.setCancelable(false);
        String cancelText = getString(R.string.cancel_button);
        mTimePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TimeEditor.this.finish();
            }
        });
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);
        // Seconds and milliseconds keep their earlier values. For example, 09:15:42 set to 14:30
        // becomes 14:30:42.
        _selectedDate.set(year, month, day, hourOfDay, minute);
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

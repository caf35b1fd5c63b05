/*
 * Edits a full date and time in two chained dialogs, starting from a Date held in _dataObject or
 * from the current time. onLayoutInflated opens the date picker. onDateSet writes the date into
 * _selectedDate and opens the time picker, and onTimeSet writes the hour and minute and calls
 * onSaveClick. The cancel button on either dialog finishes the activity without a time being set.
 * _selectedDate is written to and read back from the instance state under "selectedDate", so the
 * chosen date survives recreation of the activity.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeSpanEditor extends EditorBase implements DatePickerDialog.OnDateSetListener , TimePickerDialog.OnTimeSetListener {

    private GregorianCalendar _selectedDate;
    private TextView _editDescription;
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    private boolean mIs24Hour=false;

    public TimeSpanEditor() {
        super();
        _selectedDate = new GregorianCalendar();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_timespan;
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
        openDatePicker();
    }

    private void openDatePicker() {
        mDatePickerDialog = new DatePickerDialog(this, this, _selectedDate.get(Calendar.YEAR),
                _selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.setCancelable(false);
        String cancelText = getString(R.string.cancel_button);
        // BUTTON_NEGATIVE is the shared DialogInterface constant, so it names the date dialog's
        // negative button.
        mDatePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimeSpanEditor.this.finish();
            }
        });
        mDatePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change here, so the time picker opens preset to the previously held
        // hour and minute.
        _selectedDate.set(year,monthOfYear,dayOfMonth);
        mTimePickerDialog = new TimePickerDialog(this, TimeSpanEditor.this, _selectedDate.get(Calendar.HOUR_OF_DAY), _selectedDate.get(Calendar.MINUTE),mIs24Hour);
        mTimePickerDialog.setCancelable(false);
        String cancelText = getString(R.string.cancel_button);
        mTimePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimeSpanEditor.this.finish();
            }
        });
        mTimePickerDialog.show();
        // Choosing a date counts as activity and restarts the idle timeout timer.
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int year=_selectedDate.get(Calendar.YEAR);
        int month=_selectedDate.get(Calendar.MONTH);
        int day=_selectedDate.get(Calendar.DAY_OF_MONTH);
        // Only the hour and minute change, and the seconds and milliseconds keep their earlier
        // values.
        _selectedDate.set(year,month,day,hourOfDay,minute);
        onSaveClick(null);
    }

    @Override
    protected void saveToDataObject() {
        _dataObject = _selectedDate.getTime();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This replaces the calendar with the one serialized in onSaveInstanceState.
        // GregorianCalendar is Serializable, so the cast restores the same type.
        _selectedDate = (GregorianCalendar) savedInstanceState.getSerializable("selectedDate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedDate", _selectedDate);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

/*
 * Drives the date, time and date-and-time editors through the picker dialogs they open, then
 * checks the value the record stores and the text its row shows. Each test opens a fresh record,
 * taps a row, sets the newest dialog, and hands the editor's result back with RecordHost.back
 * before reading the value. setDate and setTime both act on whichever dialog was shown last, so
 * they must be called in the order the editor opens its pickers.
 */
package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Date, time (24-hour by the element's attribute) and date-and-time, set in the pickers the editors open. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeEditorsTest {

    /**
     * Sets and confirms the last shown date picker. The month is zero-based as in Calendar, so
     * MARCH is 2.
     */
    private static void setDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click queued on the main looper, so the editor has finished and
        // set its result before back is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog so a test can also check whether it was shown in 24-hour mode.
     */
    private static TimePickerDialog setTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static Calendar calendar(Object date) {
        Calendar calendar = new GregorianCalendar();
        // The stored value must be a java.util.Date; any other type fails the test here with a
        // ClassCastException.
        calendar.setTime((Date) date);
        return calendar;
    }

    @Test
    public void date() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1006);
        setDate(2024, Calendar.MARCH, 5);
        RecordHost.back(page, editor);
        Calendar saved = calendar(RecordHost.value(page, 1006));
        assertEquals(2024, saved.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, saved.get(Calendar.MONTH));
        assertEquals(5, saved.get(Calendar.DAY_OF_MONTH));
        // The row shows a short numeric date with a one-based month, so March 5, 2024 reads
        // 3/5/24.
        assertEquals("3/5/24", RecordHost.details(page, 1006));
    }

    @Test
    public void timeIn24HourPicker() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1007);
        TimePickerDialog dialog = setTime(14, 30);
        // This element's picker is in 24-hour mode, so 14 is entered directly and the row shows
        // 14:30.
        assertTrue(shadowOf(dialog).getIs24HourView());
        RecordHost.back(page, editor);
        Calendar saved = calendar(RecordHost.value(page, 1007));
        assertEquals(14, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
        assertEquals("14:30", RecordHost.details(page, 1007));
    }

    @Test
    public void dateAndTime() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1008);
        // Confirming the date opens the time picker, which is why setTime can take the latest
        // dialog next.
        setDate(2024, Calendar.JUNE, 30);
        // This element's time picker is not in 24-hour mode. The 7:45 entry is still read back as
        // HOUR_OF_DAY 7.
        assertFalse(shadowOf(setTime(7, 45)).getIs24HourView());
        RecordHost.back(page, editor);
        Calendar saved = calendar(RecordHost.value(page, 1008));
        assertEquals(30, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.JUNE, saved.get(Calendar.MONTH));
        assertEquals(7, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, saved.get(Calendar.MINUTE));
    }
}

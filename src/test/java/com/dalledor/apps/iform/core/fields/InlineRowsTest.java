/*
 * Checks rows that change the record's value without opening an editor: a checkbox, a row of
 * option toggles, a slider and a start/stop timer, plus label rows. Each test opens a fresh record
 * through RecordHost and acts on views inside the element's row as the list lays it out. It then
 * reads the stored value back from the page's controller.
 */
package com.dalledor.apps.iform.core.fields;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rows edited in place (checkbox, inline choice, slider, timer) and label rows. */
@RunWith(RobolectricTestRunner.class)
public class InlineRowsTest {

    @Test
    public void checkbox() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        // Clicking the row's own checkbox stores Boolean true straight into the record.
        RecordHost.row(page, 1009).findViewById(R.id.element_check_box).performClick();
        assertEquals(true, RecordHost.value(page, 1009));
    }

    @Test
    public void inlineChoiceSavesTheKeyAndASecondTapClearsIt() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        ToggleButton needsWork = findOption(RecordHost.row(page, 1002), "Needs work");
        needsWork.performClick();
        assertEquals("bad", RecordHost.value(page, 1002));
        // Tapping the already chosen option a second time clears the value to null rather than
        // keeping the key.
        findOption(RecordHost.row(page, 1002), "Needs work").performClick();
        assertNull(RecordHost.value(page, 1002));
    }

    /**
     * Returns the visible toggle whose text equals the label. Hidden toggles in the option list
     * are skipped, and having no match fails the test.
     */
    private static ToggleButton findOption(View row, String label) {
        android.view.ViewGroup options = row.findViewById(R.id.option_list);
        for (int i = 0; i < options.getChildCount(); i++) {
            ToggleButton option = (ToggleButton) options.getChildAt(i);
            if (option.getVisibility() == View.VISIBLE && option.getText().toString().equals(label)) {
                return option;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void rangeSliderSavesTheSteppedValueOnRelease() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        View row = RecordHost.row(page, 1011);
        SeekBar slider = row.findViewById(R.id.element_seekbar);
        // The slider runs from 0 to 24 in progress units, while the stored value is on another
        // scale: progress 17 is saved as 85.0 and shown as 85.
        assertEquals(24, slider.getMax());
        SeekBar.OnSeekBarChangeListener user = shadowOf(slider).getOnSeekBarChangeListener();
        // The value is saved when tracking stops, so the progress is set between the start and
        // stop callbacks, as a drag would do.
        user.onStartTrackingTouch(slider);
        slider.setProgress(17);
        user.onStopTrackingTouch(slider);
        assertEquals(85.0, RecordHost.value(page, 1011));
        assertEquals("85", ((TextView) row.findViewById(R.id.element_seekvalue)).getText().toString());
    }

    @Test
    public void timerRunsBetweenStartAndStop() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        View row = RecordHost.row(page, 1022);
        row.findViewById(R.id.startTimer).performClick();
        // Advances the main looper's clock by three seconds, which is the time the timer measures
        // between start and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        row.findViewById(R.id.stopTimer).performClick();
        ZCTimer timer = (ZCTimer) RecordHost.value(page, 1022);
        assertFalse(timer.isActive());
        // The elapsed time is at least three seconds in nanoseconds, and the row's details begin
        // with 000:03.
        assertTrue(timer.getElapsedTimeNanos() >= 3_000_000_000L);
        assertTrue(((TextView) row.findViewById(R.id.element_details)).getText().toString().startsWith("000:03"));
    }

    @Test
    public void labelRowShowsItsTextAndOpensNothing() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        assertEquals("Walk the site, then fill in each section.",
                ((TextView) RecordHost.row(page, 1000).findViewById(R.id.element_label)).getText().toString());
        assertEquals("Site name *", ((TextView) RecordHost.row(page, 1001).findViewById(R.id.element_label)).getText().toString());
        // Tapping a label row starts no editor, so tap returns null.
        assertNull(RecordHost.tap(page, 1000));
    }
}

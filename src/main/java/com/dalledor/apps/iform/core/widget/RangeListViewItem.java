/*
 * Shows a numeric element as a seek bar between a low and a high value with a fixed step, plus a
 * label showing the current value. The bar's progress counts steps up from the low value.
 * setProgress turns a step count into a value, shows it using the element's number format and
 * keeps it in mDataObject. That value is saved through the controller only when the user lets go
 * of the bar. Without usable settings the range is 0 to 100 in steps of 1.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeListViewItem 
	extends ZCInlineEditListViewItem
	implements SeekBar.OnSeekBarChangeListener
{
	/* Public Constructors */
	public RangeListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Overridden Methods */
	@Override
    protected void onFinishInflate() {
		super.onFinishInflate();
        
        mSeekbarValue = (TextView)findViewById(R.id.element_seekvalue);
        mSeekbarValue.setTextSize(ZCFont.defaultFontSize());
        mSeekbarValue.setTypeface(ZCFont.defaultFontType());
        
		mSeekbar = (SeekBar)findViewById(R.id.element_seekbar);
		mSeekbar.setOnSeekBarChangeListener(this);
		mSeekbar.setEnabled(!isReadOnly());
    }
	@Override
	public void setElementAndDataObject(ZCElement a_element,
			Object a_dataObject)
	{
		super.setElementAndDataObject(a_element, a_dataObject);
		
		// Reset on every bind, so bounds from a previously bound element don't carry over when
		// this one leaves them empty or unparseable.
		mLowValue = 0.0;
		mHighValue = 100.0;
		mStepValue = 1.0;
		
		//Read in the low/high values
		if (null!=a_element) {
			try {
				if (null!=a_element.getLowValue() && a_element.getLowValue().length() > 0) {
					mLowValue = Double.parseDouble(a_element.getLowValue());
				}
			} catch (NumberFormatException nfe) { }
			try {
				if (null!=a_element.getHighValue() && a_element.getHighValue().length() > 0) {
					mHighValue = Double.parseDouble(a_element.getHighValue());
				}
			} catch (NumberFormatException nfe) { }
			
			//Read in the step values
			if (null != a_element.getReferenceId1() && a_element.getReferenceId1().length() > 0) { //RANGE_STEPVALUE=
				// The step comes from text such as "RANGE_STEPVALUE=0.5" in reference id 1. Only
				// unsigned decimals match, and if there is no match the step stays 1.
				Pattern pattern = Pattern.compile("RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)");
				Matcher matcher = pattern.matcher(a_element.getReferenceId1());
				try {
					if (matcher.find()) {
						mStepValue = Double.parseDouble(matcher.group(1));
					}
				} catch (NumberFormatException nfe) { }
			}
		}
		
		//Setup slider
		mSeekbar.setOnSeekBarChangeListener(null);
		// The maximum is the number of steps, rounded up. For example, low 0, high 10 and step 3
		// give ceil(3.33) = 4, and the last step maps to 12, which setProgress clamps to 10.
		mSeekbar.setMax((int)Math.ceil((mHighValue-mLowValue)*(1/mStepValue)));
		if (a_dataObject instanceof Number) {
			double value = ((Number)a_dataObject).doubleValue();
			// Rounds to the nearest step, then moves one step up when the high value is closer
			// than that step. With low 0, high 10, step 3 and value 10, the position is 3 (value
			// 9), but 10-10 = 0 is less than 10-9 = 1, so the position becomes 4 and shows 10.
			int position = (int)Math.round((value-mLowValue)*(1/mStepValue));
			if ((mHighValue-value) < (value-(mLowValue+(position*mStepValue)))) {
				position++;
			}
			mSeekbar.setProgress(position);
			setProgress(position);
		} else {
			mSeekbar.setProgress(0);
			setProgress(0);
		}
		mSeekbar.setOnSeekBarChangeListener(this);
		mSeekbar.setEnabled(!isReadOnly());
	}
	
	/* Private Utility Methods */
	private void setProgress(int a_position) {
		// Math.min caps the overshoot caused by rounding the maximum up.
		double newValue = Math.min(mLowValue + (a_position * mStepValue),mHighValue);
		mSeekbarValue.setText(mElement.getNumberDecimalFormat().format(newValue));
		// mDataObject holds the value itself as a Double, not the step count.
		mDataObject = newValue;
	}
	
	/* Overridden Listener Methods */
	@Override
	public void onProgressChanged(SeekBar a_seekBar, int a_progress,
			boolean a_fromUser)
	{
		// Every move updates the label and mDataObject without saving.
		setProgress(a_progress);
	}
	@Override
	public void onStartTrackingTouch(SeekBar a_seekBar)
	{
	}
	@Override
	public void onStopTrackingTouch(SeekBar a_seekBar)
	{
		ZLog.d("Avery", "Pre-saving data object: " + mDataObject);
		// Saving happens once, when the touch ends.
		mController.saveObject(mDataObject, mElement.getPrimaryKey());
	}

	/* Private Members */
	private double mLowValue = 0.0, mHighValue = 100.0, mStepValue = 1.0;
	private SeekBar mSeekbar;
	private TextView mSeekbarValue;
}

/*
 * Shows a boolean element as a checkbox in a list row and saves every user change through the
 * controller. Inflation wires the checkbox and applies the shared company text colours and the
 * default font. setElementAndDataObject turns the stored value into a checked state, and
 * onCheckedChanged stores the new Boolean and saves it under the element's primary key.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

public class ToggleListViewItem extends ZCInlineEditListViewItem implements CompoundButton.OnCheckedChangeListener {

	private CheckBox _checkbox;

	public ToggleListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_checkbox = (CheckBox) findViewById(R.id.element_check_box);
		_checkbox.setOnCheckedChangeListener(this);
		ZCCompanyInfo ci = ZCCompanyInfo.getSharedCompanyInfo();

		// If either colour fails to parse, the rest of this block is skipped and the error is
		// logged, so the shadow may be left unset.
		try {
			_checkbox.setTextColor(ci.getTextColorInt());
			_checkbox.setShadowLayer(2f, 2f, 2f, ci.getTextHighlightColorInt());
		} catch (IllegalArgumentException ex) {
			ZLog.e("EM2", "Error parsing color string" + ex.toString());
		}

		_checkbox.setTextSize(ZCFont.defaultFontSize());
		_checkbox.setTypeface(ZCFont.defaultFontType());
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		_checkbox.setText(mElementLabel);

		// The listener is detached around each setChecked so that showing the stored value does
		// not fire onCheckedChanged and save it back. A value of any other type leaves the
		// checkbox as it was.
		if (dataObject == null) {
			_checkbox.setOnCheckedChangeListener(null);
			_checkbox.setChecked(false);
			_checkbox.setOnCheckedChangeListener(this);

		} else if (dataObject instanceof Boolean) {
			_checkbox.setOnCheckedChangeListener(null);
			_checkbox.setChecked((Boolean) dataObject);
			_checkbox.setOnCheckedChangeListener(this);

		} else if (dataObject instanceof Number) {
			_checkbox.setOnCheckedChangeListener(null);
			// intValue truncates, so 1 checks the box while 0, -3 or 0.5 leave it unchecked.
			_checkbox.setChecked(((Number) dataObject).intValue() > 0 ? true : false);
			_checkbox.setOnCheckedChangeListener(this);

		}
		
		// Set read-only state, isReadOnly() is defined in ZCListViewItem
		_checkbox.setEnabled(!isReadOnly());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The value saved is always a Boolean, even when the element was loaded from a Number.
		mDataObject = isChecked;
		mController.saveObject(mDataObject, mElement.getPrimaryKey());
	}

}

package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * Row that shows the element's value as text below its label; the value is edited in the
 * element's editor activity.
 */
public class TextListViewItem extends ZCListViewItem {
	protected TextView _details;

	public TextListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_details = (TextView) findViewById(R.id.element_details);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);

		if (_details != null) {
			_details.setText(mElement.getDisplayData(dataObject, mElement.shouldHideTyping(), mElement.getDynamicAttributesMap()));
		}
	}
}

package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the rows whose value is edited in the row itself (checkbox, choice, range, audio,
 * timer) rather than in an editor activity.
 */
public abstract class ZCInlineEditListViewItem extends ZCListViewItem {

	public ZCInlineEditListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

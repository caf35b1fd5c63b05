package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

/**
 * Subclasses must call super.onFinishInflate and super.setElementAndDataObject before their own
 * setup, since those set mElementLabelTextView, mElement, mDataObject and mElementLabel.
 */
public abstract class ZCListViewItem extends RelativeLayout {
	
	// This class is the base class for all of the other element display items/widgets 
	// that appear in list views.

	protected Context mContext;
	protected ZCElement mElement;
	private ZCFormula zcFormula;
	protected String mElementLabel;
	protected Object mDataObject;

	protected TextView mElementLabelTextView;
	private ImageView mRightArrowImageView;

	protected PageEditController mController;
	private boolean mIsReadOnly;

	public ZCListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		ZCFont.setContext(context);

		zcFormula = ZCFormula.getInstance();
	}

	// This is the main method for telling the list view item view which element
	// and what data it should display. The dataObject can be null meaning that
	// it should display null or no data for the element.
	public void setElementAndDataObject(ZCElement element, Object dataObject) {

		if (zcFormula == null) {
			// Fetched again here in case the constructor got null.
			zcFormula = ZCFormula.getInstance();
		}

		mElement = element;
		mDataObject = dataObject;
		// element must not be null.
		mElementLabel = mElement.getLabel();

		// if the element has dynamic label
		if (mElement.hasDynamicLabel()) {
			Object extractedLabel = null;
			try {
				// get the result of the dynamic label formula
				extractedLabel = zcFormula.eval(mElement.getDynamicLabel());

			} catch (ZCFormulaException e) {
				// A formula error is only printed, and the static label stays in use.
				e.printStackTrace();
			}
			// we only change the label if the formula returns a valid label
			// if it is null we keep the element label
			if (extractedLabel != null && extractedLabel.toString().length() > 0) {
				mElementLabel = extractedLabel.toString();
			}
		}

		// The label is built in order: base or dynamic label, then " *" if required, then the
		// value if read-only. E.g. "Name *:\nBob".
		if (mElement.isRequired()) {
			mElementLabel += " *";
		}

		if (mElement.isReadOnly() && null != mDataObject) {
			mElementLabel += ":\n" + mDataObject;
		}
		
		// Layouts without an element_label view just skip the label text.
		if (null != mElementLabelTextView) {
			mElementLabelTextView.setText(mElementLabel);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout editor preview skips lookups that need shared company info.
		if (isInEditMode()) {
			return;
		}

		View elementLabelTextView = findViewById(R.id.element_label);

		if (elementLabelTextView != null && elementLabelTextView instanceof TextView) {
			mElementLabelTextView = (TextView) elementLabelTextView;
			
			ZCCompanyInfo ci = ZCCompanyInfo.getSharedCompanyInfo();

			try {
				mElementLabelTextView.setTextColor(ci.getTextColorInt());
				mElementLabelTextView.setShadowLayer(2f, 2f, 2f, ci.getTextHighlightColorInt());
			} catch (IllegalArgumentException ex) {
				ZLog.e("EM2", "Error parsing color string" + ex.toString());
			}

			mElementLabelTextView.setTextSize(ZCFont.defaultFontSize());
			mElementLabelTextView.setTypeface(ZCFont.defaultFontType());
		}

		View rightArrowImageView = findViewById(R.id.right_arrow);

		if (rightArrowImageView != null) {
			mRightArrowImageView = (ImageView) rightArrowImageView;
			// setReadOnly called before inflation is applied here; later calls update the arrow
			// directly.
			mRightArrowImageView.setVisibility(mIsReadOnly ? GONE : VISIBLE);
		}
	}

	public void setController(PageEditController controller) {
		mController = controller;
	}

	public void setReadOnly(boolean isReadOnly) {
		mIsReadOnly = isReadOnly;
		if (mRightArrowImageView != null) {
			mRightArrowImageView.setVisibility(mIsReadOnly ? GONE : VISIBLE);
		}
	}

	protected boolean isReadOnly() {
		return mIsReadOnly;
	}
}

/*
 * A list row whose element label is an image: once inflated it finds the label image view, and on
 * each bind it shows the element's label icon if that is a Bitmap.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

public class ImageLabelListViewItem extends ZCListViewItem {
	protected ImageView _labelImageView;
	
	public ImageLabelListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		_labelImageView = (ImageView) findViewById(R.id.element_image_label);
	}
	
	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		
		// Otherwise the image is set to null, so a reused row never keeps a previous element's
		// icon.
		if (mElement.getLabelIcon() != null && mElement.getLabelIcon() instanceof Bitmap) {
			Bitmap labelIcon = mElement.getLabelIcon();
			_labelImageView.setImageBitmap(labelIcon);
		}
		else _labelImageView.setImageBitmap(null);
	}
}

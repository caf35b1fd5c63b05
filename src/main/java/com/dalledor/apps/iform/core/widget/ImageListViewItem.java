/*
 * A list row that shows an element's image value. A ZCBitmap is loaded by Glide from its photo
 * file, a plain Bitmap is set directly, and any other value clears the image.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.io.File;

public class ImageListViewItem extends ZCListViewItem {
	protected ImageView _imageView;
	
	public ImageListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		_imageView = (ImageView)findViewById(R.id.element_details);
	}
	
	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		
		// Cancels any Glide load still pending on this reused view, so an older request cannot
		// finish after the new image is set.
		Glide.with(mContext).clear(_imageView);
		if (mDataObject instanceof ZCBitmap) {
			ZCBitmap image = (ZCBitmap)mDataObject;
			
			// Disk and memory caches are skipped, so the file is decoded from storage on every
			// bind and never taken from a cached copy.
			Glide.with(mContext)
					.load(new File(image.getPhotoPath()))
					.fitCenter()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true)
					.into(_imageView);
		}
		else if (mDataObject instanceof Bitmap) {
			Bitmap image = (Bitmap)mDataObject;
			_imageView.setImageBitmap(image);
		}
		else {
			_imageView.setImageBitmap(null);
		}
	}
}

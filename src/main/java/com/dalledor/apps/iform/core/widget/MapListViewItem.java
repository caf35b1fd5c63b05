/*
 * Fills the inherited details text with four lines for a map value, each a bold label followed by
 * the value: feature id, global id, latitude and longitude. After the parent class binds, the
 * values are taken from the data object when it is a ZCMap. For any other value, each line shows
 * its label with nothing after it.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;

public class MapListViewItem extends TextListViewItem {
	public MapListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		
		String latitude = "";
		String longitude = "";
		String mapFeatureID = "";
		String mapGlobalID = "";
		
		// Each part falls back to an empty string: a missing location leaves both coordinates
		// blank, and a null object id or global id leaves that line blank.
		if (dataObject != null) {
			if (dataObject instanceof ZCMap) {
				ZCMap zcMap = (ZCMap)dataObject;
				
				Location location = zcMap.getLocation();
				if (location != null) {
					latitude = Double.toString(location.getLatitude());
					longitude = Double.toString(location.getLongitude());
				}
						
				mapFeatureID = zcMap.getObjectId() != null ? zcMap.getObjectId() : "";
				mapGlobalID = zcMap.getGlobalId() != null ? zcMap.getGlobalId() : "";
			}
		}
		
		
		// setText on the first line replaces whatever the parent wrote there, and every later line
		// is appended. Each span covers only the label and its ": ", so the values stay plain;
		// e.g. the latitude line is the bold label, then 48.8566 and a newline.
		SpannableString styledString = new SpannableString(mContext.getResources().getString(R.string.map_feature_id) + ": ");
		styledString.setSpan(new StyleSpan(Typeface.BOLD), 0, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.setText(styledString);
		_details.append(mapFeatureID + "\n");
		
		styledString = new SpannableString(mContext.getResources().getString(R.string.map_global_id) + ": ");
		styledString.setSpan(new StyleSpan(Typeface.BOLD), 0, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(styledString);
		_details.append(mapGlobalID + "\n");
		
		styledString = new SpannableString(mContext.getResources().getString(R.string.location_latitude) + ": ");
		styledString.setSpan(new StyleSpan(Typeface.BOLD), 0, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(styledString);
		_details.append(latitude + "\n");
		
		styledString = new SpannableString(mContext.getResources().getString(R.string.location_longitude) + ": ");
		styledString.setSpan(new StyleSpan(Typeface.BOLD), 0, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(styledString);
		_details.append(longitude);
	}
}

/*
 * Turns one data record into a clustered map item with an icon and a position. The constructor
 * loads the record and picks a drawable from its upload status and flags. It then walks the
 * controller's location priority list and takes the position from the first entry that yields
 * coordinates. If no entry does, the position stays null, and the controller leaves such markers
 * off the map.
 */
package com.dalledor.apps.iform.core.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.map.ZCMapController.LocationPriority;
import com.dalledor.apps.iform.core.map.ZCMapController.LocationPriority.LocationPriorityType;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZCMapMarker implements ClusterItem {

	private final String TAG = "ZCMapMarker";

	private ZCDataRecord dataRecord;;

	private LatLng mPosition;

	private int resourceId;

	private ZCMapController.LocationPriorityList priorityList;

	private Location location;

	public ZCMapMarker(ZCDataRecord dataRecord, ZCMapController.LocationPriorityList priorityList) {
		this.dataRecord = dataRecord;
		this.priorityList = priorityList;
		setImageResourceIdAndLocation(dataRecord);
	}

	/**
	 * Sets the marker icon from the {@link com.dalledor.apps.iform.core.data.ZCDataRecord} status and the marker
	 * position from the location priorities
	 * 
	 * @param dataRecord
	 */
	private void setImageResourceIdAndLocation(ZCDataRecord dataRecord) {
		dataRecord.load();
		// Status 100 gives the done icon, 200 gives the partial icon, and any other value gives
		// the waiting icon; the draft and downloaded checks below override this, and downloaded
		// wins when both are set.
		switch (dataRecord.getUploadStatus()) {
		case 100:
			resourceId = R.drawable.map_record_done;
			break;
		case 200:
			resourceId = R.drawable.map_record_partial;
			break;
		default:
			resourceId = R.drawable.map_record_wait;
			break;
		}

		if (dataRecord.isDraft()) {
			resourceId = R.drawable.map_record_draft;
		}
		if (dataRecord.isDownloadedFromServer()) {
			resourceId = R.drawable.map_record_download;
		}

		ZLog.d(TAG, "Is first location = " + priorityList.isFirstPriorityOnly());
		long pageID = dataRecord.getPageId();

		// With first-only on, only entry 0 is tried even if it yields nothing. For a list [map, A,
		// modified], a record without a map value ends with a null position.
		int size = (priorityList.isFirstPriorityOnly()) ? 1 : priorityList.size();
		for (int i = 0; i < size; i++) {
			LocationPriority locationPriority = priorityList.get(i);
			ZCElement loadedElement = null;
			// Uses the first map element found on the record's page, and accepts only a ZCMap
			// value that has a non-null location.
			if (locationPriority.getType() == LocationPriorityType.Priority_TYPE_MAP) {
				// 44 is the data type of map elements
				ZCElement[] elementForPageByDataType = ZCElement.getElementForPageByDataType(pageID, 44);
				if (elementForPageByDataType.length > 0) {
					loadedElement = elementForPageByDataType[0];
				}
				if (loadedElement != null) {
					ZCDataField dataFieldForRecord = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(),
							loadedElement.getPrimaryKey());
					if (dataFieldForRecord != null) {
						dataFieldForRecord.load();
						Object value = dataFieldForRecord.getValue();
						if (value != null && value instanceof ZCMap) {
							location = ((ZCMap) value).getLocation();
							if (location != null) {
								mPosition = new LatLng(location.getLatitude(), location.getLongitude());
								return;
							}
						}
					}
				}
			} else if (locationPriority.getType() == LocationPriorityType.Priority_TYPE_CREATED_LOCATION) {
				if (dataRecord.getCreatedLocation() != null && dataRecord.getCreatedLocation().getLocation() != null) {
					mPosition = new LatLng(dataRecord.getCreatedLocation().getLocation().getLatitude(), dataRecord
							.getCreatedLocation().getLocation().getLongitude());
					return;
				}
			} else if (locationPriority.getType() == LocationPriorityType.Priority_TYPE_MODIFIED_LOCATION) {
				if (dataRecord.getModifiedLocation() != null && dataRecord.getModifiedLocation().getLocation() != null) {
					mPosition = new LatLng(dataRecord.getModifiedLocation().getLocation().getLatitude(), dataRecord
							.getModifiedLocation().getLocation().getLongitude());
					return;
				}
			} else {
				// Reads the record's field for this priority's element, and only when that element
				// is a location element.
				loadedElement = locationPriority.getElement();
				loadedElement.load();
				ZLog.d(TAG, "FAVOR_TYPE_OTHER elementId: " + loadedElement.getPrimaryKey());

				// 37 is the data type of location elements
				if (loadedElement.getDataType() == 37) {
					ZCDataField dataFieldForRecord = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(),
							loadedElement.getPrimaryKey());
					if (dataFieldForRecord != null) {
						dataFieldForRecord.load();
						String coordinates = (String) dataFieldForRecord.getValue();
						Pattern pattern = Pattern.compile("Latitude[:=](-?[0-9.]+),Longitude[:=](-?[0-9.]+)");
						// Whitespace is stripped before matching, so "Latitude: 51.5, Longitude:
						// -0.12" becomes "Latitude:51.5,Longitude:-0.12" and gives 51.5 and -0.12;
						// a null value matches nothing.
						Matcher matcher = pattern.matcher(coordinates == null ? "" : coordinates.replaceAll("\\s", ""));
						if (matcher.find()) {
							mPosition = new LatLng(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher
									.group(2)));
							return;
						}
					}
				}
			}
		}
	}

	public int getResourceId() {
		return resourceId;
	}

	public ZCDataRecord getZCDataRecord() {
		return dataRecord;
	}

	@Override
	public LatLng getPosition() {
		// Null when no priority produced coordinates; ClusterManager calls this to place the item.
		return mPosition;
	}

}

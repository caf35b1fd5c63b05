/*
 * Builds clustered map markers for the records of one page and routes taps on them to a dialog and
 * then to a listener. The constructor derives a location priority list from the page, turns the
 * page's records into markers, and then adds those markers to a ClusterManager that is wired to
 * the GoogleMap's camera and marker callbacks. Tapping a cluster or a single marker opens a
 * MapMarkerDialog, and a record tapped in that dialog is passed on to the
 * UpdateRecordLocationListener. Once the map is loaded, installing a priority list that differs
 * from the current one rebuilds every marker, because a marker's position depends on that list.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.PagesController;

import java.util.ArrayList;

public class ZCMapController implements ClusterManager.OnClusterClickListener<ZCMapMarker>,
		ClusterManager.OnClusterItemClickListener<ZCMapMarker>, MapMarkerDialog.OnDialogDataRecordClickListener {

	private final String TAG = "ZCMapController";

	private Context context;
	private PagesController pagesController;

	private GoogleMap googleMap;

	/**
	 * Holds only markers that resolved a position; it is emptied and refilled on every refresh and
	 * returned as-is by getMapMarkerList.
	 */
	private ArrayList<ZCMapMarker> mapMarkerList = new ArrayList<ZCMapMarker>();

	public MapMarkerDialog mapMarkerDialog;

	private ClusterManager<ZCMapMarker> clusterManager;

	private long pageId;

	/**
	 * Set only at the end of setUpClusterManager; until then a changed priority list is just
	 * stored, since refreshMap calls clearItems on the cluster manager, which does not exist yet.
	 */
	private boolean mapLoaded = false;

	private LocationPriorityList mLocationPriorityList = new LocationPriorityList();

	private UpdateRecordLocationListener updateRecordLocationListener;

	public ZCMapController(Context context, PagesController pagesController, GoogleMap googleMap, Long pageId) {
		this.context = context;
		this.pagesController = pagesController;
		this.googleMap = googleMap;
		this.pageId = pageId;
		// The priority list must exist before markers are built, because each marker reads it once
		// in its constructor to fix its position.
		setLocationPriorityList(pagesController);
		initialMarkerList(mLocationPriorityList);
		setUpClusterManager();
	}

	private void initialMarkerList(LocationPriorityList priorityList) {
		// Records whose marker finds no position under the priority list are skipped, so the map
		// and getMapMarkerList hold only placeable records.
		if(pagesController == null) return;
		pagesController.loadData();
		for (ZCDataRecord zcDataRecord : pagesController.getItems()) {
			ZCMapMarker zcMapMarker = new ZCMapMarker(zcDataRecord, priorityList);
			if (zcMapMarker.getPosition() != null)
				mapMarkerList.add(zcMapMarker);
		}
	}

	private void setUpClusterManager() {
		clusterManager = new ClusterManager<ZCMapMarker>(context, googleMap);
		// The cluster manager needs the camera callback to recluster on zoom and the marker click
		// callback to dispatch taps to the two listeners set below.
		googleMap.setOnCameraChangeListener(clusterManager);
		googleMap.setOnMarkerClickListener(clusterManager);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setRenderer(new MapRendered<ZCMapMarker>(context, googleMap, clusterManager));

		if (mapMarkerList.size() > 0) {
			for (int i = 0; i < mapMarkerList.size(); i++) {
				clusterManager.addItem(mapMarkerList.get(i));
			}
		}
		mapLoaded = true;
	}

	public void refreshMap() {
		ZLog.d(TAG, "Map refresh");
		// Markers are rebuilt rather than updated because a marker's position is fixed when it is
		// constructed.
		clearMapMarkerList();
		initialMarkerList(mLocationPriorityList);
		rebuildClusterManager();
	}

	private void clearMapMarkerList() {
		if (mapMarkerList != null && mapMarkerList.size() > 0)
			mapMarkerList.clear();

		clusterManager.clearItems();
	}

	private void rebuildClusterManager() {
		if (clusterManager != null) {
			if (mapMarkerList.size() > 0) {
				for (int i = 0; i < mapMarkerList.size(); i++) {
					clusterManager.addItem(mapMarkerList.get(i));
				}
			}
			// Reclusters right away so the rebuilt items are drawn without waiting for a camera
			// change.
			clusterManager.cluster();
		}
	}

	public ArrayList<ZCMapMarker> getMapMarkerList() {
		return mapMarkerList;
	}

	@Override
	public boolean onClusterClick(Cluster<ZCMapMarker> cluster) {
		mapMarkerDialog = new MapMarkerDialog(context, pageId, cluster);
		mapMarkerDialog.setOnDialogDataRecordClickListener(this);
		mapMarkerDialog.show();
		return true;
	}

	@Override
	public boolean onClusterItemClick(ZCMapMarker zcMapMarker) {
		mapMarkerDialog = new MapMarkerDialog(context, pageId, zcMapMarker);
		mapMarkerDialog.setOnDialogDataRecordClickListener(this);
		mapMarkerDialog.show();
		return true;
	}

	@Override
	public void onDialogDataRecordClick(MapMarkerDialog mapMarkerDialog, long pageId, long recordId,
			boolean isDraft) {
		// The listener receives only the record id and draft flag; the page id is just logged, and
		// nothing happens when no listener is set.
		ZLog.d(TAG, "Map clicked PageID: " + pageId + " RecordID: " + recordId + " isDraft = " + isDraft);
		if (updateRecordLocationListener != null) {
			updateRecordLocationListener.updateRecordLocation(recordId, isDraft);
		}
	}

	public LocationPriorityList getLocationPriorityList() {
		return mLocationPriorityList;
	}

	public void setLocationPriorityList(PagesController pagesController) {
		LocationPriorityList priorityList = new LocationPriorityList();
		// The map widget entry is kept if the current list already has it or the page allows
		// location changes; from the constructor the current list is still empty, so only the page
		// flag decides.
		if (mLocationPriorityList.contains(new LocationPriority(
				LocationPriority.LocationPriorityType.Priority_TYPE_MAP))
				|| pagesController.getPage().isLocationChangeAllowed()) {
			priorityList.add(new LocationPriority(LocationPriority.LocationPriorityType.Priority_TYPE_MAP));
		}
		// 37 is the data type of location elements
		ZCElement[] elementForPageByDataType = ZCElement.getElementForPageByDataType(pagesController.getPage()
				.getPrimaryKey(), 37);
		for (int j = 0; j < elementForPageByDataType.length; j++) {
			LocationPriority locationPriority = new LocationPriority(elementForPageByDataType[j]);
			priorityList.add(locationPriority);
		}
		priorityList.add(new LocationPriority(LocationPriority.LocationPriorityType.Priority_TYPE_MODIFIED_LOCATION));
		priorityList.add(new LocationPriority(LocationPriority.LocationPriorityType.Priority_TYPE_CREATED_LOCATION));
		// With first-only on, markers consult just entry 0. For example, a page that allows
		// location changes and has location elements A and B gives [map, A, B, modified, created],
		// so only the map widget value is used.
		priorityList.setFirstPriorityOnly(true);
		setLocationPriorityList(priorityList);
	}

	public void setLocationPriorityList(LocationPriorityList list) {
		// A change is found by size, by pairwise equals in order, or by a different first-only
		// flag; an equal list leaves the current list and markers untouched.
		boolean isChanged = false;
		ZLog.d(TAG, list + " " + this.mLocationPriorityList);
		if (mLocationPriorityList.size() != list.size()) {
			isChanged = true;
		} else {
			for (int i = 0; i < mLocationPriorityList.size(); i++) {
				if (!mLocationPriorityList.get(i).equals(list.get(i))) {
					isChanged = true;
					break;
				}
			}
		}

		if (mLocationPriorityList.isFirstPriorityOnly() != list.isFirstPriorityOnly()) {
			isChanged = true;
		}

		if (isChanged) {
			mLocationPriorityList = list;
			ZLog.d(TAG, "Priority list changed");
			if (mapLoaded) {
				refreshMap();
			}
		}
	}

	public void setUpdateRecordLocationListener(UpdateRecordLocationListener updateRecordLocationListener) {
		this.updateRecordLocationListener = updateRecordLocationListener;
	}

	public interface UpdateRecordLocationListener {
		public void updateRecordLocation(long recordId, boolean isDraft);
	}

	/**
	 * Class for handling the priority of where the location will be displayed on the map
	 * 
	 */
	@SuppressWarnings("serial")
	public static class LocationPriorityList extends ArrayList<LocationPriority> {

		/**
		 * Defaults to true, so a new list makes markers look only at its first entry.
		 */
		private boolean mFirstPriorityOnly = true;

		public LocationPriorityList() {
			super();
		}

		/**
		 * Copies the first-only flag as well, which ArrayList's own copy constructor would drop.
		 */
		public LocationPriorityList(LocationPriorityList list) {
			super(list);
			setFirstPriorityOnly(list.isFirstPriorityOnly());
		}

		public void setFirstPriorityOnly(boolean firstOnly) {
			mFirstPriorityOnly = firstOnly;
		}

		public boolean isFirstPriorityOnly() {
			return mFirstPriorityOnly;
		}

	}

	public static class LocationPriority {

		public enum LocationPriorityType {
			Priority_TYPE_CREATED_LOCATION, Priority_TYPE_MODIFIED_LOCATION, Priority_TYPE_MAP, Priority_TYPE_OTHER
		}

		private LocationPriorityType mType = null;
		private String mLabel = null;
		private ZCElement mElement = null;
		private Context EMContext = EMApplication.getInstance();

		public LocationPriority(LocationPriorityType type) {
			this.mType = type;

			switch (type) {
			case Priority_TYPE_CREATED_LOCATION:
				mLabel = EMContext.getString(R.string.created_location);
				break;
			case Priority_TYPE_MODIFIED_LOCATION:
				mLabel = EMContext.getString(R.string.modified_location);
				break;
			case Priority_TYPE_MAP:
				mLabel = EMContext.getString(R.string.map_widget_location);
				break;
			default:
				mLabel = "";
				break;
			}
		}

		/**
		 * Starts as the OTHER type with an empty label, then loads the element and takes the
		 * element's label.
		 */
		public LocationPriority(ZCElement Element) {
			this(LocationPriorityType.Priority_TYPE_OTHER);
			mElement = Element;
			mElement.load();
			mLabel = mElement.getLabel();
		}

		public LocationPriorityType getType() {
			return mType;
		}

		public ZCElement getElement() {
			return mElement;
		}

		@Override
		public String toString() {
			return mLabel;
		}

		@Override
		public boolean equals(Object value) {
			if (!(value instanceof LocationPriority)) {
				return false;
			}
			LocationPriority favor = (LocationPriority) value;
			if (mType != favor.getType()) {
				return false;
			}
			// OTHER entries are equal only if their elements share a primary key; other types are
			// equal by type alone, and labels are ignored.
			if (mType == LocationPriorityType.Priority_TYPE_OTHER) {
				return mElement.getPrimaryKey() == favor.getElement().getPrimaryKey();
			}
			return true;
		}
	}
}

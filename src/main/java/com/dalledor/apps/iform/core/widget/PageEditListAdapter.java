/*
 * Adapts a PageEditController to a ListView. Counts, items, ids, view types and enabled state all
 * come from the controller, which also builds and refreshes row views. The adapter registers
 * itself as the controller's change listener and then has it load the page. Whole-list changes go
 * through notifyDataSetChanged, while single-row, probe and timer updates rebind or edit only the
 * matching visible child.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.Locale;

import uk.co.galnorio.thermalib.Device;

public class PageEditListAdapter extends BaseAdapter implements PageEditController.DataChangedListener {
	private final PageEditController mController;
	private LayoutInflater mInflater;
	private final ListView mListView;
	
	
	public PageEditListAdapter(Context context, PageEditController controller, ListView listView) {
		mController = controller;
		mController.setOnDataChangedListener(this);
		mInflater = LayoutInflater.from(context);
		// mListView is assigned after loading, so a single-row callback that arrives during
		// loadPageData finds it null and returns.
		mController.loadPageData();
		mListView = listView;
	}
	
	public int getCount() {
		return mController.getCount();
	}

	public Object getItem(int position) {
		return mController.getItem(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		return mController.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return mController.getViewTypeCount();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	public long getItemId(int position) {
		return mController.getItemId(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// New views come from the controller, and audio rows are disabled at creation when the
		// controller asks for it. A recycled view is rebound only if it is a ZCListViewItem; any
		// other recycled view is returned as it is.
		if (convertView == null) {
			convertView = mController.createView(position, mInflater, parent);
			if (convertView instanceof AudioListViewItem && mController.shouldDisableAllAudioElements()) {
				final AudioListViewItem listItem = (AudioListViewItem)convertView;
				listItem.disable();
			}
		}
		else if (convertView instanceof ZCListViewItem) {
			mController.updateView(position, convertView, parent);
		}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return mController.isEnabled(position);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	
	// DataChangedListener Implementation
	
	// entire list
	public void onDataChanged() {
		notifyDataSetChanged();
	}
	
	// 1 element
	public void onDataChanged(int position) {
		if (mListView == null)
			return;
		
		// Only visible rows have child views. The child index is the position minus the first
		// visible position; e.g. position 12 with row 10 at the top is child 2. getView then
		// rebinds that child in place, without a full list refresh.
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int lastVisiblePosition = mListView.getLastVisiblePosition();
		
		if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
			View view = mListView.getChildAt(position - firstVisiblePosition);
			getView(position, view, mListView);
		}
	}

	/**
	 * Returns without change when the row is off screen or is not the probe view type, so callers
	 * may report any position.
	 */
	public void updateProbeDescription(int position, Device device, Device.ConnectionState state) {
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int lastVisiblePosition = mListView.getLastVisiblePosition();
		if (position < firstVisiblePosition || position > lastVisiblePosition)
			return; 

		// view type of the Bluetooth probe element
		if (getItemViewType(position) != 41)
			return;
		
		View view = mListView.getChildAt(position - firstVisiblePosition);
		TextView tvDeviceName = (TextView) view.findViewById(R.id.tv_device_name);
		TextView tvBatteryPercent = (TextView) view.findViewById(R.id.tv_battery_percent);
		
		// When connected and sensor 0 exists, shows the device name and battery level, e.g. 85
		// becomes "85%" (Locale.US keeps the digits ASCII). Any other state replaces the name with
		// the state's toString text and leaves the battery text as it was.
		if (state == Device.ConnectionState.CONNECTED) {
			if (device.getSensor(0) != null) {
				tvDeviceName.setText(device.getDeviceName());
				tvBatteryPercent.setText(String.format(Locale.US, "%d%%", device.getBatteryLevel()));
			}
		}
		else {
			String stateStr = state.toString();
			tvDeviceName.setText(stateStr);
		}
	}

	public void updateTimerTime(int position, String timeString) {
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int lastVisiblePosition = mListView.getLastVisiblePosition();
		// Same visibility check as above; only a timer row's details text is replaced, and other
		// rows are left untouched.
		if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
			// view type of the timer element
			if (getItemViewType(position) == 47) {
				View view = mListView.getChildAt(position - firstVisiblePosition);
				TextView detailsTextView = (TextView) view.findViewById(R.id.element_details);
				detailsTextView.setText(timeString);
			}
		}
	}
}

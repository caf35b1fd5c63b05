package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.BlueThermDevicesAdapter;
import com.dalledor.apps.iform.core.util.PermissionHelper;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ScanResult;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Scans for Bluetooth LE thermometers through ThermaLib and lists them with
 * BlueThermDevicesAdapter, which connects, disconnects and sets the unit. A swipe removes a row,
 * with undo.
 */
public class BluetoothDevicesActivity extends IdleTimeoutActivity {

	private static final int TRANSPORT_BLE = 1;
	private static final int SCAN_SECONDS = 10;

	private ThermaLib mThermaLib;
	private Object mCallbacksHandle;
	private BlueThermDevicesAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private final List<Device> mDevices = new ArrayList<>();

	private final ThermaLib.ClientCallbacks mCallbacks = new ThermaLib.ClientCallbacks() {
		@Override
		public void onScanComplete(int transportType, ScanResult result, int newDeviceCount, String errorMessage) {
			if (result != ScanResult.SUCCESS) {
				Toast.makeText(BluetoothDevicesActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onNewDevice(Device device, long timestamp) {
			if (!mDevices.contains(device)) {
				mDevices.add(device);
				mAdapter.setDeviceList(mDevices);
			}
		}

		@Override
		public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) {
			mAdapter.updateDevice(device);
		}

		@Override
		public void onDeviceReady(Device device, long timestamp) {
			mAdapter.updateDevice(device);
		}

		@Override
		public void onDeviceUpdated(Device device, long timestamp) {
			mAdapter.updateDevice(device);
		}

		@Override
		public void onBatteryLevelReceived(Device device, int level, long timestamp) {
			mAdapter.updateDevice(device);
		}

		@Override
		public void onUnexpectedDeviceDisconnection(Device device, String message, DeviceDisconnectionReason reason, long timestamp) {
			mAdapter.updateDevice(device);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_devices);
		Toolbar toolbar = findViewById(R.id.toolbar);
		Util.setToolBar(this, toolbar);
		Util.prepareSupportActionBar(this, getString(R.string.bt_devices_title), true);

		mAdapter = new BlueThermDevicesAdapter(this);
		mRecyclerView = findViewById(R.id.bt_devices_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(mAdapter);
		new ItemTouchHelper(new SwipeToRemoveCallback()).attachToRecyclerView(mRecyclerView);

		// The list is the activity's own, so a removed row stays out of the library's device list.
		mThermaLib = ThermaLib.instance(this);
		mDevices.addAll(mThermaLib.getDeviceList());
		mAdapter.setDeviceList(mDevices);
		mCallbacksHandle = mThermaLib.registerCallbacks(mCallbacks, null);

		PermissionHelper permissionHelper = new PermissionHelper();
		permissionHelper.setActivity(this);
		permissionHelper.setPermissions(getScanPermissions()).setCallback(new PermissionHelper.PermissionCheckCallback() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onGranted() {
				startScan();
			}
		}).checkPermission();
	}

	private String[] getScanPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		}
		return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		if (grantResults.length > 0) {
			startScan();
		}
	}

	private void startScan() {
		if (!mThermaLib.startScanForDevices(TRANSPORT_BLE, SCAN_SECONDS)) {
			Toast.makeText(this, R.string.bt_devices_scan_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mThermaLib.deregisterCallbacks(mCallbacksHandle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Slides the row's foreground over its background; a completed swipe removes the device from
	 * the list and offers undo.
	 */
	private class SwipeToRemoveCallback extends ItemTouchHelper.SimpleCallback {

		SwipeToRemoveCallback() {
			super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			final int position = viewHolder.getAdapterPosition();
			final Device device = mAdapter.getDevice(position);
			mAdapter.removeDevice(position);
			Snackbar.make(mRecyclerView, R.string.bt_devices_removed, Snackbar.LENGTH_LONG).setAction(R.string.bt_devices_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAdapter.restoreDevice(position, device);
				}
			}).show();
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			if (viewHolder != null) {
				getDefaultUIUtil().onSelected(((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground);
			}
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			getDefaultUIUtil().onDraw(c, recyclerView, ((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground, dX, dY, actionState, isCurrentlyActive);
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			getDefaultUIUtil().clearView(((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground);
		}
	}
}

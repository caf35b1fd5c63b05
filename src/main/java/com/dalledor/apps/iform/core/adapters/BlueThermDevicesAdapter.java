/*
 * Shows thermometer devices from ThermaLib in a RecyclerView. Each row shows the connection state,
 * the battery level, and the reading of sensor 0 in its display unit. The adapter remembers one
 * list position as the connected device, and removeDevice and restoreDevice shift that index so it
 * stays on the same device when rows move. Tapping a row's button first asks any other tracked
 * device to disconnect, then toggles this device's connection. Choosing Celsius or Fahrenheit sets
 * the device's temperature display unit.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.List;
import java.util.Locale;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLibException;

/**
 * Lists thermometer devices and tracks at most one connected device by its list position.
 * mConnectedDevicePosition is -1 when none is tracked.
 */
public class BlueThermDevicesAdapter extends RecyclerView.Adapter<BlueThermDevicesAdapter.BlueThermDevicesViewHolder>{

	private Context mContext;
	private List<Device> mDeviceList;
	private int mConnectedDevicePosition =-1;

	public BlueThermDevicesAdapter(Context context){
		mContext =context;
	}

	/**
	 * The list is kept by reference. If several devices are connected, the last one in list order
	 * is tracked. If none is connected, the previous tracked position is left as it was.
	 */
	public void setDeviceList(List<Device> deviceList) {
		mDeviceList = deviceList;
		for (Device device : mDeviceList) {
			if(device.isConnected()) {
				mConnectedDevicePosition = mDeviceList.indexOf(device);
			}
		}
		notifyDataSetChanged();
	}


	@Override
	public BlueThermDevicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.list_item_bluetherm_device, parent, false);

		return new BlueThermDevicesViewHolder(view);
	}

	@Override
	public void onBindViewHolder(BlueThermDevicesViewHolder holder, int position) {
		Device device = mDeviceList.get(position);
		setViewHolderValues(device, holder);

		Device.ConnectionState connectionState =  device.getConnectionState();
		// The state line is the device_state string, a space, and the enum name of the connection
		// state.
		String conState = mContext.getString(R.string.device_state) + " "+connectionState.toString();
		holder.connectionState.setText(conState);
		holder.deviceName.setText(device.getDeviceName());
	}


	public void setViewHolderValues(Device device, BlueThermDevicesViewHolder viewHolder) {
		// With no sensor 0, the unit stays UNKNOWN and the reading stays 0. In the ready CONNECTED
		// case, UNKNOWN then checks the Fahrenheit button.
		float currentTemperature = 0.0f;
		Device.Unit unit = Device.Unit.UNKNOWN;
		Sensor sensor = null;

		sensor=device.getSensor(0);

		if (sensor != null) {
			unit= sensor.getDisplayUnit();
			currentTemperature = sensor.inCurrentUnits(sensor.getReading());

		}
		// CONNECTING and DISCONNECTING show the wait text, clear battery and reading, and disable
		// the unit buttons.
		switch (device.getConnectionState()) {
			case CONNECTED:
				if(device.isReady()) {
					viewHolder.connect.setText(mContext.getString(R.string.disconnect));
					viewHolder.celsius.setEnabled(true);
					viewHolder.fahrenheit.setEnabled(true);

					// Every unit other than CELSIUS checks Fahrenheit.
					if(unit.equals(Device.Unit.CELSIUS)){
						viewHolder.unit.check(viewHolder.celsius.getId());
					}else {
						viewHolder.unit.check(viewHolder.fahrenheit.getId());
					}
					viewHolder.tempReading.setText(Util.formatTempReading(mContext,currentTemperature));
					// For example, a battery level of 85 shows as "85%". Locale.US keeps the
					// digits Western.
					viewHolder.batteryLevel.setText(String.format(Locale.US, "%d%%", device.getBatteryLevel()));
					viewHolder.connect.setEnabled(true);
				} else {
					// When connected but not ready, the battery text, the reading, and the
					// button's enabled state keep whatever the recycled holder last showed.
					viewHolder.connect.setText(mContext.getString(R.string.wait));
					viewHolder.celsius.setEnabled(false);
					viewHolder.fahrenheit.setEnabled(false);
				}

				break;
			case CONNECTING:
			case DISCONNECTING:
				viewHolder.connect.setText(mContext.getString(R.string.wait));
				viewHolder.celsius.setEnabled(false);
				viewHolder.fahrenheit.setEnabled(false);
				viewHolder.batteryLevel.setText(mContext.getString(R.string.hyphen));
				viewHolder.tempReading.setText(mContext.getString(R.string.hyphen));
				break;
			// This covers every state other than CONNECTED, CONNECTING and DISCONNECTING.
			default:
				viewHolder.connect.setText(mContext.getString(R.string.connect));
				viewHolder.connect.setEnabled(true);
				viewHolder.celsius.setEnabled(false);
				viewHolder.fahrenheit.setEnabled(false);
				viewHolder.batteryLevel.setText(mContext.getString(R.string.hyphen));
				viewHolder.tempReading.setText(mContext.getString(R.string.hyphen));
				break;
		}
	}

	/**
	 * Relies on Device equality for contains and indexOf and redraws only that row. Calls made
	 * before a list is set, or for an absent device, are ignored.
	 */
	public void updateDevice(Device device) {
		if(mDeviceList!=null) {
			if (mDeviceList.contains(device)) {
				notifyItemChanged(mDeviceList.indexOf(device));
			}
		}
	}


	public Device getDevice(int position) {
		return mDeviceList.get(position);
	}

	/**
	 * If the tracked device was at 3 and a device is restored at 2, tracking moves to 4. If
	 * tracking was at 1, it stays at 1. With nothing tracked, a connected restored device becomes
	 * the tracked one.
	 */
	public void restoreDevice(int position, Device deviceToBeRestored) {
		mDeviceList.add(position,deviceToBeRestored);
		if (mConnectedDevicePosition >= position) {
			mConnectedDevicePosition++;
		} else if (mConnectedDevicePosition == -1 && deviceToBeRestored.isConnected()) {
			mConnectedDevicePosition = position;
		}
		notifyItemInserted(position);
	}

	/**
	 * Removing the tracked row clears tracking. If the tracked row was at 4 and row 2 is removed,
	 * tracking moves to 3.
	 */
	public void removeDevice(int position) {
		mDeviceList.remove(position);
		if (position == mConnectedDevicePosition) {
			mConnectedDevicePosition = -1;
		} else if (position < mConnectedDevicePosition) {
			mConnectedDevicePosition--;
		}
		notifyItemRemoved(position);
	}

	@Override
	public int getItemCount() {
		if (mDeviceList == null) {
			return 0;
		}
		return mDeviceList.size();
	}

	public class BlueThermDevicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
		public LinearLayout foreground;
		public RelativeLayout background;
		TextView deviceName;
		TextView tempReading;
		TextView connectionState;
		TextView batteryLevel;
		Button connect;
		RadioButton celsius;
		RadioButton fahrenheit;
		RadioGroup unit;

		public BlueThermDevicesViewHolder(View itemView) {
			super(itemView);

			background = itemView.findViewById(R.id.bluetherm_background);
			foreground = itemView.findViewById(R.id.bluetherm_foreground);
			deviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
			tempReading = (TextView) itemView.findViewById(R.id.tv_reading);
			connectionState = (TextView) itemView.findViewById(R.id.tv_connection_state);
			batteryLevel = (TextView) itemView.findViewById(R.id.tv_batter_level);
			celsius=(RadioButton)itemView.findViewById(R.id.rb_celsius);
			// The unit buttons start disabled and are enabled only when a ready, connected device
			// is bound.
			celsius.setEnabled(false);
			fahrenheit=(RadioButton)itemView.findViewById(R.id.rb_fahrenheit);
			fahrenheit.setEnabled(false);
			unit=(RadioGroup)itemView.findViewById(R.id.rg_unit);
			// The listener is set before any binding, so unit.check in setViewHolderValues also
			// reaches onCheckedChanged and writes the unit back to the device.
			unit.setOnCheckedChangeListener(this);
			connect=(Button)itemView.findViewById(R.id.btn_connect);
			connect.setOnClickListener(this);




		}

		@Override
		public void onClick(View v) {
			// A different tracked row is asked to disconnect and redrawn before this row is
			// handled. This keeps the adapter's single tracked position meaningful.
			if (mConnectedDevicePosition != -1 && mConnectedDevicePosition != getAdapterPosition()) {
				mDeviceList.get(mConnectedDevicePosition).requestDisconnection();
				notifyItemChanged(mConnectedDevicePosition);
			}
			Device device = mDeviceList.get(getAdapterPosition());
			// The button stays disabled until a rebind, which re-enables it for the ready
			// CONNECTED state and the default states.
			connect.setEnabled(false);
			try {
				if (!device.isConnected()) {
					device.requestConnection();
					notifyItemChanged(getAdapterPosition());
				} else {
					device.requestDisconnection();
					notifyItemChanged(getAdapterPosition());
				}
			} catch (ThermaLibException e) {
				Log.e("BlueThermDevicesAdapter", e.getMessage(), e);
			}
			// The position is recorded whether a connection or a disconnection was requested.
			mConnectedDevicePosition = getAdapterPosition();
		}


		@Override
		public void onCheckedChanged(RadioGroup group, int buttonId) {
			Device device = mDeviceList.get(getAdapterPosition());
			// Checked ids other than the two unit buttons leave the device unchanged.
			if(buttonId==R.id.rb_celsius)
			{
				device.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.CELSIUS);
			}else if(buttonId==R.id.rb_fahrenheit){
				device.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.FAHRENHEIT);
			}
		}
	}
}

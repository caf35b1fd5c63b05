/*
 * Activity that lets the user pick a Bluetooth device and prints a record on it. onCreate reads
 * the record id from the intent, sets up the device list and the broadcast receiver, then checks
 * the Bluetooth permissions. Once they are granted and the adapter is on, discover lists bonded
 * devices and starts a scan, and the receiver adds each device the scan finds. Tapping a row stops
 * the scan and builds the record text on the UI thread. The text is then sent over an RFCOMM
 * socket on a worker thread, and the outcome is reported back on the UI thread.
 */
package com.dalledor.apps.iform.core.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Lists bonded and discovered Bluetooth devices and prints the record given as "printRecordId"
 * as plain text on the chosen one over a serial (SPP) RFCOMM socket.
 */
public class BluetoothDiscovery extends IdleTimeoutActivity implements PermissionHelper.PermissionCheckCallback {

    /**
     * Serial Port Profile UUID, so the socket connects to the printer's serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter mAdapter;
    /**
     * Kept index-aligned with mListAdapter: addDevice appends to both, so a clicked row position
     * maps straight back to its device.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mListAdapter;
    private TextView mStatus;
    /**
     * Record to print; -1 when the intent carries no printRecordId.
     */
    private long mRecordId;
    /**
     * True while a scan started here is running, so print and onDestroy know to cancel it.
     */
    private boolean mDiscovering = false;

    /**
     * Registered in onCreate only after the adapter check passes. It adds found devices and
     * updates the status when the scan ends.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                mDiscovering = false;
                // After the scan ends, the status says whether any device, bonded or found, can be
                // picked.
                mStatus.setText(mDevices.isEmpty() ? R.string.bt_print_none_found : R.string.bt_print_pick);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_discovery);
        Util.setToolBar(this, (Toolbar) findViewById(R.id.toolbar));
        Util.prepareSupportActionBar(this, getString(R.string.bt_print_title), false);

        mRecordId = getIntent().getLongExtra("printRecordId", -1);
        mStatus = (TextView) findViewById(R.id.bt_print_status);
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.bt_print_devices);
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                print(mDevices.get(position));
            }
        });

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware the activity finishes before the receiver is registered,
        // which is why onDestroy unregisters only when mAdapter is set.
        if (mAdapter == null) {
            Util.displayToast(this, getString(R.string.bt_print_unavailable));
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // From API 31, Bluetooth scan and connect are runtime permissions of their own; earlier
        // versions need fine location for discovery.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.setActivity(this);
        // If every permission is already granted, onGranted runs at once; otherwise the answer
        // arrives in onRequestPermissionsResult.
        permissionHelper.setPermissions(permissions).setCallback(this).checkPermission();
    }

    @Override
    public void onRequest() {
    }

    @Override
    public void onGranted() {
        // Discovery needs the adapter switched on; otherwise the user is asked, and the flow
        // continues in onActivityResult.
        if (mAdapter.isEnabled()) {
            discover();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission ends the activity; an empty grantResults array falls through
        // to onGranted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Util.displayToast(this, getString(R.string.permissions_denied));
                finish();
                return;
            }
        }
        onGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user declines the enable prompt, the adapter stays off and the activity closes.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (mAdapter.isEnabled()) {
                discover();
            } else {
                finish();
            }
        }
    }

    private void discover() {
        // Bonded devices go in first, so they are listed even when the scan finds nothing or fails
        // to start.
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mStatus.setText(R.string.bt_print_searching);
        // startDiscovery returns false when the scan cannot start; no finish broadcast will
        // follow, so the status is set here instead.
        mDiscovering = mAdapter.startDiscovery();
        if (!mDiscovering) {
            mStatus.setText(mDevices.isEmpty() ? R.string.bt_print_none_found : R.string.bt_print_pick);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Skips null extras and devices already listed, since a bonded device can also be reported
        // by the scan; contains compares devices by address.
        if (device != null && !mDevices.contains(device)) {
            mDevices.add(device);
            String name = device.getName();
            // Each row shows the name, or the address when the name is null, on one line and the
            // address on the next.
            mListAdapter.add((name != null ? name : device.getAddress()) + "\n" + device.getAddress());
        }
    }

    private void print(final BluetoothDevice device) {
        // An active scan slows down RFCOMM connections, so it is cancelled before connecting.
        if (mDiscovering) {
            mAdapter.cancelDiscovery();
            mDiscovering = false;
        }
        // The record text is read from the database here, on the UI thread, before the worker
        // starts.
        final String text = buildRecordText(mRecordId);
        mStatus.setText(R.string.bt_print_sending);

        // Connecting and writing block, so they run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean printed = false;
                // Any exception, from creating the socket to flushing, is logged and leaves
                // printed false.
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    try {
                        socket.connect();
                        OutputStream out = socket.getOutputStream();
                        out.write(text.getBytes("UTF-8"));
                        out.flush();
                        printed = true;
                    } finally {
                        // The socket is closed whether or not the write succeeded.
                        socket.close();
                    }
                } catch (Exception e) {
                    ZLog.e("BluetoothDiscovery", "Print failed: " + e);
                }

                final boolean success = printed;
                // The status is updated on the UI thread. On failure the activity stays open so
                // another device can be tried.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatus.setText(success ? R.string.bt_print_done : R.string.bt_print_failed);
                        if (success) {
                            Util.displayToast(BluetoothDiscovery.this, getString(R.string.bt_print_done));
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The page label, then one "label: value" line for every element of the record that has a
     * value, in the page's sort order, formatted as the record list shows values.
     */
    static String buildRecordText(long recordId) {
        ZCDataRecord record = new ZCDataRecord(recordId);
        record.load();

        StringBuilder text = new StringBuilder(record.getPage().getLabel()).append('\n');
        // Elements are taken in page sort order; any element with no stored field for this record
        // is skipped.
        for (ZCElement element : ZCElement.getElementForPageBySortOrder(record.getPageId())) {
            ZCDataField field = ZCDataField.getDataFieldForRecord(recordId, element.getPrimaryKey());
            if (field == null) {
                continue;
            }
            element.load();
            field.load();
            String data = element.getDisplayData(field.getValue(), element.shouldHideTyping(), element.getDynamicAttributesMap());
            // Null or empty display text drops the whole line, so elements without a value do not
            // print.
            if (data != null && data.length() > 0) {
                text.append(element.getLabel()).append(": ").append(data).append('\n');
            }
        }
        return text.append("\n\n").toString();
    }

    @Override
    protected void onDestroy() {
        // A running scan is cancelled because discovery is an adapter-wide operation and would
        // outlive the activity.
        super.onDestroy();
        if (mAdapter != null) {
            if (mDiscovering) {
                mAdapter.cancelDiscovery();
            }
            unregisterReceiver(mReceiver);
        }
    }
}

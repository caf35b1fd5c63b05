/*
 * Walks one thermometer from a BLE scan through the settings' Bluetooth devices list to a
 * connected reading, a unit switch and a probe row in a record. The test seeds the shadow
 * adapter's scanner with a result whose advertisement is built by hand. A GATT connection
 * interceptor, playThermometer, fills the connection with discoverable services once the app
 * connects. service and characteristic build that GATT tree, and characteristic allows
 * notifications on every characteristic it makes. mReading keeps the temperature characteristic,
 * so the test can set a value, push it through the GATT callback's onCharacteristicChanged, idle
 * the main looper and lay the list out again before reading the views.
 */
package com.dalledor.apps.iform.core.thermo;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.BluetoothDevicesActivity;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The thermometer list from the settings: scan, list, connect, °C/°F. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesTest {
    /**
     * Suffix of the standard Bluetooth base UUID; a 16-bit id such as 180f becomes 0000180f
     * followed by this.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    /**
     * Shared prefix of the thermometer's own UUIDs; two more hex digits complete each one, 00 for
     * the service.
     */
    private static final String THERMO = "45544942-4c55-4554-4845-524db87ad7";
    /**
     * Assigned in playThermometer when the app connects, so it is null until then.
     */
    private BluetoothGattCharacteristic mReading;

    @Test
    public void scanConnectReadAndSwitchUnit() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted up front so scanning and connecting are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice probe = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The interceptor runs when the app connects to this device and supplies its services
        // then.
        shadowOf(probe).setGattConnectionInterceptor(this::playThermometer);

        // A 31-byte advertisement, the legacy maximum, read back through ScanRecord.parseFromBytes
        // by reflection. The two longs, little-endian with the low half first, lay out the THERMO
        // UUID ending in 00 in reverse byte order. The trailing characters are the name the list
        // shows, and the unused bytes stay zero.
        byte[] advert = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {17, 7})
                .putLong(0x4845524db87ad700L).putLong(0x45544942_4c554554L).put(new byte[] {7, 9, 'E', 'T', 'I', ' ', 'B', 'T'}).array();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        // RSSI -50 and timestamp 0; the scanner returns this result to the app's scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(probe, record, -50, 0));

        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_settings);
        SettingsActivity settings = (SettingsActivity) StandIns.nextActivity();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("preference");
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        // Finds the preference titled bt_devices_title and clicks its row, passing a null view and
        // the position as the id.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && settings.getString(R.string.bt_devices_title).equals(((Preference) row).getTitle())) {
                rows.performItemClick(null, i, i);
            }
        }
        BluetoothDevicesActivity devices = (BluetoothDevicesActivity) StandIns.nextActivity();

        // Idling lets the scan result reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = devices.findViewById(R.id.bt_devices_list);
        // RecyclerView creates children only after measure and layout, so getChildAt(0) would be
        // null without them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.getChildAt(0).findViewById(R.id.tv_device_name);
        assertEquals("ETI BT", name.getText().toString());

        list.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        // The connect click opens a GATT client, and the first one is the app's.
        BluetoothGatt gatt = shadowOf(probe).getBluetoothGatts().get(0);
        // Reports the link as up so the app goes on with the connection.
        shadowOf(gatt).notifyConnection(probe.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        // Worked example: 21.5 as a 4-byte little-endian float is what the row later shows as
        // 21.50.
        mReading.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(21.5f).array());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mReading);
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again so the row shows the new state, battery and reading.
        list.layout(0, 0, 1000, 2000);
        assertEquals(settings.getString(R.string.device_state) + " CONNECTED",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_connection_state)).getText().toString());
        // 85% comes from the single byte 85 in the battery characteristic.
        assertEquals("85%", ((TextView) list.getChildAt(0).findViewById(R.id.tv_batter_level)).getText().toString());
        assertEquals("21.50", ((TextView) list.getChildAt(0).findViewById(R.id.tv_reading)).getText().toString());

        ((RadioButton) list.getChildAt(0).findViewById(R.id.rb_fahrenheit)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1000, 2000);
        // Worked example: 21.5 °C × 9/5 + 32 = 70.7, shown as 70.70.
        assertEquals("70.70", ((TextView) list.getChildAt(0).findViewById(R.id.tv_reading)).getText().toString());

        // A record with a probe element shows the connected thermometer's name and battery with its next reading.
        StandIns.openForm(forms, 104);
        shadowOf(Looper.getMainLooper()).idle();
        ListView fields = StandIns.nextActivity().findViewById(R.id.page_edit_list);
        fields.measure(0, 0);
        fields.layout(0, 0, 1000, 3000);
        // The reading is pushed again once the editor's rows exist, so the probe row fills in the
        // device's name and battery.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mReading);
        shadowOf(Looper.getMainLooper()).idle();
        View probeRow = fields.findViewWithTag("Probe temperature");
        assertEquals("ETI BT", ((TextView) probeRow.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("85%", ((TextView) probeRow.findViewById(R.id.tv_battery_percent)).getText().toString());
    }

    /** The thermometer as its GATT server shows itself: device information, battery, the thermometer service. */
    private void playThermometer(BluetoothGatt gatt) {
        // Device Information with its Model Number String characteristic (2a24) holding ETI-1.
        BluetoothGattService info = service("0000180a" + BASE, gatt, "00002a24" + BASE, "ETI-1".getBytes());
        // Battery Level (2a19) holds the byte 85, read back as 85%.
        BluetoothGattService battery = service("0000180f" + BASE, gatt, "00002a19" + BASE, new byte[] {85});
        // The thermometer service, which also gets characteristics 09, 0a and 01 below; 01 is the
        // reading.
        BluetoothGattService thermo = service(THERMO + "00", gatt, THERMO + "07", new byte[] {0});
        thermo.addCharacteristic(characteristic(gatt, THERMO + "09", new byte[] {0, 0, 0, 0, 0, 0, 1}));
        thermo.addCharacteristic(characteristic(gatt, THERMO + "0a", new byte[] {0}));
        // Starts as four 0xFF bytes until the test writes a float into it.
        mReading = characteristic(gatt, THERMO + "01", new byte[] {-1, -1, -1, -1});
        thermo.addCharacteristic(mReading);
        // Generic Access and Generic Attribute are added with no characteristic, and all five
        // services are offered for discovery.
        for (BluetoothGattService s : new BluetoothGattService[] {service("00001800" + BASE, gatt, null, null),
                service("00001801" + BASE, gatt, null, null), info, battery, thermo}) {
            shadowOf(gatt).addDiscoverableService(s);
        }
    }

    private static BluetoothGattService service(String uuid, BluetoothGatt gatt, String charUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A null charUuid leaves the service empty, and value is then not used.
        if (charUuid != null) {
            service.addCharacteristic(characteristic(gatt, charUuid, value));
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid, byte[] value) {
        // Every characteristic is readable, writable and notifying.
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        // Created with permissions 0.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
        c.setValue(value);
        // Notifications are allowed on each characteristic in the shadow gatt.
        shadowOf(gatt).allowCharacteristicNotification(c);
        return c;
    }
}

/*
 * Exercises the long-press menu of a record row on the inspection form's records screen. Each test
 * seeds records through openWith. It then long-presses a row by its position, where row 0 is the
 * header and 1 is the first record, and picks a menu item by its title. The assertions read back
 * the listed site names, the records stored for the page, the draft flag and fields of a copy,
 * and, for printing, the bytes written to a bonded Bluetooth device's socket.
 */
package com.dalledor.apps.iform.core.records;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;

import static com.dalledor.apps.iform.core.records.RecordsScreen.INSPECTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The long-press menu of a record row: delete, duplicate, print. */
@RunWith(RobolectricTestRunner.class)
public class RecordMenuTest {

    @Test
    public void deleteRemovesTheRecord() throws Exception {
        PagesActivity pages = openWith("Pier 1", "Pier 2", "Pier 3");
        // Position 2 is the second record, Pier 2, because row 0 is the header. Deleting it must
        // drop it from the shown list and from the stored records of the page.
        RecordsScreen.longPress(pages, 2, "Delete");

        assertArrayEquals(new String[]{"Pier 1", "Pier 3"}, RecordsScreen.sites(pages));
        assertEquals(2, ZCDataRecord.getDataRecordsForPage(INSPECTION).length);
    }

    @Test
    public void duplicateMakesADraftWithTheSameValues() throws Exception {
        PagesActivity pages = openWith("Quay 7");
        RecordsScreen.longPress(pages, 1, "Duplicate");

        assertArrayEquals(new String[]{"Quay 7", "Quay 7"}, RecordsScreen.sites(pages));
        // The test takes the page's second stored record as the copy and loads it before reading
        // its draft flag and fields.
        ZCDataRecord copy = ZCDataRecord.getDataRecordsForPage(INSPECTION)[1];
        copy.load();
        assertTrue(copy.isDraft());
        for (ZCDataField field : ZCDataField.getDataFieldsForRecord(copy.getPrimaryKey())) {
            field.load();
            assertEquals(INSPECTION, field.getPageId());
        }
        // The formula engine must see the saved status value in lower case, while the list rows
        // show it as OK.
        assertEquals("ok", ZCFormula.getInstance().eval("inspection.ZCDisplayKey_status"));
    }

    @Test
    public void printSendsTheRecordToTheChosenPrinter() throws Exception {
        PagesActivity pages = openWith("Berth 4");
        // Connect and scan permissions are granted and the adapter is enabled so the print screen
        // can list bonded devices; the printer is the only one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Label printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // paper is the sink of this device's socket output, so whatever printing writes to it can
        // be read back here afterwards.
        PipedInputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

        RecordsScreen.longPress(pages, 1, "Print");
        Activity print = StandIns.nextActivity();
        ListView printers = print.findViewById(R.id.bt_print_devices);
        // Each device entry shows the device name, a newline, then its address.
        assertEquals("Label printer\n00:11:22:33:44:55", printers.getAdapter().getItem(0));
        printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
        // The test waits until the print screen is finishing before it reads what was written.
        StandIns.idleUntil(print::isFinishing);

        // available() sizes the buffer to the bytes written so far, so one read takes the whole
        // printout: the title, each field as label and value, then blank lines.
        byte[] text = new byte[paper.available()];
        paper.read(text);
        assertEquals("Site inspection\nSite name: Berth 4\nStatus: OK\n\n\n", new String(text, "UTF-8"));
    }

    /**
     * Signs in with auto sync off, saves one draft record per site in the given order, then opens
     * the inspection form's records screen. With no sites, the screen shows only its header.
     */
    private static PagesActivity openWith(String... sites) throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        for (String site : sites) {
            RecordsScreen.record(true, 0, site);
        }
        return RecordsScreen.open(forms, INSPECTION);
    }
}

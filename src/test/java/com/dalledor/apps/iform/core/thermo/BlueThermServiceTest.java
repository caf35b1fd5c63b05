/*
 * Plays an external BlueTherm app's Messenger service to check how the forms screen and the record
 * editor use it. reopenWithBlueThermApp signs alice in, makes the service's component bindable,
 * answers bindService with a Messenger over the inner BlueThermService handler, bonds one probe
 * and reopens the app through LoginActivity. The handler stores the client Messenger it is given
 * and writes the device it is asked to connect into the test's mConnected, so tests can assert on
 * it and push codes back through send. setUp resets BlueThermHelper's static _instance before each
 * test.
 */
package com.dalledor.apps.iform.core.thermo;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.widget.PageEditController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import uk.co.galnorio.bluetooth.service.bluethermReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BlueTherm service path: the forms screen binds the external app's service and connects the bonded probe;
 * a reading the service sends is saved into the probe element of an open record.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueThermServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BluetoothDevice mProbe;
    /**
     * Written by the handler on message 1; null until the app asks for a connection.
     */
    private BluetoothDevice mConnected;
    /**
     * Kept so tests can send messages to the client after setup.
     */
    private BlueThermService mService;

    @Before
    public void setUp() {
        // A new process: no helper left from an earlier test.
        ReflectionHelpers.setStaticField(BlueThermHelper.class, "_instance", null);
    }

    @Test
    public void formsScreenConnectsTheBondedProbe() throws Exception {
        reopenWithBlueThermApp();
        // The bonded probe is the exact device passed in the connect message.
        assertEquals(mProbe, mConnected);
        assertTrue(BlueThermHelper.getInstance().isConnected());
    }

    @Test
    public void probeReadingIsSavedIntoTheRecord() throws Exception {
        FormsActivity forms = reopenWithBlueThermApp();
        GridView grid = forms.findViewById(R.id.form_grid);
        // Checks every tile and clicks the one named Daily log; each tile is built fresh with a
        // null convertView.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if ("Daily log".contentEquals(((TextView) tile.findViewById(R.id.form_name)).getText())) {
                grid.performItemClick(tile, i, grid.getAdapter().getItemId(i));
            }
        }
        // The screen the tile opens is taken off the queue; idling the main looper lets it go on
        // to start the editor.
        StandIns.nextActivity();
        shadowOf(Looper.getMainLooper()).idle();
        // The form has no records yet, so its list opens a new one.
        PageEditActivity editor = (PageEditActivity) StandIns.nextActivity();
        ListView rows = editor.findViewById(R.id.page_edit_list);
        // A ListView creates rows only after measure and layout.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000); // builds the probe row
        bluethermReport report = new bluethermReport();
        // Worked example: reading 20.0 plus trim 0.5 gives the 20.50 asserted below, with two
        // decimals.
        report.Input1Reading = 20.0;
        report.Input1Trim = 0.5;
        // 51 goes first with no payload, then 53 carries the report; the client handles both on
        // the main looper, hence the idle after.
        mService.send(51, null);
        mService.send(53, report);
        shadowOf(Looper.getMainLooper()).idle();
        PageEditController controller = ReflectionHelpers.getField(editor, "mController");
        // The value saved for element 1303 and the probe row's text must both read 20.50.
        assertEquals("20.50", controller.getDataValue(1303));
        assertEquals("20.50", ((TextView) rows.findViewWithTag("Probe temperature").findViewById(R.id.element_details)).getText().toString());
    }

    /**
     * Alice signed in; then the BlueTherm app is installed (its service answers as BlueThermHelper expects), a
     * probe bonded, and the app opened again.
     */
    private FormsActivity reopenWithBlueThermApp() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        ComponentName component = new ComponentName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");
        // Taking the component out of the shadow instrumentation's unbindable list lets binds to
        // it succeed.
        List<?> unbindable = ReflectionHelpers.callInstanceMethod(
                shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "getUnbindableComponents");
        unbindable.remove(component);
        mService = new BlueThermService();
        // A bind intent naming this component gets the Messenger's binder, so the client talks
        // straight to the handler.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
                new Messenger(mService).getBinder());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice needs a well-formed MAC address; the name set on the shadow is what the
        // app reads.
        mProbe = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(mProbe).setName("BlueTherm One");
        // The probe is the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(mProbe));
        Robolectric.buildActivity(LoginActivity.class).setup();
        FormsActivity forms = (FormsActivity) StandIns.nextActivity();
        // Returns only after the sync clears mSyncHandler.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
        return forms;
    }

    /** The external app's service: 2 registers the client, 1 connects a device (50 back); 51 and 53 are sent. */
    class BlueThermService extends Handler {
        /**
         * Set by message 2; send needs it, so the client must have registered before any send.
         */
        Messenger mClient;

        BlueThermService() {
            // Bound to the main looper, so messages are handled when the test idles that looper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 2 and 1 are ignored.
            if (msg.what == 2) {
                mClient = (Messenger) msg.obj;
            } else if (msg.what == 1) {
                mConnected = (BluetoothDevice) msg.obj;
                // Answers the connect request at once with 50.
                send(50, null);
            }
        }

        /** Sends a code to the client; a reading travels as a bluethermReport under a null key. */
        void send(int what, bluethermReport report) {
            // Without a report, the message carries only its what code.
            Message msg = Message.obtain(null, what);
            if (report != null) {
                Bundle data = new Bundle();
                // The report sits under a null key, so the client must read it under a null key
                // too.
                data.putParcelable(null, report);
                msg.setData(data);
            }
            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                // A RemoteException fails the test as an AssertionError rather than being
                // swallowed.
                throw new AssertionError(e);
            }
        }
    }
}

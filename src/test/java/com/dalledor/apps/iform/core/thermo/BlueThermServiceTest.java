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

import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.util.BlueThermHelper;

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

/** J27: the forms screen binds the external BlueTherm app's service and connects the bonded probe. */
@RunWith(RobolectricTestRunner.class)
public class BlueThermServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BluetoothDevice mProbe;
    private BluetoothDevice mConnected;

    @Before
    public void setUp() {
        // A new process: no helper left from an earlier test.
        ReflectionHelpers.setStaticField(BlueThermHelper.class, "_instance", null);
    }

    @Test
    public void formsScreenConnectsTheBondedProbe() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        BlueThermService service = installBlueThermApp();
        Robolectric.buildActivity(LoginActivity.class).setup();
        FormsActivity forms = (FormsActivity) StandIns.nextActivity();
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
        assertEquals(mProbe, mConnected);
        assertTrue(BlueThermHelper.getInstance().isConnected());
    }

    /** Installs the BlueTherm app (its service answers as BlueThermHelper expects) and bonds a probe. */
    BlueThermService installBlueThermApp() {
        ComponentName component = new ComponentName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");
        List<?> unbindable = ReflectionHelpers.callInstanceMethod(
                shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "getUnbindableComponents");
        unbindable.remove(component);
        BlueThermService service = new BlueThermService();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
                new Messenger(service).getBinder());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mProbe = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(mProbe).setName("BlueTherm One");
        shadowOf(adapter).setBondedDevices(Collections.singleton(mProbe));
        return service;
    }

    /** The external app's service: 2 registers the client, 1 connects a device (50 back). */
    class BlueThermService extends Handler {
        Messenger mClient;

        BlueThermService() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                mClient = (Messenger) msg.obj;
            } else if (msg.what == 1) {
                mConnected = (BluetoothDevice) msg.obj;
                send(50, null);
            }
        }

        /** Sends a code to the client; a reading travels as a bluethermReport under a null key. */
        void send(int what, bluethermReport report) {
            Message msg = Message.obtain(null, what);
            if (report != null) {
                Bundle data = new Bundle();
                data.putParcelable(null, report);
                msg.setData(data);
            }
            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Keeps one shared link to a Bluetooth thermometer that is run by a separate service app, using
 * Android Messenger messages. doBindService creates the incoming handler, then starts and binds
 * the service. Once the service is bound, the handler's messenger is sent to it and message 100
 * starts connecting. IncomingMessageHandler reacts to status codes from the service and to command
 * codes, updating isConnected, lastReading and temperatureData. When enabled, it also saves
 * readings through the page controller. Message 100 acts as a retry loop: while the service is
 * bound and no device is connected, it schedules connect().
 */
package com.dalledor.apps.iform.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.text.DecimalFormat;
import java.util.Set;

import uk.co.galnorio.bluetooth.service.bluethermReport;

public class BlueThermHelper {
  // for use in connecting
  private static Context context;
  /**
   * Created lazily by getInstance, which also stores the application context used for toasts and
   * service calls.
   */
  private static BlueThermHelper _instance = null;
  /**
   * Set by connect() and cleared on code 54 (disconnect) or code 52.
   */
  public BluetoothDevice currentlyConnectedDevice;

  // manages incoming messages from bluetherm service
  private IncomingMessageHandler messageHandler;

  // messaging service variables
  protected Messenger mService;
  /**
   * Changed only by the service connection callbacks and doUnbindService; message 100 does nothing
   * while this is false.
   */
  protected boolean mBound;
  protected Messenger mMessenger;
  int connectButtonDelay;

  // message handler for bluetherm service
  class IncomingMessageHandler extends Handler {

    private Handler formHandler;

    @Override
    public void handleMessage(Message msg) {

      // Codes 240 to 244 are commands that call this class's own methods; the other codes carry
      // service status or readings.
      switch (msg.what) {

        case 240:
          connect();
          break;
        case 241:
          disConnect();
          break;

        case 243:
          doBindService();
          break;
        case 244:
          doUnbindService();
          break;

        // received emissivity value
        case 64:
          Bundle data = msg.getData();
          try {
            // The Bundle needs the service library's class loader to rebuild the bluethermReport
            // parcel.
            data.setClassLoader(bluethermReport.class.getClassLoader());
            lastReading = data.getParcelable(null);
          }
          catch(Exception ex) {
            ex.printStackTrace();
          }
          if(lastReading != null) {
            ZLog.v("EmisValue",lastReading.emissivityValue);
          }
          break;

        // connection failed
        case 55:
          ShowFailedConnect();
          // Message 100 then calls connect() again if the service is still bound, so a failed
          // connection keeps retrying.
          sendEmptyMessage(100);
          break;

        // received reading
        case 53:
          // Readings that arrive while the helper is not marked connected are ignored, but message
          // 100 is still sent.
          if(isConnected) {

            errorConnecting = false;
            data = msg.getData();

            try {
              data.setClassLoader(bluethermReport.class.getClassLoader());
              lastReading = data.getParcelable(null);

              if(lastReading != null) {
                DecimalFormat df = new DecimalFormat("#.#");
                // The stored temperature is the probe reading plus its trim, e.g. a reading of
                // 20.0 with a trim of 0.5 gives 20.5.
                double temp = lastReading.Input1Reading + lastReading.Input1Trim;
                temperatureData = temp;
                // Saving needs both the toggle from code 51 and page-level mode; the value is
                // written with two decimals, so 20.5 becomes "20.50".
                if(updateTemperature && pageLevel) {
                  String tempValue = String.format("%.2f", temperatureData);
                  mController.saveTempData(tempValue);
                }
              }
            }
            catch(Exception ex) {
              ex.printStackTrace();
            }
          }
          sendEmptyMessage(100);
          break;

        // disconnected from device
        case 54:
          connectButtonDelay = 5000;
          isConnected = false;
          // mBound may still be true here, so this 100 starts a reconnect attempt right after a
          // disconnect.
          sendEmptyMessage(100);
          lastReading = bluethermReport.getEmptyReading();

          if(formHandler != null) {
            formHandler.sendEmptyMessage(61440);
          }

          if(currentlyConnectedDevice != null) {
            currentlyConnectedDevice = null;
          }
          break;

        // connected to device
        case 50:
          isConnected = true;
          sendEmptyMessage(100);
          break;

        case 52:
          currentlyConnectedDevice = null;
          sendEmptyMessage(100);
          break;

        // toggle whether readings are saved to the page
        case 51:
          if(updateTemperature) {
            updateTemperature = false;
          }
          else {
            updateTemperature = true;
          }
          break;

        case 60:
          // Routes code 60 into the connection-failure handling of code 55.
          messageHandler.sendEmptyMessage(55);
          break;

        // retry connecting while bound to the service but not connected
        case 100:
          // Ends the retry loop once the service is unbound or a device is connected.
          if(!mBound || isConnected) {
            return;
          }

          // connect() is posted to run later on this thread's looper instead of running inside
          // handleMessage.
          Handler myHandler = new Handler();
          myHandler.post(new Runnable() {
            @Override
            public void run() {
              connect();
            }
          });
          break;

        default:
          break;
      }
    }
  }
  double temperatureData;

  // Display message when connection failed
  private void ShowFailedConnect() {
    errorConnecting = true;
    Toast connectionFail = Toast.makeText(context, R.string.probe_connection_failure, Toast.LENGTH_LONG);
    connectionFail.show();
  }

  // method to create and return new/existing instance
  public static synchronized BlueThermHelper getInstance() {
    // The application context is stored, so toasts and service calls do not depend on any single
    // activity.
    if(_instance == null) {
      _instance = new BlueThermHelper();
      context = EMApplication.getInstance().getApplicationContext();
    }
    return _instance;
  }

  /**
   * Set by a failed connection and by the no-device case; cleared when a connect request is sent
   * or when a reading arrives.
   */
  boolean errorConnecting = false;
  /**
   * Toggled by code 51; it starts false, so readings are not saved until that code is received
   * once.
   */
  private boolean updateTemperature;
  public bluethermReport lastReading;

  /**
   * Check and return the availability of connection
   *
   * @return true if connection is currently active
   */
  public boolean isConnected() {
    return isConnected;
  }

  // establish whether connected or not to bluetherm
  private boolean isConnected;

  public PageEditController mController;
  /**
   * Together with updateTemperature, decides whether code 53 saves readings through mController.
   */
  private boolean pageLevel;

  public void setIsConnected(boolean isConnected) {

    this.isConnected = isConnected;
  }

  public void setPageLevel(boolean pageLevel) {
    this.pageLevel = pageLevel;
  }

  /**
   * Bind Service
   */
  public void doBindService() {
    // A new handler and messenger are made on each bind, on the calling thread's looper;
    // messageHandler is null until this runs, yet onServiceConnected and code 60 use it.
    messageHandler = new IncomingMessageHandler();
    mMessenger = new Messenger(messageHandler);
    Intent intent = new Intent();
    intent.setClassName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");
    BlueThermHelper.context.startService(intent);
    try {
      // Errors from binding are reported to the user. mBound becomes true only in onServiceConnected.
      BlueThermHelper.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    catch(Exception ex) {
      ex.printStackTrace();
      ShowFailedConnect();
    }
  }

  // Unbind service
  public void doUnbindService() {
    // The same explicit service component that doBindService starts is stopped first, and then the
    // binding is dropped.
    Intent in = new Intent();
    in.setClassName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");
    BlueThermHelper.context.stopService(in);
    mBound = false;
    mService = null;
    try {
      // unbindService throws IllegalArgumentException when the connection is not registered; that
      // exception is swallowed, so repeated calls do not throw.
      BlueThermHelper.context.unbindService(mConnection);
    }
    catch(Exception ex) {}
  }

  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      mService = new Messenger(service);
      // Code 2 hands the handler's messenger to the service as the message object.
      Message msg = Message.obtain(null, 2, mMessenger);
      try {
        mService.send(msg);
      }
      catch(RemoteException e) {}
      mBound = true;
      mConnection = this;
      ZLog.d("BlueThermHelper","on service connected");


      // Starts the connect loop now that mBound is true.
      messageHandler.sendEmptyMessage(100);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      mService = null;
      mBound = false;
      ZLog.d("BlueThermHelper","on service disconnected");

      // mBound is already false here, so the handler ignores this 100.
      messageHandler.sendEmptyMessage(100);
    }
  };

  /**
   * connect to bluetherm device
   */
  public void connect() {
    Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

    for (BluetoothDevice bluetoothDevice : devices) {
      if(bluetoothDevice.getName() == null) {
        continue;
      }
      // In effect, a match is any name that starts with "ETI" or contains "BlueTherm"; the first
      // such bonded device is chosen.
      if(bluetoothDevice.getName().startsWith("ETI S") || bluetoothDevice.getName().startsWith("BlueTherm")
          || bluetoothDevice.getName().startsWith("ETI") || bluetoothDevice.getName().contains("BlueTherm")) {
        currentlyConnectedDevice = bluetoothDevice;
        ZLog.d("BlueTherm Name", bluetoothDevice.getName());
        break;
      }
    }
    // currentlyConnectedDevice is not reset before the scan, so a device kept from an earlier call
    // is still used when no bonded device matches now.
    if(currentlyConnectedDevice != null) {

      try {
        if(mService != null) {
          errorConnecting = false;
          // Code 1 carries the device; the request is sent only while a service messenger exists,
          // and otherwise this call sends nothing.
          mService.send(Message.obtain(null, 1, currentlyConnectedDevice));
        }
      }
      catch(RemoteException e) {
        e.printStackTrace();
      }
    }
    else {
      errorConnecting = true;
      Toast connectionFail = Toast.makeText(context, R.string.no_bounded_devices, Toast.LENGTH_LONG);
      connectionFail.show();
    }

  }

  /**
   * Disconnect from the bluetherm device
   */
  public void disConnect() {
    try {
      if(mService != null) {
        // Code 4 is sent with no payload, and only while a service messenger exists.
        mService.send(Message.obtain(null, 4, null));
      }
    }
    catch(RemoteException e) {
      e.printStackTrace();
    }

  }

}

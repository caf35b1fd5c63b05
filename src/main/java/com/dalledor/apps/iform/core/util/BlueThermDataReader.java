/*
 * Makes readings from a connected thermometer device visible to the JavaScript formula engine.
 * setUpForTempReading records which form and element to serve and builds a script object named
 * after the element. That object is placed either on the form's global object or on a nested
 * subform row found by parsing the dotted form path. setJavascriptValues later fills the object's
 * properties from the device. The names, the subform flag and the resolved row and array stay in
 * fields between these two calls, so setup must run first.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.util.Log;

import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLibException;

public class BlueThermDataReader {
  
  private ZCFormula mFormula;
  private Device mConnectedDevice;
  private boolean mIsSubform;
  private String mFormName;
  private String mElementName;
  
  private NativeArray mSubformArray;
  private NativeObject mObjectAtSubformArrayIndex;
  
  /**
   * A connection is requested only when a device is given and it is not already connected; a
   * ThermaLibException is logged so that construction still completes.
   */
  public BlueThermDataReader(Context context, Device connectedDevice) {
    mFormula = ZCFormula.getInstance();

    this.mConnectedDevice = connectedDevice;
    try {
      if(mConnectedDevice != null && !mConnectedDevice.isConnected()) {
        mConnectedDevice.requestConnection();        
      }
    }
    catch(ThermaLibException e) {
      Log.e("BlueThermDataReader", e.getMessage());
    }
  }
  
  /**
   * Must be called before setJavascriptValues, which relies on the fields set here.
   */
  public void setUpForTempReading(String formName, ZCElement element, boolean isSubform) {
    mFormName = formName;
    mElementName = element.getName();
    mIsSubform = isSubform;
    
    createJavascriptVariables();
  }
  
  /**
   * Any reflection or lookup failure while building the object is logged and swallowed, so callers
   * receive no error signal.
   */
  public void createJavascriptVariables() {
    try {
      createFormDotElementObject();
    }
    catch(Exception e) {
      Log.e("BlueThermDataReader", e.getMessage(), e);
    }
  }
  
  /**
   * The first path segment names the top-level form. Each later segment must end in a
   * bracketed index, e.g. "rows[2]" gives array "rows" and index 2.
   */
  private void parseSubformPath(String formName) {
    // Example: "Form.rows[2].items[0]" looks up Form in the global scope, then the array rows
    // inside it and its element 2, then the array items inside that row and its element 0.
    // Afterwards mSubformArray holds items and mObjectAtSubformArrayIndex holds its element 0.
    String[] path = formName.split("\\.");
    String entireSubformPath = path[0];
    mObjectAtSubformArrayIndex = (NativeObject) mFormula.getObject(entireSubformPath, mFormula.getGlobalScope());
    int subformIndex = 0;
    for(int i = 1; i < path.length; i++) {
      // This parse reads all characters between the last '[' and the closing ']'.
      subformIndex = Integer.parseInt(path[i].substring(path[i].lastIndexOf('[') + 1, path[i].length()-1));
      // The array name is everything before the last '[', so "rows[2]" yields "rows".
      String subformArrayName = path[i].substring(0, path[i].lastIndexOf('['));
      
      mSubformArray = (NativeArray) mFormula.getObject(subformArrayName, mObjectAtSubformArrayIndex);
      // Each indexed element is cast to NativeObject, so subform rows must be plain script
      // objects.
      mObjectAtSubformArrayIndex = (NativeObject) mSubformArray.get(subformIndex);
    }
  }
  
  private void createFormDotElementObject() throws IllegalAccessException, InstantiationException,
      InvocationTargetException {
    String[] propertyNames = BlueThermDataScriptableObject.getProperties();
    // All properties start as null until setJavascriptValues supplies a reading.
    Object[] data = new Object[propertyNames.length];
    
    if(mIsSubform) {
      parseSubformPath(mFormName);
      
      Scriptable blueThermDataScriptableObject = mFormula.createNewObject(BlueThermDataScriptableObject.class, mElementName, mObjectAtSubformArrayIndex);
      mFormula.setProperties(blueThermDataScriptableObject, mObjectAtSubformArrayIndex, BlueThermDataScriptableObject.getProperties(), data);
    }
    else {
      NativeObject formNameJavascriptObject = (NativeObject) mFormula.getObject(mFormName, mFormula.getGlobalScope());
      // The form object's element property is set to null before the script object with that name
      // is created under the form.
      mFormula.setProperties(formNameJavascriptObject, mFormula.getGlobalScope(), new String[]{mElementName}, new Object[]{null});
    
      Scriptable blueThermDataScriptableObject = mFormula.createNewObject(BlueThermDataScriptableObject.class, mElementName, formNameJavascriptObject);
      mFormula.setProperties(blueThermDataScriptableObject, formNameJavascriptObject, BlueThermDataScriptableObject.getProperties(), data);
    }
  }

  public BlueThermDataScriptableObject setJavascriptValues(Device connectedDevice) {
    BlueThermDataScriptableObject blueThermDataScriptableObject;
    
    if(mIsSubform) {
      blueThermDataScriptableObject = (BlueThermDataScriptableObject) mFormula.getObject(mElementName,
          mObjectAtSubformArrayIndex);
      // For subforms, the parent passed on is the innermost subform array, not the row object that
      // holds the element.
      setJsData(blueThermDataScriptableObject, mSubformArray, connectedDevice);
    }
    else {
      NativeObject formNameJavascriptObject = (NativeObject) mFormula.getObject(mFormName, mFormula.getGlobalScope());
      blueThermDataScriptableObject = (BlueThermDataScriptableObject) mFormula.getObject(mElementName,
          formNameJavascriptObject);
      setJsData(blueThermDataScriptableObject, formNameJavascriptObject, connectedDevice);
    }

    return blueThermDataScriptableObject;
  }

  private void setJsData(BlueThermDataScriptableObject blueThermDataScriptableObject, Scriptable parentObject,
      Device connectedDevice) {
    // Only the first sensor is read; when it is null, nothing is updated and the object keeps its
    // earlier values.
    Sensor sensor = connectedDevice.getSensor(0);
    if(sensor != null) {
      String modelNumber = connectedDevice.getModelNumber();
      String deviceName = connectedDevice.getDeviceName();
      int batteryLevel = connectedDevice.getBatteryLevel();

      LocalDateTime date = LocalDateTime.now();
      String formattedDate = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

      String tempSetting = sensor.getDisplayUnit().getDesc();

      blueThermDataScriptableObject.setCelsius(sensor.getReading());
      blueThermDataScriptableObject.setFahrenheit(Util.convertCelsiusToFahrenheit(sensor.getReading()));
      blueThermDataScriptableObject.setDeviceName(deviceName);
      blueThermDataScriptableObject.setModelNumber(modelNumber);
      blueThermDataScriptableObject.setBatteryLevel(batteryLevel);
      blueThermDataScriptableObject.setDate(formattedDate);
      blueThermDataScriptableObject.setTempSetting(tempSetting);

      // The values go to setProperties with the names from getProperties in this order, so the two
      // lists must stay aligned. Each temperature appears once as a number and once as text with a
      // space and its degree sign appended, e.g. 21.5 followed by the degree Celsius sign.
      Object[] values = new Object[]{
          blueThermDataScriptableObject.getCelsius(), 
          blueThermDataScriptableObject.getCelsius() + " \u2103",
          blueThermDataScriptableObject.getFahrenheit(), 
          blueThermDataScriptableObject.getFahrenheit() + " \u2109",
          modelNumber, deviceName, formattedDate, 
          batteryLevel, tempSetting};

      mFormula.setProperties(blueThermDataScriptableObject, parentObject, BlueThermDataScriptableObject.getProperties(), values);
    }
  }
}

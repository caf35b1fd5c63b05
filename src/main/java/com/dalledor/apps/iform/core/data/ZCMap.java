/*
 * Converts a map answer between its JSON text and a Location with optional object and global ids.
 * The String constructor parses the keys latitude, longitude, objectId and globalId, and toString
 * writes the same keys back, with coordinates as strings. compareTo orders maps by object id only.
 */
package com.dalledor.apps.iform.core.data;

import android.location.Location;

import com.dalledor.apps.iform.core.util.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCMap implements Comparable<ZCMap> {
  private Location mLocation = null;
  private String mObjectId = null;
  private String mGlobalId = null;

  public ZCMap(Location loc) {
    mLocation = loc;
  }

  /**
   * Null or empty text leaves every field null; a JSONException is only logged, keeping whatever
   * fields were set before it.
   */
  public ZCMap(String encodedMap) {
    // if encodedMap is empty, do nothing
    if (encodedMap == null || encodedMap.isEmpty()) {
      return;
    }

    try {
      JSONObject node = new JSONObject(encodedMap);
      String strValue = null;

      if (!node.isNull("objectId")) {
        strValue = node.getString("objectId");
        if (strValue != null) {
          mObjectId = strValue;
        }
      }

      if (!node.isNull("globalId")) {
        mGlobalId = node.getString("globalId");
      }

      // A location is built only when both coordinates are present; a non-numeric one makes
      // Double.parseDouble throw NumberFormatException, which the JSONException catch does not
      // handle.
      if (!node.isNull("latitude") && !node.isNull("longitude")) {
        // parse the location values
        String latKey = "latitude";
        String latStr = node.getString(latKey);

        String lonKey = "longitude";
        String lonStr = node.getString(lonKey);

       mLocation = new Location("");
       mLocation.setLatitude(Double.parseDouble(latStr));
       mLocation.setLongitude(Double.parseDouble(lonStr));
      }
    } catch (JSONException e) {
      ZLog.d("ZCMap", "Could not parse ZCMap JSON: " + e.getMessage());
    }
  }

  @Override
  public String toString() {
    String jsonEncodedMap = "";
    JSONObject locationObj = new JSONObject();

    try {
      // append location
      if (mLocation != null){
        // Coordinates are written as text, for example "12.5", which the parsing constructor reads
        // back with getString.
        locationObj.put("latitude", Double.toString(mLocation.getLatitude()));
        locationObj.put("longitude", Double.toString(mLocation.getLongitude()));
      }

      // append object id
      if (mObjectId != null) {
        locationObj.put("objectId", mObjectId);
      }

      // append global id
      if (mGlobalId != null) {
        locationObj.put("globalId", mGlobalId);
      }

      // With no fields set the result is "{}".
      jsonEncodedMap = locationObj.toString();
    } catch (JSONException e) {
      ZLog.d("ZCMap", "Could not form ZCMap JSON: " + e.getMessage());
    }
    return jsonEncodedMap;
  }

  /**
   * Implements the comparable interface
   * @param another ZCMap to compare against
   * @return the comparison of the object ids; a missing object id sorts first
   */
  @Override
  public int compareTo(ZCMap another) {
    // A null object id sorts before any non-null one and two nulls are equal, so null against "a"
    // gives -1; otherwise ids compare lexically, ignoring location and global id.
    String otherObjectId = another.getObjectId();

    // compare object ids
    if (mObjectId == null && otherObjectId != null) {
      return -1;
    } else if (mObjectId != null && otherObjectId == null) {
      return 1;
    } else if (mObjectId == null && otherObjectId == null) {
      return 0;
    }

    return mObjectId.compareTo(otherObjectId);
  }

  public Location getLocation() {
    return mLocation;
  }

  public void setLocation(Location mLocation) {
    this.mLocation = mLocation;
  }

  public String getObjectId() {
    return mObjectId;
  }

  public String getGlobalId() {
    return mGlobalId;
  }
}

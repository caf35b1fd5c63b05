package com.dalledor.apps.iform.core.data;

import android.location.Location;

import java.util.Locale;

/**
 * Holds a Location together with its colon-separated string form; each setter updates both.
 */
public class ZCLocation {
	private Location _location = null;
	private String _locationStr = "";
	
	public ZCLocation(){
	}
	
	public ZCLocation(double latitude, double longitude) {
		Location loc = new Location("");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		setLocation(loc);
	}
	
	public ZCLocation(String locationStr){
		setLocationStr(locationStr);
	}
	
	public Location getLocation(){
		return _location;
	}
	
	public String getLocationStr(){
		return _locationStr;
	}
	
	/**
	 * On null or empty input, fewer than 8 fields or any unparseable number, there is no Location
	 * (null, as after the no-argument constructor) while _locationStr keeps the input.
	 */
	public void setLocationStr(String locationStr){
		_location = null;
		_locationStr = locationStr;
        // locationStr looks like: latitude:longitude:altitude:accuracy:accuracy:speed:bearing:time

		if ( locationStr == null || locationStr.length() == 0 ) return;
		// With a limit of 8, any extra colons stay inside the last field.
		String[] doubles = locationStr.split(":", 8);
		if ( doubles.length != 8 ) return;
        double latitude, longitude, altitude;
        float bearing, accuracy, speed;
        long time;
        try {
            latitude = Double.parseDouble(doubles[0]);
            longitude = Double.parseDouble(doubles[1]);
            altitude = Double.parseDouble(doubles[2]);
            accuracy = Float.parseFloat(doubles[3]);
            // The fifth field repeats the accuracy and is skipped.
            speed = Float.parseFloat(doubles[5]);
            bearing = Float.parseFloat(doubles[6]);
            // setLocation writes the time as a double with %f, so it is parsed back as a double.
            time = (long)Double.parseDouble(doubles[7]);
		} catch ( Exception e ) {
			return;
		}
        _location = new Location("");
        _location.setLatitude(latitude);
        _location.setLongitude(longitude);
        _location.setAltitude(altitude);
        _location.setAccuracy(accuracy);
        _location.setSpeed(speed);
        _location.setBearing(bearing);
        _location.setTime(time);
	}
	
	public void setLocation(Location loc){
		if ( loc == null ) return;
		_location = loc;
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		double altitude = loc.getAltitude();
		float accuracy = loc.getAccuracy();
		float speed = loc.getSpeed();
		float bearing = loc.getBearing();
		long time = loc.getTime();
		// Locale.US keeps '.' as the decimal separator, so the parseFloat and parseDouble calls
		// above can read the string back.
		String str = String.format(Locale.US, "%f:%f:%f:%f:%f:%f:%f:%f", latitude, longitude, altitude, accuracy, accuracy, speed, bearing, (double) time);
		_locationStr = str;
	}
}

/*
 * Plain record of one stored result: its sequence number, time, alarm flags, intensity, measured
 * value, error code and optional position.
 */
package com.ralnoto.lmmlib.data;

import com.google.android.maps.GeoPoint;

import java.util.Date;

public class MeasResultData {
	public int iNo;
	public Date date;
	public boolean isAlarm;
	public int iIntensity;
	public int iMeas_value;
	public int iErr;
	public boolean validLocation;
	public boolean isGeoAlarm;
	public double dLatitude;
	public double dLongitude;
	public GeoPoint geoPoint;
}

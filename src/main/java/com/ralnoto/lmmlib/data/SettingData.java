/*
 * Holds app settings and the last known position in static fields shared by the whole process, so
 * every caller sees one copy. Each value has a typed setter and getter plus string forms. Most
 * string setters store the default first and then parse, and the string getters format values for
 * display or file headers. Only the position methods are synchronized.
 */
package com.ralnoto.lmmlib.data;

public class SettingData {
	
	private static final boolean D = true;
	private static final String TAG = "SettingData";
	
	public static final int UNIT_PPM_M = 0;
	public static final int UNIT_PPM = 1;
	
	private static final String NO_DATA = "No data";
	private static final String URL = "http://maps.google.com/maps?q=loc:";
	private static final String __WQ = "\"";
	private static final String __CM = ",";
	
	private static boolean bVibrate = false;
	private static int iAlarmLevel = 1000;
	/**
	 * The default 5 means 0.5 s, because getsStorageCycle divides by 10.
	 */
	private static int iStorageCycle = 5;			// Unit : 100ms
	private static boolean bAverage = false;
	private static int iUnit = UNIT_PPM_M;
	private static float fDistance = 1f;
	/**
	 * The string getters treat zero as unset.
	 */
	private static double dLatitude = 0;
	private static double dLongitude = 0;
	
	/**
	 * Scratch buffer used only by getsLocation, which holds the class lock while using it.
	 */
	private static StringBuffer strBuffer = new StringBuffer(256);
	
	public static void setVibrate(boolean val) { bVibrate = val;}
	public static void setsVibrate(String val) {
		// Null, or anything other than a case-insensitive "true", leaves false.
		bVibrate = false;
		if (val != null && val != "") {
			if ("true".equalsIgnoreCase(val))  bVibrate = true;
		}
	}
	public static void setAlarmLevel(int val) { iAlarmLevel = val;}
	public static void setsAlarmLevel(String val) {
		// Null or empty keeps 1000, while a non-numeric string throws NumberFormatException after
		// 1000 is already stored.
		iAlarmLevel = 1000;
		if (val != null && val.length() != 0) {
			iAlarmLevel = Integer.parseInt(val);
		}
	}
	public static void setStorageCycle(int val) { iStorageCycle = val;}
	public static void setsStorageCycle(String val) {
		// The same rule applies: null or empty keeps 5, and an unparsable string throws.
		iStorageCycle = 5;
		if (val != null && val.length() != 0) {
			iStorageCycle = Integer.parseInt(val);
		}
	}
	public static void setAverage(boolean val) { bAverage = val;}
	public static void setsAverage(String val) {
		bAverage = false;
		if (val != null && val != "") {
			if ("true".equalsIgnoreCase(val)) bAverage = true;
		}
	}
	public static void setUnit(int val) { iUnit = val;}
	public static void setsUnit(String val) {
		// Only "ppm" in any case selects UNIT_PPM; anything else, including "ppm-m", gives
		// UNIT_PPM_M.
		iUnit = UNIT_PPM_M;
		if (val != null && val != "") {
			if ("ppm".equalsIgnoreCase(val)) iUnit = UNIT_PPM;
		}
	}
	public static void setDistance(float val) { fDistance = val;}
	public static void setsDistance(String val) {
		fDistance = 1;
		if (val != null && val.length() != 0) {
			fDistance = Float.parseFloat(val);
		}
	}
	public static synchronized void setLatitude(double val) { dLatitude = val;}
	public static synchronized void setsLatitude(String val) {
		// Unlike most string setters, null or empty leaves the stored latitude unchanged instead
		// of resetting it.
		if (val != null && val.length() != 0) {
			dLatitude = Double.parseDouble(val);
		}
	}
	public static synchronized void setLongitude(double val) { dLongitude = val;}
	public static synchronized void setsLongitude(String val) {
		if (val != null && val.length() != 0) {
			dLongitude = Double.parseDouble(val);
		}
	}
	
	public static synchronized void setLocation(double dlatitude, double dlongitude) {
		// Both coordinates are set under one lock, so synchronized readers never see the latitude
		// of one fix paired with the longitude of another.
		dLatitude = dlatitude;
		dLongitude = dlongitude;
	}
	
	public static synchronized void clearLocation() {
		dLatitude = 0;
		dLongitude = 0;
	}
	
	public static boolean getVibrate() { return bVibrate;}
	public static String getsVibrate() {
		String str = "true";
		if (!bVibrate)  str = "false";
		return str;
	}
	public static int getAlarmLevel() { return iAlarmLevel;}
	public static String getsAlarmLevel() {
		return String.valueOf(iAlarmLevel);
	}
	public static int getStorageCycle() { return iStorageCycle;}
	public static String getsStorageCycle() {
		// Converts 100ms units to seconds: for example, 5 gives "0.5" and 12 gives "1.2".
		return String.valueOf( (float)iStorageCycle /10 ); 
	}
	public static boolean getAverage() { return bAverage;}
	public static String getsAverage() {
		String str = "ON";
		if (!bAverage)  str = "OFF";
		return str;
	}
	public static int getUnit() { return iUnit;}
	public static String getsUnit() {
		String str = "ppm-m";
		// Any stored int other than UNIT_PPM, not only UNIT_PPM_M, reads as "ppm-m".
		if (iUnit == UNIT_PPM) str = "ppm";
		return str;
	}
	public static boolean isUnitPpm() {
		boolean rs = false;
		if (iUnit == UNIT_PPM) rs = true;
		return rs;
	}
	public static float getDistance() { return fDistance;}
	public static String getsDistance() {
		return String.valueOf(fDistance);
	}
	public static synchronized double getLatitude() { return dLatitude;}
	public static synchronized String getsLatitude() {
		String result = NO_DATA;
		
		// Exactly zero shows as NO_DATA, even when zero is a real coordinate.
		if (dLatitude != 0)  result = String.valueOf(dLatitude);
		
		return result;
	}
	public static synchronized double getLongitude() { return dLongitude;}
	public static synchronized String getsLongitude() {
		String result = NO_DATA;
		
		if (dLongitude != 0)  result = String.valueOf(dLongitude);
		
		return result;
	}
	/**
	 * For latitude 35.5 and longitude 139.25 this returns URL plus "35.5,139.25", wrapped in
	 * double quotes so the comma stays inside one CSV field. Only latitude is tested, so a zero
	 * longitude still builds the link.
	 */
	public static synchronized String getsLocation() {
		strBuffer.setLength(0);
		if (dLatitude != 0) {
			strBuffer.append(__WQ);
			strBuffer.append(URL);
			strBuffer.append(String.valueOf(dLatitude));
			strBuffer.append(__CM);
			strBuffer.append(String.valueOf(dLongitude));
			strBuffer.append(__WQ);
		}
		else {
			strBuffer.append(NO_DATA);
		}
		// Copies the content out, so later reuse of the buffer does not change the returned
		// string.
		return strBuffer.substring(0);
	}
	
}

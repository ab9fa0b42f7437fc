package com.ralnoto.lmmlib.manager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * Measure Result Manager Class
 */
public class MeasResultManager {
	
	// Tag
	private static final String TAG = "MeasResultManager";
	// Debug Flag
	private static final boolean D = true;

	// Max MEAS Value
	private static final int MAX_MEAS_VALUE = 100000;
	
	// Unit(ppm・m)
	private static final int UNIT_PPM_M = 0;
	// Unit(ppm)
	private static final int UNIT_PPM = 1;
	
	// Google Map Location URL
	private static final String URL = "\"http://maps.google.com/maps?q=loc:";
	
	/**
	 * Must stay ascending; calYScale takes the first entry above the maximum.
	 */
	private static final int[] YSCALE_TABLE = {
		100, 200, 300, 400, 500, 600, 700, 800, 900,
		1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000,
		10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000,
		100000,
	};
	
	// Alarm Level
	private static int iAlarmLevel;

	// Storage Cycle
	private static float fStorageCycle;
	
	// Average Flag
	private static boolean isAverage;
	
	/**
	 * Unit and distance come from the result file header; the distance is read only for ppm files.
	 */
	private static int iUnit;
	
	private static float fDistance;

	// Measurement Result List
	private static ArrayList<MeasResultData> measResultList = new ArrayList<MeasResultData>();
	
	// Max.value of Measurement Result.
	private static int iMaximum = 0;

	// Control the value of the Y-axis scale
	private static int iYScale = 0;
	
	/**
	 * True once any row has carried coordinates.
	 */
	private static boolean isLocation = false;
	
	/*
	 * Get Result Data
	 * @param file Result DataFile
	 * @return ArrayList MeasResultList
	 */
	public static ArrayList<MeasResultData> getResultData(Context context, String file) {
    	// Clear list
    	measResultList.clear();
    	// iAlarmLevel default value
    	iAlarmLevel = 1000;
    	// Storage Cycle default value
    	fStorageCycle = 0.5f;
    	// Defaults are reset on every call, so a header line missing from this file never keeps a
    	// value from the previous file.
    	isAverage = false;
    	iUnit = UNIT_PPM_M;
    	fDistance = 1.0f;
        
        iMaximum = 0;
        isLocation = false;
        // FileRead
        try {
        	// Buffer
        	ArrayList<String> result = ExternalFileManager.readCsv(file);

            int line = 0;
            int size = result.size();

            int index = 0;
            int indexGps = -1;
            GeoPoint preGeo = null;
            // create list for result file
            for(String buff : result) {
            	String[] splitBuff = buff.split(",");
            	int i = 0;
            	int length = splitBuff.length;
            	// Alarm Level
            	if (line == 0) {
                	if (++i < length) {
                		iAlarmLevel = Integer.parseInt(splitBuff[i]);
                	}
            	// Storage Cycle
            	} else if (line == 1) {
            		if (++i < length) {
            			fStorageCycle = Float.parseFloat(splitBuff[i]);
            		}
            	} else if (line == 2) {
            		if (++i < length) {
            			if ("ON".equalsIgnoreCase(splitBuff[i])) {
                			isAverage = true;
            			}
            		}
            	} else if (line == 3) {
            		if (++i < length) {
            			if ("ppm".equalsIgnoreCase(splitBuff[i])) {
                			iUnit = UNIT_PPM;
            			}
            		}
            	} else if (line == 4) {
            		if (iUnit == UNIT_PPM) {
            			if (++i < length) {
    	        			fDistance = Float.parseFloat(splitBuff[i]);
                		}
            		}
            	// up to header
            	} else if ((line == 5) || (line == 6)) {
            		
            	// Measurement Result
            	} else {
                    MeasResultData measResult = new MeasResultData();
                    measResult.isAlarm = false;
                    measResult.validLocation = false;

                    if (i < length) {
                        measResult.iNo = Integer.parseInt(splitBuff[i]);
                    }
                    if (++i < length) {
                        measResult.date = Utility.stringToDate(splitBuff[i]);
                    }
                    if (++i < length) {
                        measResult.iIntensity = Integer.parseInt(splitBuff[i]);
                    }
                    if (++i < length) {
                        measResult.iMeas_value = Integer.parseInt(splitBuff[i]);
                        
                        // Compared before the clamp below, so the alarm uses the raw value while
                        // iMaximum uses the clamped one.
                        if (measResult.iMeas_value >= iAlarmLevel) {
                            measResult.isAlarm = true;
                        }
                        
                        if (measResult.iMeas_value > MAX_MEAS_VALUE) {
                        	measResult.iMeas_value = MAX_MEAS_VALUE;
                        }
                        
                        if (measResult.iMeas_value > iMaximum) {
                        	iMaximum = measResult.iMeas_value;
                        }
                    }
                    if (++i < length) {
                        measResult.iErr = Integer.parseInt(splitBuff[i]);
                    }
                    ++i;
                    // Coordinates are read only when a row has more than six columns. The latitude
                    // column starts with the URL text, including its leading quote, which is cut
                    // off. The longitude column loses its last character.
                    if (6 < length) {
                    	// GPS
                    	isLocation = true;
                        measResult.validLocation = true;
                        String sLatitude = splitBuff[i].substring(URL.length(), splitBuff[i].length());
                        measResult.dLatitude = Double.parseDouble(sLatitude);
                        ++i;
                        String sLongitude = splitBuff[i].substring(0, splitBuff[i].length() - 1);
                        measResult.dLongitude = Double.parseDouble(sLongitude);
                        
                		GeoPoint curGeo = Utility.toGeo(measResult.dLatitude, measResult.dLongitude);
                		measResult.geoPoint = curGeo;
                        
                		// Coordinates are compared at E6 precision. Within a run of alarms at one
                		// point, indexGps tracks the latest. When an alarm appears elsewhere, that
                		// latest row of the previous point is marked.
                		if (measResult.isAlarm) {
                			// Alarm at a new location: mark the previous alarm location
                			if ((preGeo != null) && 
                				((preGeo.getLatitudeE6() != curGeo.getLatitudeE6()) ||
                                 (preGeo.getLongitudeE6() != curGeo.getLongitudeE6()))) {
                				measResultList.get(indexGps).isGeoAlarm = true;
                        		preGeo = curGeo;
                        		indexGps = index;
                			} else {
                        		preGeo = curGeo;
                        		indexGps = index;
                			}
                		}
                		// On the last line, the latest alarm row still pending is marked, since no
                		// later alarm will mark it. This runs only if that last line has
                		// coordinates.
                		if (line == (size-1)) {
                			if (indexGps != -1) {
                				if (index == indexGps) {
                					measResult.isGeoAlarm = true;
                				} else {
                					measResultList.get(indexGps).isGeoAlarm = true;
                				}
                			}
                		}
                    }
                    measResultList.add(measResult);
                    index++;
            	}
            	++line;
            }
        } catch(Exception e) {
        	// On any exception, the rows parsed so far are returned, and the user is told.
        	if (D) Log.e(TAG, "readResult()", e);
        	Toast.makeText(context, "Unable to read the whole file", Toast.LENGTH_LONG).show();
		}
        // Scaled to the rows returned, whole or not.
        calYScale();
		return measResultList;
	}
	
	/*
	 * Calculate Y-axis scale from the maximum value
	 */
	private static void calYScale() {
		// Max Measure Value
		iYScale = YSCALE_TABLE[YSCALE_TABLE.length - 1];
		// Check
		for (int iNum : YSCALE_TABLE) {
			// Example: a maximum of 250 gives 300, and 1000 gives 2000. A maximum of 100000, the
			// clamp limit, matches no entry and keeps the fallback of 100000.
			if (iMaximum < iNum) {
				iYScale = iNum;
				break;
			}
		}
	}
	
	/*
	 * Get Alarm Value
	 * @return Alarm Value
	 */
	public static int getAlarmLevel() {
		return iAlarmLevel;
	}
	
	/*
	 * Get max.value of Measurement Result.
	 * @return Max.value of Measurement Result.
	 */
	public static int getMaximum() {
		return iMaximum;
	}
	
	/*
	 * Control the value of the Y-axis scale
	 * @return Control the value of the Y-axis scale
	 */
	public static int getYScale() {
		return iYScale;
	}
	
	/*
	 * Measurement Result List
	 * @return ArrayList ALl Measure data list
	 */
	public static ArrayList<MeasResultData> getMeasResultData() {
		return measResultList;
	}
	
	/*
	 * Unit
	 * @return unit(1:ppm, 0:ppm・m）
	 */
	public static int getUnit() {
		return iUnit;
	}

	/*
	 * Location
	 * @return Location status
	 */
	public static boolean isLocation() {
		return isLocation;
	}
}

package com.ralnoto.lmmlib.manager;

import android.content.Context;

import com.ralnoto.lmmlib.data.MeasData;
import com.ralnoto.lmmlib.data.MeasDisplayData;
import com.ralnoto.lmmlib.data.SettingData;

import java.util.ArrayList;
import java.util.Date;

/**
 * Measure Data Manager
 */
public class MeasDataManager {
	
	// Tag
	private static final String TAG = "MeasDataManager";
	// Debug Flag
	private static final boolean D = false;
	
	// Max Numbers of viewing Data
	private static final int MAX_DATANUMS = 6000;

	// Storage Cycle 100msec
	private static final int STORAGE_CYCLE_100MS = 1;

	// Storage Cycle 500msec
	private static final int STORAGE_CYCLE_500MS = 5;

	// Constant MAX_MEAS_VALUE
	private static final float MAX_MEAS_VALUE = 99999.0f;
	
	// Constant MIN_MEAS_VALUE
	private static final float MIN_MEAS_VALUE = 0.0f;

	// Enable Level Base
	private static final float ENABLE_LEVEL_BASE = 50.0f;
	// Constant INTENSITY_NUMS
	private static final float INTENSITY_NUMS = 24.0f;
	// Intensity gain for gain status 1
	private static final float INTENSITY_GAIN_1 = 5.0f;
	// Intensity gain for other gain status
	private static final float INTENSITY_GAIN_ETC = 1.0f;
	
	/**
	 * Readings at or above this are flagged with ERR_HIGH_DENSITY_GAS in add().
	 */
	private static final float HIGH_DENSITY_GAS = 50000.0f;
	
	// Error - high density gas
	private static final int ERR_HIGH_DENSITY_GAS = 6;
	
	// Measure Status
	private static final int STATUS_MEAS_STOP = 9;
	
	// Master Version
	private static String etcVersion;
	
	// Gain Status 1
	private static final int GAIN_STS_1 = 1;
	
	// Measuring status
    private static boolean isMeas = false;
    
    // As Table at MLV
    private static final int MLV_INDEX = 5;
	// As Table at GCL
	private static final int GCL_INDEX = 8;
	// As Table at ZEA
	private static final int ZEA_INDEX = 24;
	// As Level bar Max Value
	private static final int LEVELBAR_MAX = 34;
	// As Level bar Threshold Value
	private static final int LEVELBAR_THRESH = (LEVELBAR_MAX / 3) * 2;
	
	/**
	 * While false, add() keeps only the newest sample and saveStorage writes nothing.
	 */
	private static boolean isSaved = false;
	
	// INDEX of Save Measure Data
	private static int iStorageIndex = 0;
	// Counter
	private static int iStorageCounter = 0;
	// Cycle of Storage
	private static int iCycle;
	// Average
	private static boolean isAverage;
	/**
	 * Running averages of fmain_1f and fmeasValue between saved rows; -1 in both marks them as
	 * empty, so the next sample seeds them.
	 */
	private static float fAverage_1f;
	private static float fAverage_meas;
	
	/**
	 * Defaults used until setData replaces them from the master data.
	 */
	private static float fmLevel = 50.0f;
	
	private static float fgasConcLow = 1.0f;
	
	private static float fzeroAjust = 0.0f;
	
	// ArrayList of Measure Data
	private static ArrayList<MeasData> measArrayList = new ArrayList<MeasData>();
	
	/*
	 * Set Master Version
	 * @param dataArray Array of String(Master Version)
	 */
	public static void setVersion(String[] dataArray) {
		etcVersion = dataArray[0];
	}

	/*
	 * Set Data
	 * @param dataArray Array of String(master Data)
	 */
	public static void setData(String[] dataArray) {
		// Needs at least 25 fields, each holding its prefix followed by a number. A bad field
		// makes parseFloat throw, and the fields after it keep their old values.
		fmLevel = Float.parseFloat(dataArray[MLV_INDEX].replace("MLV ", ""));
		fgasConcLow = Float.parseFloat(dataArray[GCL_INDEX].replace("GCL ", ""));
		fzeroAjust = Float.parseFloat(dataArray[ZEA_INDEX].replace("ZEA ", ""));
	}
	
	/*
	 * Initialize
	 */
	public static void init() {
		measArrayList.clear();
	}
	
	/*
	 * Add Measure Data
	 * @param dataArray Array of String (Measure Data)
	 */
	public static void add(String[] dataArray) {
		// When not saving, the list is emptied on every call so only the newest sample is held.
		if (!isSaved) {
			clear();
		}
		if (measArrayList.size() == MAX_DATANUMS) {
			clear();
		}
		int index = 0;
		MeasData data = new MeasData();
		// Expects 33 fields in this order: 13 summary values, then 5 groups of four for the 100
		// msec sub-samples. Fields read with Integer.decode also accept "0x" or "#" hex prefixes.
		// A short array throws before anything is stored.
		data.fmain_1f  = Float.parseFloat(dataArray[index++]);
		data.fmain_2f  = Float.parseFloat(dataArray[index++]);
		data.fmain_2f_1f  = Float.parseFloat(dataArray[index++]);
		data.ierrMain  = Integer.parseInt(dataArray[index++]);
		data.fmeasValue  = Float.parseFloat(dataArray[index++]);
		data.foffset  = Float.parseFloat(dataArray[index++]);
		data.igain  = Integer.parseInt(dataArray[index++]);
		data.itherm1  = Integer.decode(dataArray[index++]);
		data.itherm2  = Integer.decode(dataArray[index++]);
		data.iDA_Value  = Integer.decode(dataArray[index++]);
		data.itempCtrl  = Integer.parseInt(dataArray[index++]);
		data.ildTemp  = Integer.decode(dataArray[index++]);
		data.ivoltage  = Integer.decode(dataArray[index++]);
		// 5 sets of 100msec data
		for (int i = 0; i < MeasData.SAMPLING_NUMS; i++) {
			data.measArrayData[i].fvalue_1f = Float.parseFloat(dataArray[index++]);
			data.measArrayData[i].fvalue_2f = Float.parseFloat(dataArray[index++]);
			data.measArrayData[i].fvalue_2f_1f = Float.parseFloat(dataArray[index++]);
			data.measArrayData[i].ierr = Integer.parseInt(dataArray[index++]);
		}
		// Runs before the stop check below, so a stop status with a value at or above 50000 is
		// replaced and isMeas stays true.
		if (data.fmeasValue >= HIGH_DENSITY_GAS) {
			data.ierrMain = ERR_HIGH_DENSITY_GAS;
		}
		// Removes the current last entry before appending, so the new sample takes its place.
		delete(index());
		measArrayList.add(data);

		if (data.ierrMain == STATUS_MEAS_STOP) {
			isMeas = false;
		} else {
			isMeas = true;
		}
	}
	
	/*
	 * Delete Data
	 * @param index Index of Measure Data
	 */
	public static void delete(int index) {
		int size = measArrayList.size();
		// range check
		if (size != 0) {
			if ((index >= 0) && (index < size)) {
				measArrayList.get(index).clear();
				measArrayList.remove(index);
			}
		}
	}
	
	/*
	 * Clear Data
	 */
	public static void clear() {
		for (MeasData data : measArrayList) {
			data.clear();
		}
		measArrayList.clear();
	}
	
	/*
	 * Get Numbers Data
	 * @return Data Number
	 */
	public static int size() {
		return measArrayList.size();
	}
	
	/*
	 * Get Index of Data
	 * @return Index of Data
	 */
	public static int index() {
		// Returns 0 for an empty list too, so getMeasData and getMeasDisplayData throw
		// IndexOutOfBoundsException when nothing has been added.
		int size = measArrayList.size();
		int index = 0;
		if (size > 0) {
			index = size - 1;
		}
		return index;
	}
	
	/*
	 * Set Status of measure
	 * @param isMeas isMeas
	 */
	public static void setMeas(boolean isMeas) {
		MeasDataManager.isMeas = isMeas;
	}
	
	/*
	 * Get Status of Measure
	 * @return 
	 */
	public static boolean getMeas() {
		return isMeas;
	}
	
	/*
	 * Get Measure Data
	 * @return MeasData Latest Measure Data
	 */
	public static MeasData getMeasData() {
		int index = index();
		return measArrayList.get(index);
	}
	
	/*
	 * Get Measure Data
	 * @return MeasData Measure Data(DISPLAY)
	 */
	public static MeasDisplayData getMeasDisplayData() {
		MeasDisplayData dspData = new MeasDisplayData();
		int index = index();
		MeasData meas = measArrayList.get(index);
		dspData.fmain_1f = meas.fmain_1f;
		dspData.igain = meas.igain;
		dspData.fmeasValue = meas.fmeasValue;
		dspData.ierrMain = meas.ierrMain;
		return dspData;
	}
	
	public static float getEnableLevel() {
		return fmLevel;
	}

	public static float getGasConcLow() {
		return fgasConcLow;
	}
	
	public static float getZeroAjust() {
		return fzeroAjust;
	}
	
	/*
	 * Get Intensity Percentage of Level Meter
	 * @param data Measure Data
	 * @return Intensity of Percentage
	 */
	public static float getIntensityPercent(MeasDisplayData data) {
		float fintensity_val;
		float foffset = INTENSITY_GAIN_ETC;
		if (data.igain == GAIN_STS_1) {
			foffset = INTENSITY_GAIN_1;
		}
		// Val
		fintensity_val = (((data.fmain_1f * foffset) - fmLevel) / ENABLE_LEVEL_BASE) + 1.0f;
		fintensity_val = fintensity_val / INTENSITY_NUMS;
		// 最大値は1.0
		if ( fintensity_val > 1.0f) {
			fintensity_val = 1.0f;
		}
		
		// Return
		return fintensity_val;
	}
	
	/*
	 * Get Percentage Of Meter
	 * @param fval Measure Value
	 * @param falarm Alarm Base
	 * @return fPercent Percent of Measure Meter
	 */
	public static float getMeterPercent(float fval, float falarm) {
		double dexcenter = 0.3225806653499603;
		// LEVELBAR_THRESH is 22 by integer division ((34 / 3) * 2), so fval equal to falarm yields
		// 22; the int cast drops the fraction.
		float fpercent = (int)(LEVELBAR_THRESH * Math.pow(fval / falarm, dexcenter));
		return fpercent;
	}
	
	/*
	 * Get ppm Val
	 * @param fppmmVal 
	 * @param fdistance 
	 * @return ppm value
	 */
	public static float getPpmVal(float fppmmVal, float fdistance) {
		// Get Measure Value
		float fppmVal = fppmmVal;
		// A zero distance returns the ppm・m value unchanged instead of dividing.
		if (fdistance != 0) {
			fppmVal = fppmmVal / fdistance;
		}
		return fppmVal;
	}

	/*
	 * Get ppmm from ppm
	 * @param fppmVal 
	 * @param fdistance 
	 * @return ppm・m value
	 */
	public static float getPpmmVal(float fppmVal, float fdistance) {
		// Get Measure Value
		float fppmmVal = fppmVal * fdistance;
		return fppmmVal;
	}
	
	
	/*
	 * Get Measure Value in the configured unit
	 * @param fVal 
	 * @return Measure Value
	 */
	public static float getMeasVal(float fVal) {
		// Get Measure Value
		float fresult = fVal;
		if (SettingData.isUnitPpm()) {
			fresult = getPpmVal(fVal, SettingData.getDistance());
		}
		return fresult;
	}
	
	/*
	 * Convert 2f/1f value to ppm・m
	 * @param f2f_1f
	 * @param foffset Offset
	 * @return ppm・m value
	 */
	public static float convertPpmPpmm(float f2f1f, float foffset) {
		// Example with fgasConcLow 1, f2f1f 101 and fzeroAjust 0: 50.5 rounds to 51. Because of
		// the absolute value, a result below fzeroAjust counts by its distance from it rather than
		// as zero. The offset is subtracted only when positive, then the result is clamped to
		// 0..99999.
		float fppmmVal = (fgasConcLow * f2f1f) / 2;
		fppmmVal = Math.round(fppmmVal);
		fppmmVal = Math.abs(fppmmVal - fzeroAjust);
		if (foffset > 0) {
			fppmmVal = fppmmVal - foffset;
		}
		if (fppmmVal < 0.0f) {
			fppmmVal = 0.0f;
		} else if (fppmmVal > MAX_MEAS_VALUE) {
			fppmmVal = MAX_MEAS_VALUE;
		}
		return fppmmVal;
	}
	
	/*
	 * Set Data Save Status
	 * @param isSaving Save :true / Unsave :false
	 */
	public static void setSaved(boolean isSaving) {
		isSaved = isSaving;
		// Resetting the index makes the next saveStorage open a new file and reread the cycle and
		// average settings.
		if (isSaved == false) {
			iStorageIndex = 0;
		}
	}
	
	/*
	 * Get Data Save Status
	 * @return Save :true / Unsave :false
	 */
	public static boolean getSaved() {
		return isSaved;
	}

	public static void saveStorage(Context context) {
		if (isSaved) {
			Date date = new Date();
			MeasData measData = getMeasData();
			// Index 0 starts a new file. The cycle and average settings are latched here and stay
			// fixed until saving is turned off.
			if(iStorageIndex == 0) {
				iCycle = SettingData.getStorageCycle();
				isAverage = SettingData.getAverage();
				if (isAverage) {
					if (iCycle > STORAGE_CYCLE_500MS) {
						fAverage_1f = measData.fmain_1f;
						fAverage_meas = measData.fmeasValue;
					}
				}
				ExternalFileManager.createFile(context, date);
				iStorageIndex++;
				iStorageCounter = 0;
			} else if (iStorageIndex > MAX_DATANUMS) {
				iStorageIndex = 0;
				ExternalFileManager.createFile(context);
				iStorageIndex++;
				iStorageCounter = 0;
			}
			// One call carries five 100 msec sub-samples, so the index advances by five.
			if (iCycle == STORAGE_CYCLE_100MS) {
				ExternalFileManager.saveMeas100ms(iStorageIndex, date, measData);
				iStorageIndex+= STORAGE_CYCLE_500MS;
			} else if (iCycle == STORAGE_CYCLE_500MS) {
				ExternalFileManager.saveMeas500ms(iStorageIndex, date, measData);
				iStorageIndex++;
			} else {
				// calc average
				if (isAverage) {
					if ((fAverage_1f == -1 )&& (fAverage_meas == -1)) {
						fAverage_1f = measData.fmain_1f;
						fAverage_meas = measData.fmeasValue;					
					} else {
						// Each new sample gets half the weight. For example, 10, 20, 40 gives 15
						// then 27.5, so later samples count more.
						fAverage_1f = (fAverage_1f + measData.fmain_1f) / 2;
						fAverage_meas = (fAverage_meas + measData.fmeasValue) / 2;
					}
				}
				
				if (iStorageCounter == 0) {
					// Writes one row every iCycle / 5 calls. For example, iCycle 10 sets the
					// counter to 1, so every second call writes.
					iStorageCounter = (iCycle / STORAGE_CYCLE_500MS) - 1;
					int i1f_val = (int) measData.fmain_1f;
					int imeas_val = (int) measData.fmeasValue;
					int ierr = measData.ierrMain;
					if (isAverage) {
						i1f_val  = (int) fAverage_1f;
						imeas_val = (int) fAverage_meas;		
						// Resets to the empty marker so the next period starts from its own first
						// sample.
						fAverage_1f = -1;
						fAverage_meas = -1;
					}
					ExternalFileManager.saveMeas(iStorageIndex, date, i1f_val, imeas_val, ierr);
					iStorageIndex++;
				} else { 
					iStorageCounter--;
				}
			}
		}
	}
}

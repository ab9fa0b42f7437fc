/*
 * Carries one device reading: raw integer readings, a fixed set of five per-sample values, and the
 * combined main values with an error code.
 */
package com.ralnoto.lmmlib.data;

public class MeasData {
	
	public static final int SAMPLING_NUMS = 5;
	public int iDA_Value;
	public int igain;
	public int itherm1;
	public int itherm2;
	public int itempCtrl;
	public int ivoltage;
	public int ildTemp;
	public Meas100msData[] measArrayData = new Meas100msData[SAMPLING_NUMS];
	
	public float fmain_1f;
	public float fmain_2f;
	public float fmain_2f_1f;
	public float fmeasValue;
	public float foffset;
	public int ierrMain;
	
	public MeasData() {
		for (int i = 0; i < SAMPLING_NUMS; i++) {
			// Every slot is filled here, so the sample fields can be read right after
			// construction.
			this.measArrayData[i] = new Meas100msData();
		}
	}
	
	public void clear() {
		// Nulls each slot without refilling it, so sample fields cannot be read again until new
		// objects are assigned.
		for (int i = 0; i < SAMPLING_NUMS; i++) {
			if (measArrayData[i] != null) {
				measArrayData[i] = null;
			}
		}
	}
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing MeasData.
	 */
	public class Meas100msData {
		public float fvalue_1f;
		public float fvalue_2f;
		public float fvalue_2f_1f;
		public int ierr;
	}
}

/*
 * Plain holder of the main values and gain shown for one reading.
 */
package com.ralnoto.lmmlib.data;

public class MeasDisplayData {
	public float fmain_1f;
	public float fmeasValue;
	public float fmeasPpmValue;
	public int ierrMain;
	public int igain;
}

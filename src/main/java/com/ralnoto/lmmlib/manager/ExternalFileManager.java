package com.ralnoto.lmmlib.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasData;
import com.ralnoto.lmmlib.data.SettingData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

/** 
 * ExternalFileManager class. 
 * <p>
 * A utility class that manages external files.</p>
 */
public class ExternalFileManager {
	
	private static final boolean D = true;
	private static final String TAG = "ExternalFileManager";
	
	/**
	 * Appended to the external storage root path; every measurement folder is created below it.
	 */
	public static final String app_dir = "/Android/data/Gas Viewer/";
	public static final String __CSV			= ".csv";
	public static final String unable_to_sdcard	= "Unable to sdcard";
	
	public static final String image_file_type = ".jpeg";
	public static final String camera_file_type = ".jpg";
	public static final String text_file_type = __CSV;
	
	public static final String __SLASH = "/";
	public static final String __UDBAR = "_";
	public static final String __CM = ",";
	public static final String __LF = "\n";
	public static final String __EMPTY = "";
	
	// File types
	public static final int MEAS_DATA = 1;
	public static final int LOCATION_DATA = 2;
	public static final int CAMERA_DATA = 3;
	public static final int ETC_DATA = 4;
	
	public static final String csv_header_date					= "yyyy/mm/dd hh:mm:ss.s";
	public static final String csv_header_no					= "No";
	public static final String csv_header_intensity			= "Intensity";
	public static final String csv_header_measured_value		= "Measured Value";
	public static final String csv_header_error				= "Error";
	public static final String csv_header_location				= "Location";
	public static final String csv_header_alarm_level			= "Alarm Level :";
	public static final String csv_header_storage_cycle		= "Storage cycle [sec] :";
	public static final String csv_header_average				= "Average :";
	public static final String csv_header_unit					= "Unit :";
	public static final String csv_header_distance			= "Distance [m] :";
	
	/**
	 * Set by createFile(Context, Date); the save and delete methods for the current file all rely
	 * on these.
	 */
	public static String FolderPath = null;
	public static String FileName = null;
	public static String orgFileName = null;
	
	public static Date StartDate = null;
	public static int iSuffixIndex = 0;
	
	/**
	 * Shared by createHeader and the createMeas methods; each clears it first and returns a copy
	 * made by substring(0).
	 */
	public static StringBuffer writeStrBuffer = new StringBuffer(1024);
	public static StringBuffer readStrBuffer = new StringBuffer();
	
	/**
	 * Check if it is possible to access external storage.
	 * <p>
	 * Result
	 * <br> true:it is possible to access ( = external storage is mounted ). 
	 * <br> false:Can not access external storage.</p>
	 * @param context
	 * @return boolean
	 */
	public static boolean isSdcardEnable(Context context) {
		boolean result = true;
		
		// Any storage state other than mounted counts as unavailable, and the user is told by a
		// toast.
		if ( !Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED) ) {
			result = false;
			Toast.makeText(context, unable_to_sdcard, Toast.LENGTH_LONG).show();
		}
		
		return result;
	}
	
	/**
	 * Acquires the path to the root directory for file storage of the application.
	 * 
	 * @param context
	 * @return String rootPath
	 */
	public static String getRootPath(Context context) {
		String result = 
				Environment.getExternalStorageDirectory().getPath() + app_dir;
		
		return result;
	}
	
	/**
	 * Create a root directory for storing file application.
	 * 
	 * @param context
	 */
	public static void createRootFolder(Context context) {
		String rootPath = ExternalFileManager.getRootPath(context);
		mkDir(rootPath);
	}

	/** 
	 * Creates a directory. 
	 * 
	 * @param path
	 * The path and the folder name 
	 */
	public static void mkDir(String path) {
		// mkdir creates only the last level, so the parent must already exist; createRootFolder
		// must run before createFile.
		File dir = new File(path);
		
		if (!dir.isDirectory()) {
			if ( !dir.mkdir() ) {
				Log.e(TAG, "mkDir Error : " + path);
			}
		}
	}
	
	/** 
	 * Deletes a specified directory.
	 * 
	 * @param path
	 * The path and the folder name to be deleted. 
	 * @return boolean
	 */
	public static boolean rmDir(String path) {
		// Returns true when the path is not a directory. delete fails, and false is returned, if
		// the directory still holds files.
		boolean result = true;
		File dir = new File(path);
		
		if (dir.isDirectory()) {
			result = dir.delete();
		}
		
		return result;
	}
	
	/**
	 * Acquire the file in the specified directory list. 
	 * 
	 * @param path
	 * The directory to be acquired the file list. 
	 * @return File[]
	 */
	public static File[] getFileList(String path) {
		File dir = new File(path);
		// listFiles gives null when the path is not a readable directory.
		File[] files = dir.listFiles();
		
		return files;
	}
	
	/**
	 * Acquires a list of folders in the application management directory.
	 * 
	 * @param context
	 * @return File[]
	 */
	public static File[] getFolderList(Context context) {
		String path = ExternalFileManager.getRootPath(context);
		File[] files = getFileList(path);
		
		return files;
	}
	
	/**
	 * Create text file.
	 * 
	 * @param context
	 * @param date
	 * measurement start date
	 */
	public static void createFile(Context context, Date date) {
		// Starts a new measurement: it fixes the folder and base name and resets the suffix
		// counter used by createFile(Context).
		orgFileName = Utility.fileDateToString(date);
		FolderPath = ExternalFileManager.getRootPath(context) + orgFileName;
		mkDir(FolderPath);
		iSuffixIndex = 0;
		// E.g. a base name X gives folder X and file X.csv; later rollovers give X_1.csv, X_2.csv
		// and so on.
		FileName = orgFileName + text_file_type;
		
		Toast.makeText(context, FileName, Toast.LENGTH_LONG).show();
		try {
			String filePath = FolderPath + __SLASH + FileName;
			saveText(filePath, createHeader(context));
		} catch (Exception e) {
			Log.e(TAG, "creatFile()", e);
			// The readings that follow cannot be stored either, so the user is told.
			Toast.makeText(context, unable_to_sdcard, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Requires an earlier createFile(Context, Date), because orgFileName and FolderPath come from
	 * it. The counter is incremented before use, so the first rollover is _1.
	 */
	public static void createFile(Context context) {
		FileName = orgFileName + __UDBAR + String.valueOf(++iSuffixIndex) 
				+ text_file_type;
		
		Toast.makeText(context, FileName, Toast.LENGTH_LONG).show();
		try {
			String filePath = FolderPath + __SLASH + FileName;
			saveText(filePath, createHeader(context));
		} catch (Exception e) {
			Log.e(TAG, "creatFile()", e);
			// The readings that follow cannot be stored either, so the user is told.
			Toast.makeText(context, unable_to_sdcard, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Saves the string to a specified file.
	 * 
	 * @param fileName
	 * @param str
	 * The character string to be saved.
	 * @throws IOException
	 * <br>Does not have permissions.
	 * <br>External storage mount state does not allow write access.
	 */
	public static void saveText(String fileName, String str) throws IOException {
		FileOutputStream output = null;
		
		try {
			// Opened in append mode, so calling createFile twice for the same name writes a second
			// header into the same file.
			output = new FileOutputStream(fileName, true);
			// Encoded with the platform default charset.
			output.write(str.getBytes(), 0, str.getBytes().length);
			output.flush();
		} finally {
			if (output != null)  output.close();
		}
	}
	
	/**
	 * Reads the entire contents of the file.
	 * 
	 * @param fileName
	 * @return String
	 * the entire contents of the file
	 * @throws IOException
	 */
	public static String loadText(String fileName) throws IOException {
		FileInputStream input = new FileInputStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		
		readStrBuffer.setLength(0);
		
		while (true) {
			String line = reader.readLine();
			if (line == null)  break;
			// Every line, including the last one, gets a trailing line feed.
			readStrBuffer.append(line + __LF);
		}
		
		reader.close();
		input.close();
		return readStrBuffer.substring(0);
	}
	
	public static ArrayList<String> readCsv(String fileName) throws IOException {
		FileInputStream input = new FileInputStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		ArrayList<String> arrayList = new ArrayList<String>();
		
		while (true) {
			String line = reader.readLine();
			if (line == null)  break;
			arrayList.add(line);
		}
		
		reader.close();
		input.close();
		return arrayList;
	}
	
	/**
	 * Read image data from file stream.
	 * 
	 * @param fileName
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] loadImg(String fileName) throws IOException {
		FileInputStream input = new FileInputStream(fileName);
		// The buffer size is taken from available() and filled by a single read.
		byte[] buf = new byte[input.available()];
		BufferedInputStream reader = new BufferedInputStream(input);
		reader.read(buf);
		input.close();
		return buf;
	}
	
	/** 
	 * Deletes the text file for the current task.
	 */
	public static void deleteText() {
		if (FileName != null) {
			File file = new File(FolderPath + __SLASH + FileName);
			file.delete();
		}
	}
	
	/**
	 * Deletes the specified text file.
	 * 
	 * @param filename
	 * The path and the file name to be deleted.
	 */
	public static void deleteText(String filename) {
		if (filename != null) {
			File file = new File(filename);
			file.delete();
		}
	}
	
	/**
	 * Deletes the current working directory .
	 */
	public static void deleteFolder() {
		// Only direct children are deleted, so a subdirectory that is not empty makes the final
		// delete fail. A FolderPath that is no readable directory lists nothing.
		File[] fileList = getFileList(FolderPath);
		if (fileList != null) {
			for (File file : fileList) {
				file.delete();
			}
		}
		File dir = new File(FolderPath);
		dir.delete();
	}
	
	/**
	 * Deletes the specified directory.
	 * 
	 * @param folderpath
	 * The directory path to be deleted.
	 */
	public static void deleteFolder(String folderpath) {
		// null when the path is no readable directory, e.g. already deleted
		File[] fileList = getFileList(folderpath);
		if (fileList != null) {
			for (File file : fileList) {
				file.delete();
			}
		}
		File dir = new File(folderpath);
		dir.delete();
	}
	
	/**
	 * Copy the specified file.
	 * 
	 * @param srcPath
	 * Since the path of the copy source.
	 * @param disPath
	 * Since the path of the copy destination.
	 * @throws Exception
	 */
	public static void copyFile(String srcPath, String disPath) throws Exception {
		File srcFile = new File(srcPath);
		File disFile = new File(disPath);
		FileInputStream input = new FileInputStream(srcFile);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(disFile);
			FileChannel srcChannel = input.getChannel();
			FileChannel disChannel = output.getChannel();
			// Copies the whole source in one transfer, starting at offset 0.
			srcChannel.transferTo(0, srcChannel.size(), disChannel);
			
			srcChannel.close();
			disChannel.close();
		} finally {
			input.close();
			if (output != null)  output.close();
		}
	}
	
	/**
	 * Change the name of the specified file.
	 * 
	 * @param path
	 * 
	 * @param newPath
	 * 
	 * @return Boolean
	 */
	public static boolean rename(String path, String newPath) {
		File file = new File(path);
		File newfile = new File(newPath);
		
		return file.renameTo(newfile);
	}
	
	/**
	 * Determines whether the specified file exists.
	 * 
	 * @param path
	 * @return boolean
	 */
	public static boolean isExists(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Returns the filename of the text file of the current.
	 */
	public static String getFileName() {
		String result = __EMPTY;
		
		if (FileName != null)  result = FileName;
		
		return result;
	}
	
	/**
	 * Save image data to file stream.
	 * 
	 * @param fileName
	 * @param bitmap
	 * @throws IOException
	 */
	public static void saveImg(String fileName, Bitmap bitmap) 
			throws IOException {
		FileOutputStream output = new FileOutputStream(fileName);
		// Quality 100. The bitmap is recycled afterwards, so the caller must not use it after this
		// call.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		output.flush();
		output.close();
		
		bitmap.recycle();
	}
	
	/**
	 * Gets the bitmap data from the file stream.
	 * 
	 * @param fileName
	 * @throws IOException
	 * @return Bitmap
	 */
	public static Bitmap loadBitmap(String fileName) throws IOException {
		Bitmap bitmap = null;
		FileInputStream input = new FileInputStream(fileName);
		bitmap = BitmapFactory.decodeStream(input);
		input.close();
		
		return bitmap;
	}
	
	/**
	 * Acquires the specified file size and the last modified date.
	 * 
	 * @param filename
	 * A complete path and file name
	 * @return String[]
	 * <br>Array of [num:0] and the file size.
	 * <br>Array of [num:1] last modified date.
	 */
	public static String[] getFileInfo(String filename) {
		String[] info = new String[2];
		
		try {
			File file = new File(filename);
			// Sizes under 1024 bytes show as 1KB. E.g. 2,560,000 bytes gives 2500, formatted with
			// locale grouping as "2,500KB".
			int val = (int)( file.length() / 1024.0 );
			if (val == 0)  val = 1;
			info[0] = String.format("%1$,dKB", val);
			
			long ldate = file.lastModified();
			info[1] = Utility.mapDateToString(new Date(ldate));
		} catch (Exception e) {
			Log.e(TAG, "getFileInfo()", e);
		}
		
		return info;
	}
	
	/**
	 * Get the date of last modification of the specified file.
	 * 
	 * @param filename
	 * A complete path and file name
	 * @return Long
	 */
	public static long getLastModified(String filename) {
		long ldate = 0;
		
		try {
			File file = new File(filename);
			ldate = file.lastModified();
		} catch (Exception e) {
			Log.e(TAG, "getLastModified()", e);
		}
		
		return ldate;
	}
	
	/**
	 * Sets the last modified date of the specified file.
	 * @param filename
	 * A complete path and file name
	 * @param ldate
	 */
	public static void setLastModified(String filename, long ldate) {
		try {
			File file = new File(filename);
			file.setLastModified(ldate);
		} catch (Exception e) {
			Log.e(TAG, "setLastModified()", e);
		}
	}
	
	/**
	 * Acquires the suffix of the specified file name.
	 * 
	 * @param filename
	 * @return String suffix string
	 */
	public static String getSuffix(String filename) {
		int point = filename.lastIndexOf(".");
		if (point != (-1)) {
			// Returns the suffix lowercased with its dot, e.g. "a.CSV" gives ".csv". A name
			// without a dot is returned unchanged and not lowercased.
			return filename.substring(point).toLowerCase();
		} else {
			return filename;
		}
	}
	
	/**
	 * Establish whether the specified file type.
	 * 
	 * @param context
	 * @param filename
	 * A file name, including the suffix.
	 * @return int file type
	 */
	public static int isFileType(Context context, String filename) {
		int result = ETC_DATA;
		
		String suffix = getSuffix(filename);
		// ".jpeg" and ".jpg" are told apart: the first means location images and the second camera
		// images. Everything else is ETC_DATA.
		if (text_file_type.equalsIgnoreCase(suffix)) {
			result = MEAS_DATA;
		} else if (image_file_type.equalsIgnoreCase(suffix)) {
			result = LOCATION_DATA;
		} else if (camera_file_type.equalsIgnoreCase(suffix)) {
			result = CAMERA_DATA;
		}
		
		return result;
	}
	
	/**
	 * Save the measured values for 100ms by measurement mode.
	 * 
	 * @param index
	 * @param date
	 * At the time of the notification from the device.
	 * @param data
	 */
	public static void saveMeas100ms(int index, Date date, MeasData data) {
		String strcsv = createMeas100ms(index, date, data);
		try {
			// Writes to the file chosen by the last createFile call; failures are only logged.
			String path = FolderPath + __SLASH + FileName;
			saveText(path, strcsv);
		} catch (Exception e) {
			Log.e(TAG, "saveMeas100ms()", e);
		}
	}
	
	public static void saveMeas500ms(int index, Date date, MeasData data) {
		String strcsv = createMeas500ms(index, date, data);
		try {
			String path = FolderPath + __SLASH + FileName;
			saveText(path, strcsv);
		} catch (Exception e) {
			Log.e(TAG, "saveMeas500ms()", e);
		}
	}
	
	public static void saveMeas(int index, Date date, int intensity_val, 
			int meas_val, int ierr) {
		String strcsv = createMeas(index, date, intensity_val, meas_val, ierr);
		try {
			String path = FolderPath + __SLASH + FileName;
			saveText(path, strcsv);
		} catch (Exception e) {
			Log.e(TAG, "saveMeas()", e);
		}
	}
	
	/**
	 * Generate the header string for the measurement data file.
	 * 
	 * @param context
	 * @return String
	 */
	private static String createHeader(Context context) {
		writeStrBuffer.setLength(0);
		
		writeStrBuffer.append(csv_header_alarm_level);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(SettingData.getsAlarmLevel());
		writeStrBuffer.append(__LF);
		
		writeStrBuffer.append(csv_header_storage_cycle);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(SettingData.getsStorageCycle());
		writeStrBuffer.append(__LF);
		
		writeStrBuffer.append(csv_header_average);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(SettingData.getsAverage());
		writeStrBuffer.append(__LF);
		
		writeStrBuffer.append(csv_header_unit);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(SettingData.getsUnit());
		writeStrBuffer.append(__LF);
		
		writeStrBuffer.append(csv_header_distance);
		writeStrBuffer.append(__CM);
		// Distance is written only in ppm mode; in ppm-m mode the field is left empty.
		if (SettingData.getUnit() == SettingData.UNIT_PPM) {
			writeStrBuffer.append(SettingData.getsDistance());
			writeStrBuffer.append(__LF);
		} else {
			writeStrBuffer.append(__LF);
		}
		// A blank line separates the settings block from the column header row.
		writeStrBuffer.append(__LF);
		
		writeStrBuffer.append(csv_header_no);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(csv_header_date);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(csv_header_intensity);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(csv_header_measured_value);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(csv_header_error);
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(csv_header_location);
		writeStrBuffer.append(__LF);
		
		return writeStrBuffer.substring(0);
	}
	
	/**
	 * Create a measurement data character string.
	 * 
	 * @param index
	 * @param date
	 * @param data
	 * @return String
	 */
	private static String createMeas100ms(int index, Date date, MeasData data) {
		// The Date passed in is changed in place; after the loop it holds the notification time
		// minus 100ms.
		writeStrBuffer.setLength(0);
		
		/* The first sample is dated 500ms before the notification time. */
		long ltime = (date.getTime() - 500) ;
		// Rows are timed t-500, t-400, ..., t-100 and numbered index to index+4.
		for (int i = 0; i < MeasData.SAMPLING_NUMS; i++) {
			/* The date to correct the time for each 100ms. */
			date.setTime(ltime);
			int intensity_val = (int)data.measArrayData[i].fvalue_1f;
			int meas_val = 
					(int)MeasDataManager.convertPpmPpmm(
							data.measArrayData[i].fvalue_2f_1f, data.foffset);
			// meas_val goes through convertPpmPpmm before getMeasVal, so the unit setting is
			// applied before the value is written.
			float fVal = MeasDataManager.getMeasVal(meas_val);
			writeStrBuffer.append(String.valueOf(index++));
			writeStrBuffer.append(__CM);
			writeStrBuffer.append(Utility.dateToString(date));
			writeStrBuffer.append(__CM);
			writeStrBuffer.append(String.valueOf(intensity_val));
			writeStrBuffer.append(__CM);
			writeStrBuffer.append(String.valueOf((int)fVal));
			writeStrBuffer.append(__CM);
			writeStrBuffer.append(String.valueOf(data.measArrayData[i].ierr));
			writeStrBuffer.append(__CM);
			// Add location information at the end of a measurement data.
			if (i == (MeasData.SAMPLING_NUMS - 1)) {
				writeStrBuffer.append(SettingData.getsLocation());
				writeStrBuffer.append(__LF);
			}
			else {
				writeStrBuffer.append(__LF);
			}
			ltime += 100;
		}
		return writeStrBuffer.substring(0);
	}
	
	private static String createMeas500ms(int index, Date date, MeasData data) {
		writeStrBuffer.setLength(0);
		
		// Uses the averaged main values rather than the 100ms slots, giving one row per
		// notification.
		float fVal = MeasDataManager.getMeasVal(data.fmeasValue);
		
		writeStrBuffer.append(String.valueOf(index));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(Utility.dateToString(date));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf((int)data.fmain_1f));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf((int)fVal));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf(data.ierrMain));
		writeStrBuffer.append(__CM);
		// Add location information at the end of a measurement data.
		writeStrBuffer.append(SettingData.getsLocation());
		writeStrBuffer.append(__LF);
		
		return writeStrBuffer.substring(0);
	}
	
	private static String createMeas(int index, Date date, int intensity_val, int meas_val, int ierr) {
		writeStrBuffer.setLength(0);
		
		float fVal = MeasDataManager.getMeasVal(meas_val);
		
		writeStrBuffer.append(String.valueOf(index));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(Utility.dateToString(date));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf(intensity_val));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf((int)fVal));
		writeStrBuffer.append(__CM);
		writeStrBuffer.append(String.valueOf(ierr));
		writeStrBuffer.append(__CM);
		// Add location information at the end of a measurement data.
		writeStrBuffer.append(SettingData.getsLocation());
		writeStrBuffer.append(__LF);
		
		return writeStrBuffer.substring(0);
	}
	
}

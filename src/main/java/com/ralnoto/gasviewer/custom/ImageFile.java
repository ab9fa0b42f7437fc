/*
 * Mutable holder for one image file's path, name, timestamp, size, bitmap and selection flag.
 */
package com.ralnoto.gasviewer.custom;

import android.graphics.Bitmap;

import java.util.Date;

/** Data of image file */
public class ImageFile {
	public String path = null;
	public String filename = null;
	public Date timestamp = null;
	public int size;
	public Bitmap bmp = null;
	public boolean select = false;
}

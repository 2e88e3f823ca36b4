package com.taldavel.mobile.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper {

	/** Rotate a bitmap according to the EXIF orientation stored in the given file, if any.
	 * Returns the original bitmap when the file has no orientation or cannot be read.
	 */
	public static Bitmap rotateBasedOnOrientation(String fileName, Bitmap bitmap){
		try {
				ExifInterface exif = new ExifInterface(fileName);
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				Bitmap verifiedBitmap;
				if (orientation != null) verifiedBitmap = rotateBasedOnValue(Integer.parseInt(orientation), bitmap);
				else {
					verifiedBitmap = bitmap;
					LogFile.i(String.format("EXHE:NoEXIF"));
				}
				return verifiedBitmap;
		} catch (IOException e) {
			LogFile.e(e);
			return bitmap;
		}
	}
	
	/**
	 * Only the three pure rotations are handled. Normal, mirrored and transposed orientations keep
	 * rotate at 0, and the bitmap comes back unchanged.
	 */
	public static Bitmap rotateBasedOnValue(int orientation, Bitmap bitmap){
		int rotate=0;
		switch (orientation){
			case ExifInterface.ORIENTATION_ROTATE_90: rotate=90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: rotate=180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: rotate=270; break;
		}
		try{
			LogFile.i(String.format("EXHE:Rotation:%d/%d", orientation, rotate));
			if (rotate!=0){
				Matrix m = new Matrix();
				m.postRotate(rotate);
				// This creates a new bitmap, and for 90 and 270 degrees the width and height swap:
				// 640x480 becomes 480x640. The input bitmap is not recycled here. If creation
				// throws, the input bitmap is returned as it was.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}
		}
		catch(Exception es){
			LogFile.e(es);
		}
		return bitmap;		
	}
}

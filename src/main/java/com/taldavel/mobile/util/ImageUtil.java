package com.taldavel.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUtil {
	/**
	 * Composites an overlay image onto a base image.
	 * 
	 * @param base base image
	 * @param overlay overlay image
	 * @return The result of compositing the overlay on top of the base image.
	 */
	public static Bitmap compositeBitmaps(byte[] base, byte[] overlay) {
		Bitmap baseBmp;
		Bitmap overlayBmp;
		
		baseBmp = ImageUtil.decodeBitmap(base);
		overlayBmp = ImageUtil.decodeBitmap(overlay);
		return ImageUtil.compositeBitmaps(baseBmp, overlayBmp);
	}
	
	/**
	 * Convert the byte array to a bitmap.
	 * 
	 * @param data byte array data representing a bitmap
	 * @return the bitmap
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		// BitmapFactory returns null when the bytes aren't a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	private static byte[] encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(compressFormat, quality, baos);
			baos.flush();
			
			byte[] retVal = baos.toByteArray();
			baos.close();
			
			return retVal;
		}
		catch (IOException ex) {
			LogFile.e(ex);
			return null;
		}
	}
	
	/**
	 * Takes a bitmap and converts it in png format so it can be stored as a png file in an Android application storage.
	 * 
	 * @param bitmap The bitmap to transform.
	 * @return Byte array of the resulting png file.
	 */
	public static byte[] encodeBitmapForInternalStorage(Bitmap bitmap) {
		// PNG is lossless, so the quality value 100 has no effect.
		return encodeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
	}
	
	/**
	 * Takes a bitmap and converts the bitmap to a jpg byte array so it can be transmitted.
	 * 
	 * @param bitmap The bitmap to transform.
	 * @return Byte array of the resulting jpg file.
	 */
	public static byte[] encodeBitmapForTransmission(Bitmap bitmap) {
		// JPEG at quality 90 gives a smaller file, but it is lossy and drops any alpha channel.
		return encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG, 90);
	}
	
	/**
	 * Resize the bitmap to a maximum dimension of the desired amount in
	 * size. Maintains proportionality.
	 * 
	 * @param bmp The bitmap to resize.
	 * @param resample The maximum dimension of the resize.
	 * @return The resized bitmap.
	 */
	public static Bitmap resizeBitmap(Bitmap bmp, int resample) {
		// Scales by the smaller of the two ratios, so the longer side becomes resample and the
		// aspect ratio is kept. A 1280x960 bitmap with 640 gives scale 0.5, so 640x480. A smaller
		// bitmap is enlarged.
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		float scaleW = (float)resample / (float)width;
		// The float numerator makes this a float division even though height stays an int.
		float scaleH = (float)resample / height;
		float scale = (scaleH < scaleW) ? scaleH : scaleW;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}

	public static Bitmap resizeBitmapForEmployeePhoto(Bitmap bitmap) {
		return resizeBitmap(bitmap, 98);
	}

	public static Bitmap resizeBitmapForEquipmentPhoto(Bitmap bitmap) {
		return resizeBitmap(bitmap, 320);
	}
	
	public static Bitmap resizeBitmapForFaceFrontPhoto(Bitmap bitmap) {
		return resizeBitmap(bitmap, 120);
	}
	
	/**
	 * Resize the field note bitmap so the max dimension is 640px.
	 */
	public static Bitmap resizeBitmapForFieldNotePhoto(Bitmap bitmap) {
		return resizeBitmap(bitmap, 640);
	}
	
	public static Bitmap resizeBitmapForSiteHub(Bitmap bitmap) {
		return resizeBitmap(bitmap, 240);
	}
	
	/**
	 * Rotate a bitmap object around its center by the desired amount of degrees.
	 * 
	 * @param bitmap The bitmap object to rotate.
	 * @param degrees The number of degrees to rotate the object.
	 * @return The result of rotating the object.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		// Rotate the image
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For angles that aren't multiples of 90, the result grows to the rotated bounds; 45
		// degrees on 100x100 gives about 142x142.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Composites the overlay image onto the base image.
	 * 
	 * @param base base image
	 * @param overlay overlay image
	 * @return The result of compositing the overlay on top of the base image.
	 */
	public static Bitmap compositeBitmaps(Bitmap base, Bitmap overlay) {
		// The result takes the base's size and config. The overlay is drawn at the top-left
		// without scaling, and any part beyond the base's bounds is clipped.
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
		Canvas canvas = new Canvas(result);
		
		canvas.drawBitmap(base, 0, 0, new Paint());
		canvas.drawBitmap(overlay, 0, 0, new Paint());
		
		return result;
	}
}

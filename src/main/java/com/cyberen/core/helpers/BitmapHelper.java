/*
 * Thin wrappers over BitmapFactory that decode a bitmap from a file path or from a whole byte
 * array, giving null when the data cannot be decoded.
 */
package com.cyberen.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	private static final String TAG = "BitmapHelper";

	public static Bitmap decodeBitmapPath(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}

	public static Bitmap decodeByteArray(byte[] fileContent) {
		return BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length);
	}

}

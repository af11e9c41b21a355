package com.zalralor.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Colour arithmetic and bitmap helpers. Colours are packed ARGB ints; bitmap helpers return new
 * bitmaps and leave their sources alone.
 */
public class GraphicsHelper {

	public static final String TAG = GraphicsHelper.class.getName();

	/** Width, in points, of the screen the backend's layout sizes are designed for. */
	private static final int DESIGN_WIDTH = 320;

	/**
	 * @return the colour as "#AARRGGBB", the form Color.parseColor reads
	 */
	public static String RgbToHex(int alpha, int red, int green, int blue) {
		// Each component is masked to its low byte, so out-of-range values wrap instead of
		// widening the string; 300 becomes 2C.
		return String.format(Locale.US, "#%02X%02X%02X%02X", alpha & 0xFF, red & 0xFF, green & 0xFF, blue & 0xFF);
	}

	public static int RgbToInt(int alpha, int red, int green, int blue) {
		// Masking keeps each component in its own byte; RgbToInt(255, 255, 0, 0) is 0xFFFF0000,
		// which is a negative int.
		return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	public static int getAlpha(int color) {
		// Unsigned shift, so an opaque colour gives 255 and not -1.
		return color >>> 24;
	}

	/**
	 * @return the colour with its alpha replaced by alpha (0-255)
	 */
	public static int changeAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * @return the colour without its alpha as "#RRGGBB", e.g. for CSS
	 */
	public static String removeAlpha(int color) {
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}

	/**
	 * @return the perceived brightness of the colour, 0 (black) to 255 (white)
	 */
	public static int getBrightness(int color) {
		// The weights add up to 1000, so white gives 255; pure red gives 255 * 299 / 1000 = 76.
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}

	/**
	 * Lightens (change > 0) or darkens (change < 0) a colour: change is added to its HSL lightness
	 * (0-1, clamped). Hue, saturation and alpha are kept.
	 */
	public static int changeLightness(int color, float change) {
		float r = Color.red(color) / 255f;
		float g = Color.green(color) / 255f;
		float b = Color.blue(color) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float h = 0f;
		float s = 0f;
		float l = (max + min) / 2f;
		// A grey (max == min) keeps hue and saturation at 0, which also avoids dividing by zero.
		if (max != min) {
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 when green is below blue keeps the hue positive before the division by
				// 6.
				h = (g - b) / d + (g < b ? 6f : 0f);
			} else if (max == g) {
				h = (b - r) / d + 2f;
			} else {
				h = (r - g) / d + 4f;
			}
			// The hue is now a fraction of the colour circle, 0 to 1.
			h /= 6f;
		}
		// Mid grey (l 0.5) with change 0.25 gives 0.75; a change of 1 gives white from any colour.
		l = Math.max(0f, Math.min(1f, l + change));

		// p and q bound the channel values; with s 0 both equal l, so a grey stays grey.
		float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
		float p = 2f * l - q;
		int red = Math.round(hueToRgb(p, q, h + 1f / 3f) * 255f);
		int green = Math.round(hueToRgb(p, q, h) * 255f);
		int blue = Math.round(hueToRgb(p, q, h - 1f / 3f) * 255f);
		return RgbToInt(getAlpha(color), red, green, blue);
	}

	private static float hueToRgb(float p, float q, float t) {
		// h plus or minus a third can fall outside 0-1, so t is wrapped back into it.
		if (t < 0f) t += 1f;
		if (t > 1f) t -= 1f;
		if (t < 1f / 6f) return p + (q - p) * 6f * t;
		if (t < 1f / 2f) return q;
		if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
		return p;
	}

	/**
	 * @return size (in dp) in pixels for the device's density
	 */
	public static int getScaledSizeBasedOnDensity(int size, Context context) {
		// 10 dp at density 1.5 gives 15 px.
		return Math.round(size * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Scales a width designed for a 320 point wide screen to the device's portrait width.
	 */
	public static int getScaledWidthBasedOnDisplay(int width, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The shorter side is used, so the result is the same in landscape and portrait.
		int displayWidth = Math.min(dm.widthPixels, dm.heightPixels);
		// Multiplying before dividing keeps integer precision; 160 on a 720 px wide device gives
		// 160 * 720 / 320 = 360.
		return width * displayWidth / DESIGN_WIDTH;
	}

	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Shrinks a bitmap, keeping its aspect ratio, so that it fits the screen's longer side; a
	 * bitmap that already fits is returned as is.
	 */
	public static Bitmap getScaledBitmap(Bitmap bitmap) {
		// System metrics, so no Context is needed.
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= max && height <= max) {
			return bitmap;
		}
		// A 4000x3000 bitmap with a longest screen side of 1920 scales by 0.48 to 1920x1440.
		float scale = (float) max / Math.max(width, height);
		// Math.max(1, ...) keeps a very thin bitmap from rounding to a zero size, which
		// createScaledBitmap rejects.
		return getScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
	}

	/**
	 * @return a copy of the bitmap rotated clockwise by degrees
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// Whole turns, negative ones included, return the source itself rather than a copy.
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * @return a copy of the bitmap with all four corners rounded by radius pixels
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		return getRoundedCornerBitmap(bitmap, new float[] { radius, radius, radius, radius });
	}

	/**
	 * @param radii four corner radii in pixels, top-left, top-right, bottom-right, bottom-left
	 *            (or eight values, an x and y radius per corner in that order)
	 * @return a copy of the bitmap with its corners rounded, transparent outside them
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float[] radii) {
		float[] corners = radii;
		// Path.addRoundRect takes an x and a y radius per corner, so each single radius is
		// doubled; {4, 8, 8, 4} becomes {4, 4, 8, 8, 8, 8, 4, 4}.
		if (radii.length == 4) {
			corners = new float[8];
			for (int i = 0; i < 4; i++) {
				corners[2 * i] = radii[i];
				corners[2 * i + 1] = radii[i];
			}
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), corners, Path.Direction.CW);
		// The rounded shape is drawn first as the mask; SRC_IN then keeps the bitmap's pixels only
		// where the mask is opaque.
		canvas.drawPath(path, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Adds a mirrored, fading reflection below the image.
	 * 
	 * @param gap pixels between the image and its reflection
	 * @param reflectionRatio height of the reflection as a fraction of the image's height
	 */
	public static Bitmap makeRefelctedImageView(Bitmap original, int gap, float reflectionRatio) {
		int width = original.getWidth();
		int height = original.getHeight();
		// At least one row and at most the image's height; a ratio of 0.5 on a 200 px image gives
		// 100 rows.
		int reflectionHeight = Math.max(1, Math.round(height * reflectionRatio));
		if (reflectionHeight > height) {
			reflectionHeight = height;
		}

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// Takes the bottom reflectionHeight rows and flips them, so the image's bottom edge meets
		// the top of the reflection.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		Bitmap output = Bitmap.createBitmap(width, height + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + gap, null);
		// The flipped copy is only needed until it has been drawn into output.
		reflection.recycle();

		// Fade the reflection from 44% opacity to nothing.
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + gap, 0, output.getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		// DST_IN scales the alpha of the pixels already drawn by the gradient's alpha and leaves
		// their colours.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, output.getHeight(), fade);
		return output;
	}

	/**
	 * Draws overlay over base, stretched to base's size.
	 * 
	 * @param recycleBase recycle base once drawn
	 * @param recycleOverlay recycle overlay once drawn
	 * @return a new bitmap of base's size
	 */
	public static Bitmap compositeBitmaps(Bitmap base, Bitmap overlay, boolean recycleBase, boolean recycleOverlay) {
		int width = base.getWidth();
		int height = base.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(base, 0, 0, null);
		// A null source rect draws all of overlay, stretched to base's bounds; the filter flag
		// smooths the stretch.
		canvas.drawBitmap(overlay, null, new RectF(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		// Recycling comes only after both draws; a recycled input must not be used by the caller
		// afterwards.
		if (recycleBase) {
			base.recycle();
		}
		if (recycleOverlay) {
			overlay.recycle();
		}
		return output;
	}
}

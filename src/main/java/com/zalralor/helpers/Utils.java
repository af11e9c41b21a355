/*
 * Collects static helpers used across the app: intent and package lookups, network checks, view
 * cleanup, screen and density measurements, string and number checks, file helpers, and rewriting
 * of image URLs. The URL helpers share one scheme. Each first requires Validator.isMoroImageUrl,
 * splits the URL on "/", and reads the fifth token as a "W-H" size and the sixth as a scale type.
 * It then edits tokens, joins them back with "/", and on a parse failure logs through Logger and
 * returns its input unchanged. Several helpers take no Context and read it from AppContext.get().
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.constants.AppSections;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class Utils {

	public static final String TAG = Utils.class.getName();

	/**
	 * True when at least one activity matches the action and URI under MATCH_DEFAULT_ONLY, so an
	 * intent built the same way can be started without an unresolved-intent failure.
	 */
	public static boolean isIntentAvailable(Context context, String action, Uri uri) {
		PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(action, uri);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	/**
	 * Only checks launcher activities, so a package with no launcher entry is reported as not
	 * installed; the name comparison ignores case.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

	    for (ResolveInfo info : pkgAppsList) {
	    	if (info.activityInfo.packageName.equalsIgnoreCase(packagename)) {
	    		return true;
	    	}
	    }
	    return false;
	}

	public static boolean isStyleOn(int styleBits, int styleToCheck) {
		// True only when every bit of styleToCheck is set: bits 0b0110 with check 0b0010 gives
		// true, with 0b0011 gives 0b0010 != 0b0011, so false. A check of 0 is always true.
		return (styleToCheck == (styleBits & styleToCheck));
	}

	public static void sleep(int delay) {
		try {
			// An interruption ends the sleep early and is swallowed; Thread.sleep clears the
			// thread's interrupted flag when it throws, so callers cannot see it.
			Thread.sleep(delay);
		} catch (InterruptedException e) {}
	}

	/**
	 * A null bundle or a missing key both give false, never an exception.
	 */
	public static boolean hasExtra(Bundle extras, String key, String val) {
		return extras != null
		&& extras.getString(key) != null
		&& extras.getString(key).equals(val);
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, hence the null check before
		// isConnected.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports only the Wi-Fi interface, so a device connected solely over mobile data returns
		// false here while isNetworkUp returns true.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Unbinds background drawables recursively and removes child views to save memory
	 * 
	 * @param view -
	 *            pass the view given when a screen loads
	 */
	public static void unbindBackgroundDrawables(View view) {
		if (view.getBackground() != null) {
			// The drawable's callback is cleared before the background is dropped so the drawable
			// no longer holds a reference to this view.
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children are unbound before removeAllViews below; removing first would leave the
				// loop with no children to visit.
				unbindBackgroundDrawables(((ViewGroup) view).getChildAt(i));
			}

			((ViewGroup) view).removeAllViews();
		}
	}

	public static boolean isAvailableOffline(String section) {
		// Matching uses contains, so any section string that merely includes one of these
		// constants is blocked. For a match it raises the not-available-offline toast and returns
		// false; every other section returns true.
		if (section.contains(AppSections.BROWSER_INTENT)
				|| section.contains(AppSections.USER_ACCOUNT)
				|| section.contains(AppSections.USER_PROFILE)
				|| section.contains(AppSections.LIVESTREAM)
				|| section.contains(AppSections.STORE)
				|| section.contains(AppSections.LINKS)
				|| section.contains(AppSections.VIDEOS)
				|| section.contains(AppSections.USTREAM)
				|| section.contains(AppSections.PLAYLIST)
				|| section.contains(AppSections.SPORTS_SCHEDULE)
				|| section.contains(AppSections.SPORTS_STANDINGS)
				|| section.contains(AppSections.ROSTER)
				|| section.contains(AppSections.TOP_USERS)) {
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	/**
	 * Adjust the URL for an image so that its larger dimension is no larger than max
	 * @return adjusted url
	 */
	public static String capSizeForImageUrl(String originalUrl, int max) {
		String lOrig = new String(originalUrl);
		StringBuffer newUrl = new StringBuffer();

		if (Validator.isMoroImageUrl(lOrig)) {

			try {

				// For a URL such as the one shown in Validator, tokens are scheme, empty, host,
				// id, "full", size, scale type and file name, so index 4 is the size and index 5
				// the scale type.
				String [] tokens = lOrig.split("/");

				//FIRST we will get the SIZE FOR THE IMAGE
				String [] dims = tokens[4].split("-");
				BigDecimal w = new BigDecimal(dims[0]);
				BigDecimal h = new BigDecimal(dims[1]);

				BigDecimal diffPercent = null;
				BigDecimal max_bd = new BigDecimal(max);

				// BASE SIZING ON THE LARGER SIDE...
				if (h.compareTo(max_bd) == 1 && h.compareTo(w) >= 0) {
					// The shrink fraction comes from height when height is over max and not smaller
					// than width, otherwise from width; the same fraction is then applied to both sides to keep the
					// aspect ratio. Example: 800-600 with max 400 gives (800-400)/800 = 0.500, so
					// the result is 400-300.
					diffPercent = h.subtract(max_bd).divide(h, 3,BigDecimal.ROUND_HALF_UP);
				} else if (w.compareTo(max_bd) == 1) {
					// Width-based case, reached when height is not both over max and at least the
					// width. Example: 1000-500 with max 400 gives 600/1000 = 0.600, so the result
					// is 400-200. If neither side exceeds max, diffPercent stays null and the size
					// is kept.
					diffPercent = w.subtract(max_bd).divide(w, 3,BigDecimal.ROUND_HALF_UP);
				}

				if (diffPercent != null) {
					// The shrink amount is rounded to whole pixels before subtracting; the sizes
					// came from digit strings with scale 0, so they print as plain integers in the
					// rebuilt token.
					w = w.subtract(w.multiply(diffPercent).setScale( 0, BigDecimal.ROUND_HALF_UP));
					h = h.subtract(h.multiply(diffPercent).setScale( 0, BigDecimal.ROUND_HALF_UP));
				}

				// Joining with "/" turns the empty token back into the "//" after the scheme.
				tokens[1] = "";
				tokens[4] = w + "-" + h;
				// The scale type is always forced to "spng" here, whatever the URL had before.
				tokens[5] = "spng";
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0) {
						newUrl.append("/");
					}
					newUrl.append(token);
				}
				lOrig = newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to cap size for URL: " + lOrig );
			}
		}

		return lOrig;
	}

	public static int getMaxImageDim(String url) {
		// Each lookup returns -1 on failure, so the result is -1 only when both fail; if one
		// fails, the other side's value is returned.
		int w = getWidthImageDim(url);
		int h = getHeightImageDim(url);
		return Math.max(w, h);
	}

	public static String changeScaleType(String originalUrl, String newScaleType) {
		String lOrig = new String(originalUrl);
		StringBuffer newUrl = new StringBuffer();

		if (Validator.isMoroImageUrl(lOrig)) {

			try {

				String [] tokens = lOrig.split("/");

				//FIRST we will get the SIZE FOR THE IMAGE
				String [] dims = tokens[4].split("-");

				tokens[1] = "";
				// The size is rebuilt from its two parts, so only the first two dash-separated
				// values are kept; only the scale token changes meaning.
				tokens[4] = dims[0] + "-" + dims[1];
				tokens[5] = newScaleType;
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0) {
						newUrl.append("/");
					}
					newUrl.append(token);
				}
				lOrig = newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to change scale type for URL: " + lOrig );
			}
		}

		return lOrig;
	}

	public static String getScaleType(String originalUrl) {
		if (Validator.isMoroImageUrl(originalUrl)) {

			try {

				String [] tokens = originalUrl.split("/");
				// Returns "" for a non-matching URL or one with fewer than six tokens.
				return tokens[5];

			} catch (Exception e) {
				Logger.loge(TAG, "failed to get scale type for URL: " + originalUrl );
			}
		}
		return "";
	}

	public static String changeDimens(String originalUrl, int width, int height) {
		String lOrig = new String(originalUrl);
		StringBuffer newUrl = new StringBuffer();

		if (Validator.isMoroImageUrl(lOrig)) {

			try {

				String [] tokens = lOrig.split("/");
				tokens[1] = "";
				// Unlike capSizeForImageUrl, the scale-type token is left as it was.
				tokens[4] = String.valueOf(width) + "-" + String.valueOf(height);
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0) {
						newUrl.append("/");
					}
					newUrl.append(token);
				}
				lOrig = newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to change scale type for URL: " + lOrig );
			}
		}

		return lOrig;
	}

	public static Point calculateSize(Point sizeToFit, Point sizeToFitIn){
		BigDecimal bd_origW = new BigDecimal(sizeToFit.x);
		BigDecimal bd_origH = new BigDecimal(sizeToFit.y);

		BigDecimal bd_sizeToFitInW = new BigDecimal(sizeToFitIn.x);
		BigDecimal bd_sizeToFitInH = new BigDecimal(sizeToFitIn.y);

		// Both ratios are width over height at four decimal places; a zero y in either point makes
		// divide throw ArithmeticException.
		BigDecimal origAspectRatio = bd_origW.divide(bd_origH, 4, BigDecimal.ROUND_HALF_UP);
		BigDecimal fitInAspectRatio = bd_sizeToFitInW.divide(bd_sizeToFitInH, 4, BigDecimal.ROUND_HALF_UP);
		BigDecimal scale = new BigDecimal(1.00);
		Point size = new Point(sizeToFitIn.x, sizeToFitIn.y);

		// A container relatively wider than the image keeps its full height and scales the width
		// by height ratio. Example: 200x400 into 300x300 gives scale 0.75 and (150,300); 400x200
		// into 300x300 takes the else branch: scale 0.75, result (300,150).
		if (fitInAspectRatio.compareTo(origAspectRatio) == 1) {
			scale = bd_sizeToFitInH.divide(bd_origH, 4, BigDecimal.ROUND_HALF_UP);
			BigDecimal dWidth = new BigDecimal(sizeToFit.x);
			size.x = (int)Math.floor(dWidth.multiply(scale).doubleValue());
		} else {
			BigDecimal dHeight = new BigDecimal(sizeToFit.y);
			scale = bd_sizeToFitInW.divide(bd_origW, 4, BigDecimal.ROUND_HALF_UP);
			size.y = (int) Math.floor(dHeight.multiply(scale).doubleValue());
		}
		return size;
	}
	
	public static int getWidthImageDim(String url){
		if ( Validator.isMoroImageUrl(url))
			try {
				String[] dimTok = url.split("/")[4].split("-");
				String dim = dimTok[0];
				return Integer.valueOf(dim);
			} catch (Exception e) {
				Logger.loge(TAG, "failed to determine width diminsion for URL: " + url );
			}
		return -1;
	}
	
	public static int getHeightImageDim(String url){
		if ( Validator.isMoroImageUrl(url))
			try {
				String[] dimTok = url.split("/")[4].split("-");
				String dim = dimTok[1];
				return Integer.valueOf(dim);
			} catch (Exception e) {
				Logger.loge(TAG, "failed to determine height diminsion for URL: " + url );
			}
		return -1;
	}

	public static String replaceImageSize(DataRow row, String url, String replaceWithImgDimens){
		// Both String parameters are keys into the row, not values: one names the URL field, the
		// other a field holding a "W-H" size.
		String lOrig = row.getValue(url);
		if ( Validator.isMoroImageUrl(lOrig)) {
			try {
				StringBuffer newUrl = new StringBuffer();
				String [] tokens = lOrig.split("/");
				String [] newDims = row.getValue(replaceWithImgDimens).split("-");
				tokens[1] = "";
				tokens[4] = newDims[0] + "-" + newDims[1];
				tokens[5] = "spng";
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0) {
						newUrl.append("/");
					}
					newUrl.append(token);
				}
				lOrig = newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to replace image for URL: " + lOrig );
			}
		}
			
		return lOrig;
	}

	public static int getScreenOrientation(Context context) {
		Resources rez = context.getResources();
		int orientation = rez.getConfiguration().orientation;
		// Orientation 0 means undefined, so it falls back to comparing pixel sizes; a square
		// display counts as portrait.
		if (orientation <= 0) {
	        DisplayMetrics dm = rez.getDisplayMetrics();
	        orientation = dm.widthPixels > dm.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		}
		return orientation;
	}

	public static int getPreviewAvatarHeight(float percentageHeight) {
		int deviceHeight = getDeviceHeight(AppContext.get());
		// Height is a fraction of the display, truncated and capped at 400 px. Example: 1280 *
		// 0.27 = 345.6 gives 345; 1920 * 0.27 = 518.4 is capped to 400.
		return Math.min((int) (deviceHeight * (percentageHeight)), 400);
	}
	
	public static int getPreferredAvatarHeight() {
		float percentHeight = .27f; // Portrait
		if (isLandscapeMode(AppContext.get())) {
			percentHeight = .37f;
		}
		return getPreviewAvatarHeight(percentHeight);
	}

	public static int getRotation(Context appCtx) {
		WindowManager winMgr = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		return display.getRotation();
	}

	public static int getDeviceHeight(Context appCtx) {
		WindowManager winMgr = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Metrics follow the current rotation, so height and width swap when the device turns.
		return dm.heightPixels;
	}
	public static int getDeviceWidth(Context appCtx) {
		WindowManager winMgr = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		return dm.widthPixels;
	}
	
	public static boolean isLandscapeMode(Context context) {
		return (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	
	/**
	 * Test an input String, the method will determine if the val param is a numeric
	 *
	 * @param val
	 * @return
	 */
	public static boolean isNumeric(String val) {
		boolean result = false;
		try {
			// Only values in int range pass: "1.5", " 5", "2147483648" and null all give false
			// because parseInt throws for them.
			Integer.parseInt(val);
			result = true;
		} catch (Exception e) {
			// not numeric
		}
		return result;
	}

	public static boolean isEmpty(String val) {
		// Whitespace-only strings count as empty.
		return (val == null || val.trim().length() <= 0);
	}

	public static boolean isEmpty(List<?> list) {
		return (list == null || list.isEmpty());
	}

	public static boolean isEmpty(Hashtable<?, ?> table) {
		return table == null || table.isEmpty();
	}

	public static String getCurrencyDisplay(String attrVal) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		String zero = nf.format(0L); // used so no error is thrown
		// An invalid number formats as zero in the default locale's currency instead of throwing;
		// a valid one such as "12.5" is formatted with that locale's currency symbol and digits.
		if (!Utils.isEmpty(attrVal)) {
			try {
				new BigDecimal(attrVal);
			} catch (NumberFormatException e) {
				return zero;
			}
			zero = nf.format(new BigDecimal(attrVal));
		}
		return zero;
	}

	/**
	 * - copies an image file
	 * - orignal and copy names must be full path, including the extension
	 *
	 * @param orig
	 * @param copy
	 * @return
	 */
	public static boolean copyFile(String orig, String copy) {
		boolean success = true;
		try {
			// The image is decoded and re-encoded as PNG rather than copied byte for byte;
			// decodeFile returns null for an unreadable image, and the resulting exception is
			// caught and reported as false.
			Bitmap bitmap = BitmapFactory.decodeFile(orig);
			OutputStream outstream = new FileOutputStream(copy);
			success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
			outstream.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * - creates a file if it does not exist
	 * - only creates it when the top-level directory of the path already exists
	 *
	 * @param path
	 * @return boolean
	 */
	public static boolean ensureFileExists(String path) {

		boolean result = true;
		File file = new File(path);

		if (!file.exists()) {

			result = false; // default reult

			// The head is the path up to the second slash: for "/sdcard/app/x.txt" it is
			// "/sdcard". If that exists, the missing parents are created and then the file; a path
			// with no second slash returns false.
			int secondSlash = path.indexOf("/", 1); // 1 is the first char //secondSlash is the first directory
			if (secondSlash >= 1) {

				// as long as the head exists, create the file
				String directoryPath = path.substring(0, secondSlash);
				File directory = new File(directoryPath);
				if (directory.exists()) {

					// ensure all parent dirs exist
					file.getParentFile().mkdirs();

					try {
						result = file.createNewFile();
					} catch (IOException e) {
						// intentionally swallow
					}
				}
			}
		}

		return result;
	}

	public static boolean isTrue(String val) {
		// isTrue and isFalse are not complements: "yes" is neither, and null or blank is false for
		// isTrue but true for isFalse.
		return !isEmpty(val) && (val.equals("1") || val.equalsIgnoreCase("true"));
	}

	public static boolean isFalse(String val) {
		return isEmpty(val) || (val.equals("0") || val.equalsIgnoreCase("false"));
	}
	
	/**
	 * Nulls are not tollerated
	 */
	public static boolean isEqual(String s1, String s2) {
		// Two nulls compare as not equal.
		return s1 != null && s2 != null && s1.equals(s2);
	}

	public static boolean compareVersion(String currentVersion, String latestVersion) {

		String s1 = normalisedVersion(currentVersion);
		String s2 = normalisedVersion(latestVersion);

		// Each version part is right-aligned in a fixed-width field, so string order follows
		// numeric order: "1.2" becomes "   1   2" and "1.10" becomes "   1  10", and the space
		// sorts before "1", so 1.2 is older. A shorter version that is a prefix of the longer also
		// counts as older.
		int cmp = s1.compareTo(s2);
		return cmp < 0; // true if current is older than latest
	}

	public static String normalisedVersion(String version) {
		return normalisedVersion(version, ".", 4);
	}

	public static String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			// %Ns pads on the left to maxWidth characters; a part longer than that is kept whole,
			// which shifts the alignment.
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	public static int dpsToPixels(Context context, int dps) {
		// Adding 0.5 before truncation rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
		// px.
		return (int) ((dps * context.getResources().getDisplayMetrics().density) + 0.5f);
	}

	public static int dpsToPixels(int dps) {
		return dpsToPixels(AppContext.get(), dps);
	}

	public static String readStream(InputStream is) {
		String s = "";
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			// Bytes are decoded with the platform default charset; an IOException at any point
			// returns "" rather than the bytes read so far.
			s = bo.toString();
		} catch (IOException e) {
			// intentionally swallow
		}
		return s;
	}

	// Strips the app package prefix from the activity's string form
	public static String stripDevPkgName(Activity activity) {
		// Removes every occurrence of that literal prefix from the activity's toString output.
		return activity.toString().replace("com.zalralor.app_553.", "");
	}

	public static void finishActivity() {
		try {
			// A null current activity or any other exception ends in the catch and is only logged.
			Activity current = AppContext.currentActivity();
			current.finish();
			System.gc();// attempt to make room for more memory
		} catch (Exception e) {
			Logger.loge(TAG,"- OutOfMemory (trying to finish activity) - " + e.getMessage());
		}
	}

	/**
	 * - gzips the string as UTF-8
	 * - returns null for empty input or on failure
	 * @param str
	 * @return bytearrayoutputstream (compressed)
	 */
	public static ByteArrayOutputStream compress(String str) {

		try {
			// Blank and whitespace-only input return null like a failure; otherwise the returned
			// stream holds the complete gzip data after finish.
			if (!isEmpty(str)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				gzip.write(str.getBytes("UTF-8"));
				gzip.finish();
				gzip.close();
				return out;
			}
		} catch (IOException e) {
			Logger.logd(TAG,e.getMessage());
		}

		return null;
	}

	public static String generateMediaFileName(Context context){
		Date date=new Date();
		// The timestamp has second resolution, so two calls in the same second yield the same
		// name; the folder is under external storage named by the configured band name and is not
		// created here.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		String filepath = StringHelper.build(Environment.getExternalStorageDirectory().toString(),"/",
				ConfigurationManager.getConfig(context).getBandName(),"/");
		String filename = StringHelper.build(sdf.format(date), ".png");
		return StringHelper.build(filepath, filename);
	}
}

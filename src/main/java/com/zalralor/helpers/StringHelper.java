package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.StringTokenizer;

/**
 * String helper class, helps with manipulation of strings. 
 */
public class StringHelper {
	
	/** Tag. */
	public final static String TAG = StringHelper.class.getName();	
	
	/** The last segment. */
	public static final int LAST_SEGMENT = -1;
	
	/**
	 * Capitalize a string.
	 *
	 * @param str the string to convert
	 * @return the capitalized string.
	 */
	public static String capitalize(final String str) {
		// A null str throws here. Words split on any whitespace and are rejoined with single
		// spaces, so "hello   world\tfoo" becomes "Hello World Foo". Only the first letter of each
		// word changes. Input made only of whitespace returns "".
		if(str.length() == 0) {
			return str;
		} else {
			final StringTokenizer st = new StringTokenizer(str);
			StringBuffer buffer = new StringBuffer();
			while(st.hasMoreTokens()) {
				final String token = st.nextToken();
				buffer.append(token.substring(0, 1).toUpperCase()).append(token.substring(1));
				if(st.hasMoreTokens()) buffer.append(" ");
			}
			return buffer.toString();
		}
	}
	
	/** 
	 * Return the path from a URI.
	 *
	 * @param contentUri the content uri
	 * @param activity the activity
	 * @return the real path from uri
	 */
	public static String getRealPathFromURI(final Uri contentUri, final Activity activity) {
		String ret = null;
		// A null or empty cursor or a missing column all end in the catch, returning null.
		// managedQuery ties the cursor to the activity's lifecycle.
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
		    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    ret = cursor.getString(column_index);
		} catch(Exception e) {
			Logger.logd(TAG, e.toString());
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Remove the spaces from a text.
	 *
	 * @param text the text to remove spaces
	 * @return no spaces text
	 */
	public static String removeSpaces(final String text) {
		// Only ' ' is removed, so "a b  c" becomes "abc", while tabs and newlines stay.
		final StringTokenizer st = new StringTokenizer(text, " ", false);
		String t = "";
		while(st.hasMoreElements())
			t += st.nextElement();
		return t;
	}
	
	/**
	 * Remove '...' and ':' from text.
	 *
	 * @param text the text to strip.
	 * @return stripped text.
	 */
	public static String stripPresChars(final String text) {
		StringBuilder result = new StringBuilder(text);
		// Only the first "..." and the first ":" are removed, so "a...b...c:d:" becomes
		// "ab...cd:".
		int idx = result.indexOf("...");
		// remove '...'
		if(idx >= 0) {
			result.replace(idx, idx+3, "");
		}
		// removes ':'
		idx = result.indexOf(":");
		if(idx >= 0) {
			result.replace(idx, idx+1, "");
		}
		return result.toString();
	}	
	
	/**
	 * Convert bit.
	 *
	 * @param bit the bit
	 * @return the string
	 */
	public static String convertBit(final String bit) {
		// Null, "" and "0" give "false". Any other text, even "no", gives "true".
		return (Utils.isEmpty(bit) || bit.equals("0"))? "false" : "true";
	}	
	
	/**
	 * Append the comment count to the base string.
	 *
	 * @param base the base string
	 * @param count of item
	 * @return the base plus count string
	 */
	public static String appendCount(final String base, final long count) {
		return new StringBuffer(base)
				.append(" ")
				.append("(")
				.append(String.valueOf(count))
				.append(")")
				.toString();
	}	
	
	/**
	 * Convenience wrapper for <buildPaddedArrayAdapter> without a text color.
	 *
	 * @param context the context where to build the array.
	 * @param textArrayResId a resource that contains a string array.
	 * @param textViewResId either simple_spinner_item (white) or simple_spinner_dropdown_item (black).
	 * @param leftPadding number of pauces to add.
	 * @return the array adapter
	 */
	public static ArrayAdapter<CharSequence> buildPaddedArrayAdapter(final Context context,
			final int textArrayResId,
			final int textViewResId,
			final int leftPadding) {		
		return buildPaddedArrayAdapter(context, textArrayResId, textViewResId, leftPadding, null); 		
	}
	
	/**
	 * Given the various required arguments, this function will build a space
	 * padded <ArrayAdapter>, optionally coloring the item text.
	 *       
	 * @param context the context where to build the array.
	 * @param textArrayResId a resource that contains a string array.
	 * @param textViewResId either simple_spinner_item (white) or simple_spinner_dropdown_item (black).
	 * @param leftPadding number of pauces to add.
	 * @param textColor the text color
	 * @return the array
	 */
	public static ArrayAdapter<CharSequence> buildPaddedArrayAdapter(final Context context,
			final int textArrayResId,
			final int textViewResId,
			final int leftPadding, 
			final ColorStateList textColor) {
		
		final ArrayAdapter<CharSequence> original = ArrayAdapter.createFromResource(context, textArrayResId, textViewResId);
		final ArrayAdapter<CharSequence> padded = new ArrayAdapter<CharSequence>(context, textViewResId) {
			
			// Colour is applied only here. Drop-down rows go through getDropDownView and keep the
			// default colour. The cast requires the textViewResId layout to be a TextView.
			@Override public View		getView(int position, View convertView, ViewGroup parent) {
				final View view;
				if(textColor != null) {
					final TextView spView = (TextView)super.getView(position, convertView, parent);
					spView.setTextColor(textColor);
					view = spView;
				} else {
					view = super.getView(position, convertView, parent);
				}
				return view;
			}
			
		};
		
		final int cnt = original.getCount();
		// A leftPadding of zero or less adds no spaces.
		for(int i = 0 ; i < cnt ; ++i) {
			final StringBuffer sb = new StringBuffer();
			for(int j = 0 ; j < leftPadding ; ++j) sb.append(" ");
			
			sb.append(original.getItem(i));
			padded.add(sb.toString());
		}
		
		return padded;
	}	
	
	/**
	 * Returns a section of a String split based on a given delimiter
	 *
	 * @param data	 the data to divide
	 * @param delim	 the delimiter to divide target
	 * @param index	 the index to retrieve, 0 based
	 * @return the string
	 */
	public static String getSplitStringPart(final String data, final String delim, final int index) {
		
	    // delim is a regular expression, so "." or "|" must be escaped. Trailing empty parts are
	    // dropped, so "a,b,," with LAST_SEGMENT gives "b". An out-of-range index, or any negative
	    // index other than -1, gives null.
	    final String[] temp = data.split(delim);
	    String part = null;
	    
	    try {
	    	if(index == LAST_SEGMENT) part = temp[temp.length - 1];
	        else part = temp[index];
	    } catch(final Exception e) {
	    	// out of range: no part
	    }
	    
	    return part;	    
	}	
	
	/**
	 * Build.
	 *
	 * @param parts the parts to build a string from.
	 * @return the string
	 */
	public static String build(String...parts) {
		// A null part is appended as the text "null".
		final StringBuilder sb = new StringBuilder();
		for(int i = 0, len = parts.length ; i < len ; i++) {
			sb.append(parts[i]);
		}
		return sb.toString();
	}	
	
	/**
	 * Build.
	 *
	 * @param ctx the ctx
	 * @param parts the parts
	 * @return the string
	 */
	public static String build(Context ctx, Object...parts) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 0, len = parts.length ; i < len ; i++) {
			final Object obj = parts[i];
			// An Integer is looked up as a string resource id. If the lookup fails or is empty,
			// the number itself is appended. Parts that are neither Integer nor String, null
			// included, are skipped.
			if(obj instanceof Integer) {
				String rez = null;
				try {
					rez = ctx.getString( ((Integer)obj).intValue());
				} catch (final Exception e) {
					// not a string resource id: rez stays null and the number itself is appended
				}
				
				if(!Utils.isEmpty(rez))
					sb.append(rez);
				else
					sb.append(String.valueOf(obj)); // most likely no rezource found
			} else if(obj instanceof String) {
				sb.append((String)obj);
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Explode a string in to tokens around the given separator.
	 *
	 * @param str the str
	 * @param sep the sep
	 * @return the string[]
	 */
	public static String[] explode(String str, String sep) {
		// sep is a regular expression, as in getSplitStringPart.
		return str.split(sep);
	}	
	
	/**
	 * Replaces a Target with an alternate String.
	 *
	 * @param target			the target Search String
	 * @param replaceWith		what you would like to replace the target with
	 * @return the string
	 */
	public static String replaceValues(final String data, final String target, final String replaceWith) {
	    String temp = data;
	    // A null replaceWith returns data unchanged. Otherwise every literal occurrence of target
	    // is replaced.
	    if(replaceWith != null)
	        temp = data.replace(target, replaceWith);
	    return temp;
	}	
	
	/**
	 * Return the extension portion of the file's name.
	 *
	 * @param filepathAndName the filepath and name
	 * @return empty string if there is no extension -> "png", "jpeg", "jpg"
	 */
	public static String getFileExtension(final String filepathAndName) {
		final int whereDot = filepathAndName.lastIndexOf('.');
		final String ret;
		
		// A dot at index 0 (".hidden") or as the last character ("file.") gives "". "photo.jpeg"
		// gives "jpeg".
		if (0 < whereDot && whereDot <= filepathAndName.length() - 2 ) {
			ret = filepathAndName.substring(whereDot + 1);
		} else {
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Return the extension type of the file's name.
	 *
	 * @param extension the extension
	 * @return the mime type
	 */
	public static String determineMimeType(final String extension) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(extension);
		// An unknown extension gives "" rather than null.
		return (Utils.isEmpty(type))? "":type;
	}	
	
	/** 
	 * Calculating the MD5 sum of the string
	 * @param message the message that reqires MD5 digest
	 * @param key the salt used to create the MD5 digest.
	 * @return String the MD5 digest.
	 */
	public static String md5(String message, String key) {
		String md5Digest = "";
		try {
			// get an md5 digest
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			md5.reset();
			// salt the digest with our key
			md5.update(key.getBytes());
			// return the generated digest
			md5Digest = new BigInteger(1, md5.digest(message.getBytes())).toString(16);
		} catch (final Exception ex) {
			Logger.loge(TAG, ex.toString());
		}
		// we generated the digest, return it.
		return md5Digest;
	}	
	
	/**
	 * Format a string.
	 *
	 * @param defValue the default value
	 * @param format the format
	 * @param args the args
	 * @return the string
	 */
	public static String formatString(String defValue, String format, Object... args) {
		// Called with no varargs, args is an empty array, not null, so the format is still
		// applied.
		return (!Utils.isEmpty(format) && args != null)? String.format(format, args) : defValue;
	}
	
	/**
	 * Format the count string to 1k.
	 * 
	 * @param count the unformatted composite count of stuff
	 * @return the string
	 */
	public static String formatCount(String count) {
		int intCount = 0;
		boolean isInt = true;
		String sCount = count;
		
		// A null count throws outside the try, since only NumberFormatException is caught.
		// Non-numeric text, or a value beyond int range, comes back with its commas removed.
		try {
			// remove any commas from the text
			sCount = sCount.replace(",", "");
			intCount = Integer.parseInt(sCount);
		} catch (NumberFormatException nfe) {
			isInt = false;
		}
		
		if (isInt && intCount >= 1000) {
			// The hundreds digit is rounded from the remainder. For 12,345: 345 * 0.01 + 0.5 =
			// 3.95, floored to 3, giving "12.3k". For 1,049 it gives 0, so the result is "1k".
			int rem3 = (int) Math.floor((intCount % 1000) * 0.01 + 0.5);
			
			String ret = "" + intCount/1000;
			
			if (rem3 != 0) {
				ret += "." + rem3;
			}
			
			ret += "k";
			
			return ret;
		} else {
			return sCount;
		}
	}
	
	/**
	 * Inflate formatted count, pads with zeros.  This is a "guess" since data
	 * is lost when underlying value truncated.
	 *
	 * @param count the count
	 * @return the string
	 */
	public static String inflateFormattedCount(String count) {
		String result = "";
		boolean hitDecimal = false;
		
		// "12.3k" becomes "12" + "300" = "12300", and "5k" becomes "5000". A "k" after the decimal
		// adds nothing because the decimal digit already carried "00". Other characters, such as
		// commas, are dropped.
		for (char c : count.toCharArray()) {
			if (Character.isDigit(c)) {
				result = result + (hitDecimal ? c + "00" : c + "");				
			} else if (c == '.') {
				hitDecimal = true;
			} else if (c == 'k' && !hitDecimal) {
				result = result + "000";
			}
		}
		return result;
	}

}

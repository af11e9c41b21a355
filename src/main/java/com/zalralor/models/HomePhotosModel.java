/*
 * Downloads a binary property list, turns each dictionary in the array under the HOME_PHOTOS key
 * into a DataRow in the inherited dataRows list, and then rewrites every row's image URL to suit
 * the screen. The constructor reads the device width and height into fields before calling
 * convertImageUrls, because both URL rewriters scale from them. convertImageUrls picks one of the
 * two rewriters from the configured home view style. Both split the URL on "/" and replace
 * segments by position. An optional MODAL dictionary is parsed into a separate DataRow, which
 * getModalDataRow returns.
 */
package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

/**
*
* @category Models
* @package com.zalralor.models
*/
public class HomePhotosModel extends AbstractDataRowModel{

	public static final long serialVersionUID = 1L;
	public static final String TAG = HomePhotosModel.class.getName();
	public static final int LOCKED_PHOTO_ALPHA = 235;
	
	/**
	 * These ints are string resource ids, not key strings. Keys.get turns them into the plist key
	 * text, as the constructor does for HOME_PHOTOS and MODAL and convertImageUrls does for IMG.
	 */
	public static final int HOME_PHOTOS 	= R.string.K_HOME_PHOTOS;
	public static final int TWO_X			= R.string.K_TWO_X;
	public static final int ONE_X			= R.string.K_ONE_X;
	public static final int TITLE			= R.string.K_TITLE;
	public static final int GUID			= R.string.K_GUID;	
	public static final int ID				= R.string.K_ID;
	public static final int CAPTION			= R.string.K_CAPTION;
	public static final int PUB_DATE		= R.string.K_PUB_DATE;
	public static final int URL				= R.string.K_URL;
	public static final int IMG				= R.string.K_IMG;
	public static final int ACTION_TITLE	= R.string.K_ACTION_TITLE;
	public static final int ACTION_URL		= R.string.K_ACTION_URL;
	public static final int DETAIL_TEXT		= R.string.K_DETAIL_TEXT;
	public static final int WIDTH			= R.string.K_WIDTH;
	public static final int HEIGHT			= R.string.K_HEIGHT;
	public static final int MODAL			= R.string.K_MODAL;
	
	/**
	 * Stays null unless the root dictionary has a MODAL entry.
	 */
	private DataRow modalDataRow;
	/**
	 * Filled from the context in the constructor and read by both URL rewriters, so they must be
	 * set before convertImageUrls runs.
	 */
	private int deviceWidth;
	private int deviceHeight;
	
	public static enum TransitionType {
		DefaultFade, ShiftLeft, ShiftRight, RevealFromRight, RevealFromLeft, RevealFromTop, RevealFromBottom, MoveInFromLeft, MoveInFromRight, MoveInFromTop, MoveInFromBottom, LaunchClose, LaunchOpen
	}		
	
	public HomePhotosModel(String url, Context context) throws Exception{
		
		HttpClient client = HttpClient.getInstance(context);  
    	byte[] binaryData = client.getBinaryBytes(url);

        // A root that isn't a dictionary, or a missing photos array, makes the constructor throw,
        // and no model is built.
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        NSObject[] photos = ((NSArray) rootDict.objectForKey(Keys.get(HOME_PHOTOS))).getArray();
        NSDictionary modal = (NSDictionary) rootDict.objectForKey(Keys.get(MODAL));

        deviceWidth = Utils.getDeviceWidth(context);
        deviceHeight = Utils.getDeviceHeight(context);
        
        for (NSObject x : photos) {
            NSDictionary dict = (NSDictionary) x;

            dataRows.add(NSUtils.parseDict(dict));
        }
        
        // Runs only after every row has been added, so each photo's image URL is rewritten exactly
        // once.
        convertImageUrls();
                
        NSUtils.nullArray(photos);
        
        if (modal != null) {
        	// NSUtils.resetIndex is called before the recursive parse fills modalDataRow, which is
        	// created with capacity 15.
        	NSUtils.resetIndex();
        	modalDataRow = new DataRow(15);
        	NSUtils.parseDictRecursive(modal, modalDataRow);
        }
        // After rows are built the plist tree is no longer read, so it is recycled and a
        // collection is requested.
        rootDict.recycle();
        System.gc();        
    }

    /**
     * Rewrites the IMG value of every row in place. The coverflow style caps the size already in
     * the URL. Any other style replaces it with 70% of the screen size.
     */
    private void convertImageUrls() {
		ConfigurationManager  confMan = ConfigurationManager.getConfig(AppContext.get());
		boolean isCoverFlow = confMan.getValue("kHomeViewStyle").equalsIgnoreCase("coverflow");
    	
    	String k = Keys.get(IMG);
    	for (DataRow row : dataRows) {
    		String val = row.getValue(k);
    		
    		if (!isCoverFlow)
    			val = getScaledImageUrl(val);
    		else
    			val = capSizeForImageUrl(val);
    		
    		// DataRow keeps parallel keys and values arrays, so the new URL goes into the values
    		// slot at the IMG key's index.
    		int imgKeyIdx = row.getIndex(k);
    		row.values[imgKeyIdx] = val;
    	}
    }    
    
	/**
	 * Returns a URL sized to 70% of the screen, or the input unchanged if Validator rejects it or
	 * any step throws, for example when there are fewer than six "/" segments. Segment 1 is
	 * emptied but kept, so the rejoined URL has two slashes in a row there.
	 */
	private String getScaledImageUrl(String originalUrl) {
		StringBuffer newUrl = new StringBuffer();
		
		if (Validator.isMoroImageUrl(originalUrl)) {
			try {
				String[] tokens = originalUrl.split("/");
				
				// Casting to int truncates the result. For a 720x1280 screen this gives 504.0 and
				// 896.0, so segment 4 becomes "504-896".
				double dWidth = (double)deviceWidth*0.7;
				double dHeight = (double)deviceHeight*0.7;		
				
				//1. remove c_limit scaling mechanism: web:0-cl-70-66_cach-png
				//2. use new specific size while maintaining proportions: 200-250
				tokens[1] = "";
				tokens[4] = String.valueOf((int)dWidth)+"-"+String.valueOf((int)dHeight);
				ConfigurationManager  confMan = ConfigurationManager.getConfig(AppContext.get());
				// The "bottom" and "top" gallery styles get the "swpng" format segment. Every
				// other style, including a null style, gets "spng".
				if("bottom".equals(confMan.getHomeGalleryStyle()) || "top".equals(confMan.getHomeGalleryStyle())) {
					tokens[5] = "swpng";
				} else {
					tokens[5] = "spng";// if not 'bottom' and not 'top'				
				}
					 
							
				// count++ > 0 puts a "/" before every token except the first, so the tokens are
				// joined back with the same separator the split removed.
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0)
						newUrl.append("/");
					newUrl.append(token);
				}
				
				return newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to manipulate home photos URL: " + originalUrl);
			}
		}
		
		return originalUrl;
	}
	
	/**
	 * Expects segment 4 to be "width-height". If either number reaches half the screen size, both
	 * are replaced by the half-screen values. On a 720x1280 screen the limits are 360 and 640:
	 * "400-300" becomes "360-640", while "200-250" stays as it is. A non-numeric size makes
	 * Integer.valueOf throw, and the original URL is returned.
	 */
	private String capSizeForImageUrl(String originalUrl) {
		StringBuffer newUrl = new StringBuffer();
		
		if (Validator.isMoroImageUrl(originalUrl)) {
			try {
				String[] tokens = originalUrl.split("/");
				
				String[] dims = tokens[4].split("-");
				
				long maxWidth = (new Double((double)deviceWidth*0.5)).longValue();
				long maxHeight = (new Double((double)deviceHeight*0.5)).longValue();
				
				if (Integer.valueOf(dims[0]) >= maxWidth || Integer.valueOf(dims[1]) >= maxHeight) {
					dims[0] = String.valueOf(maxWidth);
					dims[1] = String.valueOf(maxHeight);
				}
				
				//1. remove c_limit scaling mechanism: web:0-cl-70-66_cach-png
				//2. use specific size capped within proportions: 200-250
				tokens[1] = "";
				tokens[4] = dims[0]+"-"+dims[1];
				tokens[5] = "spng";	
							
				int count = 0;
				for (String token : tokens) {
					if (count++ > 0)
						newUrl.append("/");
					newUrl.append(token);
				}
				
				return newUrl.toString();
			} catch (Exception e) {
				Logger.loge(TAG, "failed to manipulate home photos URL: " + originalUrl);
			}
		}
		
		return originalUrl;
	}	
	
	/**
	 * Returns null when the plist had no MODAL dictionary.
	 */
	public DataRow getModalDataRow() {
		return modalDataRow;
	}    
    
}

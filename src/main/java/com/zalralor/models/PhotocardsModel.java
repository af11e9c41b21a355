/*
 * Downloads a binary plist and copies selected fields of its photocards entries into plain
 * HashMaps: top-level strings, a grid configuration map and a list of card maps whose image
 * entries are rewritten into scaled image URLs. Every dictionary entry starts a fresh map assigned
 * to postcardMap, so after the loop the getters see only the last dictionary in the array. Getters
 * return the stored maps and lists themselves.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotocardsModel implements Serializable {

    public static final String TAG = PhotocardsModel.class.getName();

    private static final long serialVersionUID = 1L;

    // Plist Keys
    public static final String PHOTOCARDS = "photocards";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String SHOW_ID = "show_id";

    // Item Keys
    public static final String CARDS = "cards";
    public static final String SET_ID = "set_id";
    public static final String CATEGORY_ID = "category_id";
    public static final String GRID_CONFIGURATION = "grid_configuration";
    public static final String GRID_FONT = "gridFont";
    public static final String GRID_FONT_SIZE = "gridFontSize";
    public static final String GRID_TEXT_ALIGNMENT = "gridTextAlignment";

    // Postcard Configurations
    public static final String CELL_SIZE = "cellSize";
    public static final String GRID_INSET = "gridInset";
    public static final String GRID_SPACING = "gridSpacing";
    public static final String GRID_HEADER_LAYOUT = "gridHeaderLayout";

    // Postcard Keys
    public static final String IMAGE = "image";
    public static final String URLS = "urls";
    public static final String ONE_X = "@1x";
    public static final String TWO_X = "@2x";
    public static final String THUMB = "thumbnail";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Keys looked up on each photocard set; grid_configuration and cards get nested handling, and
     * the others are kept only when they are plist strings.
     */
    private String[] POSTCARDS_KEYS = { ID, TITLE, SHOW_ID, GRID_FONT,
            GRID_FONT_SIZE, GRID_TEXT_ALIGNMENT, GRID_CONFIGURATION, CARDS };
    /**
     * Grid configuration values are copied as raw plist objects, with null for absent keys.
     */
    private String[] GRID_CONFIG_KEYS = { CELL_SIZE, GRID_INSET, GRID_SPACING,
            GRID_HEADER_LAYOUT };

    /**
     * Keys copied from each card; image is replaced by width, height, image and thumbnail entries.
     */
    private String[] CARDS_KEYS = { ID, SET_ID, SHOW_ID, TITLE, CATEGORY_ID,
            IMAGE };

    /**
     * Null until a dictionary entry is found, so the getters throw NullPointerException when the
     * photocards array held no dictionary.
     */
    private HashMap<String, Object> postcardMap;

    @SuppressWarnings("unchecked")
    public PhotocardsModel(String url, Context context) throws Exception {
        HttpClient httpClient = HttpClient.getInstance(context);
        byte[] response = httpClient.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(response);
        NSObject[] events = ((NSArray) rootDict.objectForKey(PHOTOCARDS))
                .getArray();

        for (NSObject event : events) {
            // Entries that are not dictionaries are skipped without error.
            if (event.getClass().equals(NSDictionary.class)) {
                this.postcardMap = new HashMap<String, Object>();

                for (String key : POSTCARDS_KEYS) {
                    NSObject obj = ((NSDictionary) event).objectForKey(key);

                    if (obj != null) {

                        // A grid_configuration that is not a dictionary falls to the last branch
                        // and is kept only if it is a plist string.
                        if (key.equals(GRID_CONFIGURATION)
                                && obj.getClass().equals(NSDictionary.class)) {
                            HashMap<String, Object> gridconfig = new HashMap<String, Object>();
                            
                            for (String config : GRID_CONFIG_KEYS) {
                            	NSObject confObj = ((NSDictionary) obj).objectForKey(config);
                            	gridconfig.put(config, confObj);
                            }
                            
                            postcardMap.put(key, gridconfig);

                        } else if (key.equals(CARDS)) {
                        	ArrayList<HashMap<String, Object>> cards = new ArrayList<HashMap<String, Object>>();
                            // Cards are read again from the set and must be an array of
                            // dictionaries, each with an image dictionary whose urls hold an @1x
                            // entry, or the casts and lookups throw.
                            NSObject[] cardlist = ((NSArray) ((NSDictionary) event)
                                    .objectForKey(CARDS)).getArray();
                            
                            for (NSObject card : cardlist) {
                            	HashMap<String, Object> postcards = new HashMap<String, Object>();

                            	for (String k : CARDS_KEYS) {
                                    obj = ((NSDictionary) card).objectForKey(k);
                                    if (k.equals(IMAGE)) {
                                    	NSDictionary urls_obj = (NSDictionary) ((NSDictionary) obj).objectForKey(URLS);
                                    	// Both sizes come from the same @1x URL: 0.8 of its
                                    	// dimensions for the full image and 0.33 for the
                                    	// thumbnail.
                                    	String fullsize = getScaledImageUrl(urls_obj.objectForKey(ONE_X).toString(), 0.8f);
                                    	String imgThumb = getScaledImageUrl(urls_obj.objectForKey(ONE_X).toString(), 0.33f);
                                    	
                                    	postcards.put(WIDTH, ((NSDictionary) obj).objectForKey(WIDTH));
                                    	postcards.put(HEIGHT, ((NSDictionary) obj).objectForKey(HEIGHT));
                                    	postcards.put(IMAGE, fullsize);
                                    	postcards.put(THUMB, imgThumb);
                                    } else {
                                    	postcards.put(k, obj);
                                    }
                            	}
                            	cards.add(postcards);
                            }
                            
                            postcardMap.put(key, cards);
                        	
                        } else {
                            if (obj.getClass().equals(NSString.class)) {
                                postcardMap.put(key, obj.toString());
                            }
                        }
                    }
                }

            }
        }

    }

    public ArrayList<HashMap<String, Object>> getCards() {
    	// Unchecked cast; returns the stored card list, or null when the set had no cards.
    	return (ArrayList<HashMap<String, Object>>) this.postcardMap.get(CARDS);
    }

    public HashMap<String, Object> getPostcard() {
        return this.postcardMap;
    }

    public HashMap<String, Object> getPostcardConfiguration() {
        HashMap<String, Object> map = (HashMap<String, Object>) this.postcardMap
                .get(GRID_CONFIGURATION);
        return map;
    }

    /**
     * Splits the URL on slashes, sets part 4 to the scaled width and height joined by a dash and
     * part 5 to spng, then joins the parts again; the URL must split into at least six parts.
     * Example: if Utils reports 1000 by 500 and the scale is 0.8, part 4 becomes 800-400, with the
     * int cast dropping any fraction.
     */
    private String getScaledImageUrl(final String url, final float scaleSize) {
        String[] split = url.split("/");

        double width = Utils.getWidthImageDim(url) * scaleSize;
        double height = Utils.getHeightImageDim(url) * scaleSize;
        split[4] = StringHelper.build(String.valueOf((int)width), "-", String.valueOf((int)height));
        split[5] = "spng";

        int ct = 0;
        final StringBuffer newUrl = new StringBuffer();
        // Slashes go only between parts, and the empty part after a scheme is kept, so its double
        // slash survives.
        for (final String temp : split) {
            if (ct++ > 0) {
                newUrl.append("/");
            }
            newUrl.append(temp);
        }
        return newUrl.toString();
    }
}

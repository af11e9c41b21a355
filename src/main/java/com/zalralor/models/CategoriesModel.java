package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * CategoriesModel provides methods to get a nested list-of-lists.
 * 
 * 		<pre>There are two top level sections.  "categories" and "featured".
 * 		"featured" is simply tagged on the list and is not a facet of categories.
 *    		Get the menu "categories" by passing the parent_id to getCategories(String menuId, boolean addAllCat)
 *      		return the "featured" items by passing the parent_id to getFeatured(String menuId)
 * 		</pre>
 *      
 * 		<pre>Each returned item will contain the following:
 * 			<code>KEYS[] = {"id", "entity_id", "section_id", "parent_id", "name", "row_image", "featured_image", "url", "feature", "created", "total", "children"};</code>
 * 		</pre>
 * 
 */
public class CategoriesModel extends AbstractDataRowModel {
	
	/**
	 * Categories and featured items are parsed into separate lists and filtered later by
	 * parent_id.
	 */
	public static final String TAG = CategoriesModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String ID = "id";
	public static final String ENTITY_ID = "entity_id";
	public static final String SECTION_ID = "section_id";
	public static final String PARENT_ID = "parent_id";
	public static final String NAME = "name";
	public static final String ROW_IMAGE = "row_image";
	public static final String FEATURED_IMAGE = "featured_image";
	public static final String URL = "url";
	public static final String FEATURE = "feature";
	public static final String CREATED = "created";
	public static final String TOTAL = "total";
	public static final String CHILDREN = "children";
	public static final String CATEGORIES = "categories";
	public static final String FEATURED = "featured";
	public static final String FEATURE_BOTH = "both";
	public static final String FEATURE_MAIN = "main";
	public static final String FEATURE_SUB = "sub";
	
	/**
	 * Positions matter: getCategories writes to indexes 0 (id), 4 (name) and 11 (children)
	 * directly, so reordering breaks the phony row.
	 */
	private final String[] CAT_KEYS = { ID, ENTITY_ID, SECTION_ID, PARENT_ID, NAME, ROW_IMAGE, FEATURED_IMAGE, URL, FEATURE, CREATED, TOTAL, CHILDREN };
	/**
	 * Same as CAT_KEYS without "children"; featured rows have no children value.
	 */
	private final String[] FTRD_KEYS = { ID, ENTITY_ID, SECTION_ID, PARENT_ID, NAME, ROW_IMAGE, FEATURED_IMAGE, URL, FEATURE, CREATED, TOTAL };

	private ArrayList<DataRow> featured = new ArrayList<DataRow>();
	private String ALL;

	/**
	 * Create the CategoriesModel by parsing the plist from <code>url</code>.
	 * 
	 * @param url location to load the data
	 * @param ctx our Context
	 * @throws PlistReaderException if the plist cannot be read
	 * @throws IOException if the data cannot be loaded
	 */
	@SuppressWarnings("unchecked")
	public CategoriesModel(String url, Context ctx) throws PlistReaderException, IOException {
		
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, ctx);
		// Label used for the phony "All" row added by getCategories.
		ALL = ctx.getString(R.string.all);
		
		DataRow data;
		int i, m;

		// set up the categories
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(CATEGORIES);

		for (i=0; i<dicts.size(); i++) {
			data = new DataRow();
			data.values = new String[CAT_KEYS.length];
			data.keys = new String[CAT_KEYS.length];
			m = 0;

			for ( ; m<CAT_KEYS.length; m++) {
				// A key missing from one category gives "" instead of aborting the whole feed.
				try {
					data.keys[m] = CAT_KEYS[m];
					// A non-String value throws ClassCastException, which this catch does not
					// handle.
					data.values[m] = (String)dicts.get(i).getProperty(CAT_KEYS[m]);
				} catch (PlistReaderException e) {
					data.values[m] = "";
				}
			}

			dataRows.add(data);
		}
		
		// repeat the process for the "featured" data
		dicts = (Vector<PlistProperties>) props.getProperty(FEATURED);
		for (i=0; i<dicts.size(); i++) {
			data = new DataRow();
			data.values = new String[FTRD_KEYS.length];
			data.keys = new String[FTRD_KEYS.length];
			m = 0;

			for ( ; m<FTRD_KEYS.length; m++) {
				try {
					data.keys[m] = FTRD_KEYS[m];
					data.values[m] = (String)dicts.get(i).getProperty(FTRD_KEYS[m]);
				} catch (PlistReaderException e) {
					data.values[m] = "";
				}
			}

			featured.add(data);
		}
		

	}
	
	/**
	 * Filter the dataRow models for those with a matching parent_id.
	 * A parent_id of zero (0) will result in a list of all the top-level categories.
	 * 
	 * @param menuId the category id to filter on (represents the parent_id)
	 * @param addAllCat true inserts a phony "All Categories" category as the first item
	 * @return a list of data row models
	 */
	public List<DataRow> getCategories(String menuId, boolean addAllCat) {
		List<DataRow> cats = new ArrayList<DataRow>();
		DataRow phony;
		
		if (addAllCat) {
			phony = new DataRow();
			// Shares the CAT_KEYS array itself, not a copy; writing to phony.keys would change the
			// model's keys.
			phony.keys = CAT_KEYS;
			phony.values = new String[CAT_KEYS.length];
			// The phony row uses the parent's own id, so selecting it shows that parent's
			// contents; children "0" marks it as a leaf.
			phony.values[0] = menuId;
			phony.values[4] = ALL;
			phony.values[11] = "0";
			cats.add(phony);
		}
		
		// A non-numeric menuId gives only the phony row, or an empty list when addAllCat is false.
		if (Utils.isNumeric(menuId)) {
			int index = Integer.parseInt(menuId);
			
			for (DataRow item : dataRows) {
				if (item.getInt(PARENT_ID) == index) {
					cats.add(item);
				}
			}
		}
		
		return cats;
	}

	/**
	 * Filter the dataRows models for those with a matching parent_id in the "featured" section.
	 * A menuId of zero (0) will result in a list of all the items included in the top-level featured section.
	 * 
	 * @param menuId the id of the menu/submenu to filter on (represents the parent_id)
	 * @return a list of data row models
	 */
	public List<DataRow> getFeatured(String menuId) {
		List<DataRow> items = new ArrayList<DataRow>();
		
		for (DataRow item : featured) {
			
			// if the menu id is 0, get the "both" and "main" features
			if (Integer.parseInt(menuId) == 0) {
				// Top level shows "main" and "both" features; submenus show "sub" and "both",
				// through the FEATURE_MAIN check below.
				if (!item.getValue(FEATURE).equals(FEATURE_SUB)) {
					items.add(item);
				}
			} else if (Integer.parseInt(item.getValue(PARENT_ID)) == Integer.parseInt(menuId)) {
				if (!item.getValue(FEATURE).equals(FEATURE_MAIN)) {
					items.add(item);
				}
			}
		}
		
		return items;
	}
}

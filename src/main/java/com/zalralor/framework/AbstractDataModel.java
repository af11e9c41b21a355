package com.zalralor.framework;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serializable model read from one plist document: the dictionary named by getParentDictKey (the
 * root when null) gives the data map, and, when getChildArrayKey is not null, each dictionary of
 * that array inside it gives one item map. Only the keys listed by getKeys are kept.
 */
public abstract class AbstractDataModel implements DataModelInterface, Serializable {
	public static final long serialVersionUID = 1L;
	public static final String TAG_DATA_MODEL = AbstractDataModel.class.getName();

	protected HashMap<String, Object> data = new HashMap<String, Object>();
	protected ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	/** The downloaded document, kept only until create() has parsed it. */
	private transient byte[] response;

	/**
	 * Downloads the document; parsing happens in create(), after the subclass is constructed.
	 */
	public AbstractDataModel(String url, Context context) throws Exception {
		// Only downloads here; getKeys and the other hooks run from create(), once the subclass is
		// fully constructed.
		response = HttpClient.getInstance(context).getBinaryBytes(url);
		// A null download fails construction, so a model never exists without a document.
		if (response == null) {
			throw new Exception(StringHelper.build("No data from ", url));
		}
	}

	/** @return the key of the dictionary to parse, or null for the root dictionary */
	public abstract String getParentDictKey();

	/** @return the key of the array of item dictionaries inside the parent, or null if none */
	public abstract String getChildArrayKey();

	/** @return the keys to keep from each parsed dictionary */
	public abstract String[] getKeys();

	@Override
	public void create() throws Exception {
		// Throws ClassCastException when the root is not a dictionary.
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(response);
		// Freed right after parsing, so create() is meant to run once per model.
		response = null;

		String parentKey = getParentDictKey();
		// A value under parentKey that is not a dictionary fails the cast with ClassCastException.
		NSDictionary parent = parentKey == null ? rootDict : (NSDictionary) rootDict.objectForKey(parentKey);
		if (parent == null) {
			throw new Exception(StringHelper.build("Missing dictionary ", parentKey));
		}

		String childKey = getChildArrayKey();
		// Without a child array only data is filled. With one only items is filled, and data stays
		// empty.
		if (childKey == null) {
			data = toMap(parent);
		} else {
			NSObject children = parent.objectForKey(childKey);
			// A missing or non-array child entry is skipped without error, as is any element that
			// is not a dictionary; items may end up empty.
			if (children instanceof NSArray) {
				for (NSObject child : ((NSArray) children).getArray()) {
					if (child instanceof NSDictionary) {
						items.add(toMap((NSDictionary) child));
					}
				}
			}
		}

		rootDict.recycle();
	}

	/**
	 * Copies the values of the wanted keys as strings; absent keys are left out.
	 */
	private HashMap<String, Object> toMap(NSDictionary dict) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// getKeys must not return null, or the loop throws NullPointerException.
		for (String key : getKeys()) {
			NSObject obj = dict.objectForKey(key);
			if (obj != null) {
				// Stored as toString(), so callers always get String values whatever the plist
				// type.
				map.put(key, obj.toString());
			}
		}
		return map;
	}

	@Override
	public HashMap<String, Object> getData() {
		return data;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getItems() {
		return items;
	}
}

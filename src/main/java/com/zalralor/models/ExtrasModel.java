/*
 * Parses a property list through the PlistFactory reader and flattens each dictionary in its
 * "extras" array into a string Hashtable holding the fields named in keys. Nested "children"
 * arrays are not stored in the parent. Instead, each child dictionary becomes its own Hashtable,
 * and the list of them is filed in a separate table under the parent's id. Both collections are
 * filled once in the constructor and returned as they are by the getters.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ExtrasModel implements Serializable {
	
	public static final String TAG = ExtrasModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	/**
	 * Also drives the child loop, so children are read with the same field names as their parents.
	 */
	private final String [] keys = { ID, ENTITY_ID, PARENT_ID, BG_IMG,  HEADER_IMG, BODY, CREATED, MODIFIED, HIDDEN, EXTRAS_SECTION_ID, TITLE, URL, SORTORDER, CHILDREN };
	private ArrayList<Hashtable<String, String>> extra;
	private Hashtable<String, ArrayList<Hashtable<String, String>>> extraChildren;
	
	public static final String ID = "id";
	public static final String ENTITY_ID = "entity_id";
	public static final String PARENT_ID = "parent_id";
	public static final String BG_IMG = "bg_img";
	public static final String HEADER_IMG = "header_img";
	public static final String BODY = "body";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String HIDDEN = "hidden";
	public static final String EXTRAS_SECTION_ID = "extras_section_id";
	public static final String TITLE = "title";
	public static final String URL = "url";	
	public static final String SORTORDER = "sortorder";
	
	public static final String EXTRAS = "extras";
	public static final String CHILDREN = "children";
	
	public ExtrasModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		extra = new ArrayList<Hashtable<String,String>>();
		extraChildren = new Hashtable<String, ArrayList<Hashtable<String,String>>>();
		//load xml vector of properties
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);
		// An empty extras array is reported as EmptyPlistException rather than as an empty model.
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(EXTRAS);
		if(dicts.isEmpty()) {
			throw new EmptyPlistException();
		}	
		for(int i = 0; i < dicts.size(); i++) {
			Hashtable<String, String> data = new Hashtable<String, String>();
			for(String key: keys) {
				try {
					// A Vector value is kept only when the key is children; a Vector under any
					// other key is dropped.
					if(dicts.get(i).getProperty(key) instanceof Vector<?>) {
						if(key.equals(CHILDREN)) {
							Vector<PlistProperties> extr;
							extr = (Vector<PlistProperties>)dicts.get(i).getProperty(key);
							String id = (String)dicts.get(i).getProperty(ID);
							ArrayList<Hashtable<String, String>> items = new ArrayList<Hashtable<String,String>>();
							for(int n = 0; n < extr.size(); n++) {
								Hashtable<String, String> h = new Hashtable<String, String>();
								for (String childKey: keys) {
									try {
										PlistProperties pp = extr.get(n);
										// Hashtable rejects null, so a key the child lacks is
										// left out.
										if (pp.getProperty(childKey) != null) {
											h.put(childKey, (String)pp.getProperty(childKey));
										}
									} catch (PlistReaderException e) {
										Logger.loge(TAG, e.getMessage());
									}
								}
								items.add(h);
							}
							// Keyed by the parent's id, so two parents with the same id leave only
							// the later child list; parents without children get no entry.
							extraChildren.put(id, items);
						}
					} else if (dicts.get(i).getProperty(key) != null) {
						// Same rule for parents: a field the extra lacks is left out.
						data.put(key, (String)dicts.get(i).getProperty(key));
					}
				} catch (PlistReaderException e) {
					// A read error on one field is logged and the loop moves to the next field, so
					// the parent is still added with whatever was read.
					Logger.loge(TAG, e.getMessage());
				}
			}
			// Added even when empty, so extra keeps one entry per source dictionary, in source
			// order.
			extra.add(data);	
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Hashtable<String, String>> getExtra() {
		return extra;
	}
	
	public Hashtable<String, ArrayList<Hashtable<String, String>>> getChildren() {
		return extraChildren;
	}

}

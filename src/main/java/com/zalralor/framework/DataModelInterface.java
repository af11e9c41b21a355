/*
 * Model contract: a field map, a list of item maps, and a create step that may throw.
 */
package com.zalralor.framework;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataModelInterface {

	public HashMap<String,Object> getData();	
	public ArrayList<HashMap<String, Object>> getItems();
	
	public void create()	throws Exception;
}

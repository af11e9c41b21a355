package com.zalralor.plist;

import java.io.Serializable;

/**
 * Base of the property list objects PropertyListParser builds: NSDictionary, NSArray, NSString
 * and NSNumber. Serializable, as models keeping a parsed tree are cached to disk.
 */
public abstract class NSObject implements Serializable {

	/**
	 * Each subclass declares its own serialVersionUID; changing one makes trees cached earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
}

package com.zalralor.xml;

/**
 * Holds a key and a value.
 */
public class KeyValPair {
    /**
     * Each KeyValPair holds its own key and value.
     */
    public String key;
    public String val;
}

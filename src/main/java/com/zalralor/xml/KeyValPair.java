package com.zalralor.xml;

/**
 * Holds a key and a value.
 */
public class KeyValPair {
    /**
     * Both fields are static, so every KeyValPair shares one key and one value.
     */
    public static String key;
    public static String val;
}

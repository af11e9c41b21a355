package com.zalralor.xml;

/**
 * Base plist writer, the counterpart of AbstractReader, created via PlistFactory.createWriter().
 */
public abstract class AbstractWriter {
}

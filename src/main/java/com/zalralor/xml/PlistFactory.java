package com.zalralor.xml;

/**
 * Creates plist readers and writers.
 */
public final class PlistFactory {

    
    /**
     * Creates a new plist reader.
     */
    public static final AbstractReader createReader() {
        // AbstractReader is abstract with no abstract methods, so an empty anonymous subclass
        // gives a working reader.
        return new AbstractReader() {};
    }

    /**
     * Creates a new plist writer.
     */
    public static final AbstractWriter createWriter() {
        return new AbstractWriter() {};
    }
    
}

package com.zalralor.plist;

/**
 * A plist integer, real or boolean. toString() gives its value as text ("42", "1.5", "true").
 */
public class NSNumber extends NSObject {

	private static final long serialVersionUID = 1L;

	private static final int INTEGER = 0;
	private static final int REAL = 1;
	private static final int BOOLEAN = 2;

	private final int type;
	private final long longValue;
	private final double doubleValue;
	private final boolean boolValue;

	NSNumber(long value) {
		type = INTEGER;
		longValue = value;
		doubleValue = value;
		boolValue = value != 0;
	}

	NSNumber(double value) {
		type = REAL;
		// The cast drops the fraction toward zero: 1.9 gives 1, -1.9 gives -1.
		longValue = (long) value;
		doubleValue = value;
		// 0.0 and -0.0 are false; NaN is true, as it is not equal to zero.
		boolValue = value != 0;
	}

	NSNumber(boolean value) {
		type = BOOLEAN;
		longValue = value ? 1 : 0;
		doubleValue = longValue;
		boolValue = value;
	}

	/**
	 * A boolean's value; a number is true when it is not zero.
	 */
	public boolean boolValue() {
		return boolValue;
	}

	@Override
	public String toString() {
		switch (type) {
			case INTEGER:
				return String.valueOf(longValue);
			case REAL:
				// Java's double text, so a whole real still shows a fraction ("2.0") and large
				// ones use an exponent ("1.0E10").
				return String.valueOf(doubleValue);
			default:
				return String.valueOf(boolValue);
		}
	}
}

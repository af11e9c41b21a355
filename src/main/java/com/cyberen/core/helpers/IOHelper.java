package com.cyberen.core.helpers;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quiet closing of streams in finally blocks.
 */
public class IOHelper {

	/**
	 * Closes the stream if it is not null; an IOException from close is ignored.
	 */
	public static void close(Closeable closeable) {
		// A null closeable is allowed, so callers need not check before closing.
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do, the stream is finished with
		}
	}
}

package com.cyberen.core.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies between files and streams and reads streams as text. Streams passed in stay open unless a
 * close flag asks otherwise; streams opened here are always closed.
 */
public class DataHelper {

	/**
	 * Bytes moved per read, 8 KiB.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Writes the whole file into the stream; closeOutput closes the stream afterwards, flushOutput
	 * flushes it.
	 */
	public static void copyFromFileToStream(File file, OutputStream out, boolean closeOutput, boolean flushOutput) throws IOException {
		FileInputStream in = new FileInputStream(file);

		try {
			// The input is closed below rather than here, and the output only when closeOutput
			// asks.
			copyFromStreamToStream(in, out, false, flushOutput);
		} finally {
			// Closed in finally so the file is released even when the copy fails.
			IOHelper.close(in);

			if (closeOutput) {
				IOHelper.close(out);
			}
		}
	}

	/**
	 * Writes the whole stream into the file, replacing its contents; the input stream is left open.
	 */
	public static void copyFromStreamToFile(InputStream in, File file) throws IOException {
		// Opening the file this way truncates any existing contents.
		FileOutputStream out = new FileOutputStream(file);

		try {
			// Flushed before closing so buffered bytes reach the file.
			copyFromStreamToStream(in, out, false, true);
		} finally {
			IOHelper.close(out);
		}
	}

	/**
	 * Copies until the end of the input; closeStreams closes both streams afterwards, flushOutput
	 * flushes the output.
	 */
	public static void copyFromStreamToStream(InputStream in, OutputStream out, boolean closeStreams, boolean flushOutput) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int byteCount;

			// Only -1 marks the end; a read of zero bytes writes nothing and loops on.
			while ((byteCount = in.read(buffer)) != -1) {
				out.write(buffer, 0, byteCount);
			}

			if (flushOutput) {
				out.flush();
			}
		} finally {
			// Runs on failure too, so the streams are not left open by a failed copy.
			if (closeStreams) {
				IOHelper.close(in);
				IOHelper.close(out);
			}
		}
	}

	/**
	 * Reads the rest of the stream as UTF-8 text; a null stream gives null. The stream is left open.
	 */
	public static String getTextFromStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyFromStreamToStream(in, out, false, false);

		// Decoded only after the whole stream is read, so a multi-byte character split across two
		// reads stays intact.
		return out.toString("UTF-8");
	}
}

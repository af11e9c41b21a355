package com.zalralor.browserscanner;

/**
 * What the barcode scanner app returned for a scan.
 */
public class IntentResult {

	private final String contents;

	IntentResult(String contents) {
		// May be null, meaning the scan gave no text.
		this.contents = contents;
	}

	/**
	 * @return the scanned text, or null when nothing was scanned
	 */
	public String getContents() {
		return contents;
	}
}

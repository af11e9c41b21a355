package com.zalralor.xml;

import android.content.Context;
import android.util.Xml;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base plist reader, created via PlistFactory.createReader().
 */
public abstract class AbstractReader {
	
	/**
	 * Tag passed to Logger for parse failures.
	 */
	public static final String TAG = AbstractReader.class.getName();
	
	private String url;
	private Context context;

	private URL DTDPath = getClass().getResource("plist.dtd");
	private InputStream is;
	private File file;

	
	/**
	 * You do not need to call this constructor, as it is implicitly
	 * called by PlistFactory.createReader();
	 */
	public AbstractReader() {
	}
	
	public AbstractReader(File file) {
		this.file = file;
	}
	
	public void setFile(File file) throws FileNotFoundException {
		this.file = file;
		is = new FileInputStream(file);
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * Uses the context stored by parse(String, Context); calling this directly before that leaves
	 * context unset. A null first response triggers one more request.
	 */
	public void setUrl(String url) throws IOException {
			this.url = url;
			HttpClient client = HttpClient.getInstance(context);
			is = client.makeHttpGetRequestGetInputStream(url);
			// retry once when the first request returns nothing
			if (is == null) {
				is = client.makeHttpGetRequestGetInputStream(url);
			}

	}
	
	public void setInputStream(InputStream is) {
		this.is = is;
	}
	
	/**
	 * Always closes the stream and returns a PlistProperties, possibly partly filled, when both
	 * parse attempts fail. The handler is reused for the retry, so values read before the failure
	 * stay in the result.
	 */
	public PlistProperties parse() throws IOException {
		PlistProperties plistProperties = new PlistProperties();
		ReaderXMLHandler plistHandler = new ReaderXMLHandler(plistProperties);
		if (is == null && file != null) {
			is = new FileInputStream(file);
		}
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, plistHandler);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			// on failure, fetch the url again and retry the parse once
			if (!Utils.isEmpty(url)) {
				// Only readers fed a url refetch; file and stream sources get no second attempt.
				setUrl(url);
				try {
					Xml.parse(is, Xml.Encoding.UTF_8, plistHandler);
				} catch (Exception e1) {
					Logger.loge(TAG, e1.getMessage());
					// Closes the refetched stream before giving up, so the caller never gets a
					// stream left open by this path.
					if (is != null) {
						is.close();
					}
					return plistProperties;
				}
			}
		} 
		if (is != null) {
			is.close();
		}
		return plistProperties;
	}
	
	/**
	 * Opens a new FileInputStream each call; parse() closes it when done.
	 */
	public PlistProperties parse(File file) throws IOException {
		setFile(file);
		return parse();
	}
	
	/**
	 * Context must be set before setUrl, which passes it to HttpClient.getInstance.
	 */
	public PlistProperties parse(String url, Context context) throws IOException {
		this.context = context;
		setUrl(url);
		return parse();
	}
	
	/**
	 * The passed stream is closed by parse() when done.
	 */
	public PlistProperties parse(InputStream is) throws IOException {
		setInputStream(is);
		return parse();
	}
}

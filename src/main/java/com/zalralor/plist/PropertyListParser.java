package com.zalralor.plist;

import com.zalralor.helpers.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML property lists (the format the backend serves and the bundled configuration uses)
 * into NSDictionary, NSArray, NSString and NSNumber objects. integer, real, true and false become
 * NSNumber; date and data keep their text as NSString.
 */
public final class PropertyListParser {

	private PropertyListParser() {}

	public static NSObject parse(byte[] bytes) throws Exception {
		if (bytes == null) {
			throw new IOException("no plist data");
		}
		return parse(new ByteArrayInputStream(bytes));
	}

	public static NSObject parse(File file) throws Exception {
		// Closed in finally, so the file is released even when parsing throws.
		InputStream in = new FileInputStream(file);
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the document's root object
	 * @throws Exception when the stream is not a well-formed XML plist
	 */
	public static NSObject parse(InputStream in) throws Exception {
		PlistHandler handler = new PlistHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
		// Reached when no value ever closed outside a container, as in an empty plist element.
		if (handler.root == null) {
			throw new IOException("plist has no root object");
		}
		return handler.root;
	}

	/**
	 * Builds the object tree. Open dictionaries and arrays wait on a stack; the key a container was
	 * opened under waits on a second stack until the container closes.
	 */
	private static class PlistHandler extends DefaultHandler {

		private NSObject root;
		private final LinkedList<Object> containers = new LinkedList<Object>();
		private final LinkedList<String> containerKeys = new LinkedList<String>();
		private final StringBuilder text = new StringBuilder();
		private String key;

		/**
		 * The plist DTD is never fetched: the document is read without validation.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity, not only the DTD, reads as empty text, so nothing is opened
			// or fetched.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Without namespace support SAX may give an empty localName; qName then holds the tag
			// name.
			String name = localName == null || localName.length() == 0 ? qName : localName;
			// Drops text gathered before this tag, such as whitespace between elements.
			text.setLength(0);
			if ("dict".equals(name)) {
				open(new NSDictionary());
			} else if ("array".equals(name)) {
				open(new ArrayList<NSObject>());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may hand one element's text over in several chunks, so it is gathered until the
			// element ends.
			text.append(ch, start, length);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String name = localName == null || localName.length() == 0 ? qName : localName;
			String value = text.toString();
			try {
				if ("key".equals(name)) {
					// The key waits here until the next value or container takes it.
					key = value;
				} else if ("string".equals(name)) {
					add(new NSString(value));
				} else if ("integer".equals(name)) {
					// Whitespace is trimmed; other text, or a value beyond the long range, throws
					// NumberFormatException, reported below.
					add(new NSNumber(Long.parseLong(value.trim())));
				} else if ("real".equals(name)) {
					add(new NSNumber(Double.parseDouble(value.trim())));
				} else if ("true".equals(name) || "false".equals(name)) {
					add(new NSNumber("true".equals(name)));
				} else if ("date".equals(name) || "data".equals(name)) {
					add(new NSString(value.trim()));
				} else if ("dict".equals(name)) {
					// Restores the key the container was opened under, so its parent stores it
					// under that key.
					NSObject dict = (NSObject) containers.removeFirst();
					key = containerKeys.removeFirst();
					add(dict);
				} else if ("array".equals(name)) {
					List<NSObject> items = (List<NSObject>) containers.removeFirst();
					key = containerKeys.removeFirst();
					// Items are gathered in a list, as the count is known only when the array
					// closes.
					add(new NSArray(items.toArray(new NSObject[items.size()])));
				}
			} catch (NumberFormatException e) {
				// Stops the parse with the offending tag and its text in the message.
				throw new SAXException(StringHelper.build("bad plist ", name, ": ", value), e);
			}
			text.setLength(0);
		}

		private void open(Object container) {
			containers.addFirst(container);
			// The pending key belongs to the parent: it is saved for close time and cleared, so
			// the new container starts without one.
			containerKeys.addFirst(key);
			key = null;
		}

		@SuppressWarnings("unchecked")
		private void add(NSObject object) throws SAXException {
			if (containers.isEmpty()) {
				// A value outside every container becomes the root; a later one replaces it.
				root = object;
			} else if (containers.getFirst() instanceof NSDictionary) {
				if (key == null) {
					throw new SAXException("plist dictionary value without a key");
				}
				((NSDictionary) containers.getFirst()).put(key, object);
				// Each key is used once; a second value without a new key throws.
				key = null;
			} else {
				((List<NSObject>) containers.getFirst()).add(object);
			}
		}
	}
}

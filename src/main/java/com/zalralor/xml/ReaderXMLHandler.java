package com.zalralor.xml;

import android.util.Base64;

import com.zalralor.helpers.StringHelper;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads an XML plist into PlistProperties. The root dictionary's entries go into
 * the PlistProperties given to the constructor; nested dictionaries become PlistProperties and
 * arrays become Vectors. The handler may parse again after a failed attempt (AbstractReader
 * retries): entries already read stay.
 */
public class ReaderXMLHandler extends DefaultHandler {

	public static final String TAG = ReaderXMLHandler.class.getName();

	private final PlistProperties root;
	/** Open dictionaries (PlistProperties) and arrays (Vector), innermost first. */
	private final LinkedList<Object> containers = new LinkedList<Object>();
	/** The key each open container was opened under, innermost first. */
	private final LinkedList<String> containerKeys = new LinkedList<String>();
	/**
	 * characters() may deliver one text node in several chunks, so the text is appended and
	 * cleared at each tag boundary.
	 */
	private final StringBuilder text = new StringBuilder();
	private String key;

	public ReaderXMLHandler(PlistProperties properties) {
		root = properties;
	}

	@Override
	public void startDocument() {
		// A retry starts with an empty stack, but it fills the same root, so entries from the
		// failed attempt stay.
		containers.clear();
		containerKeys.clear();
		key = null;
	}

	/**
	 * The plist DTD is never fetched: the document is read without validation.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity, the DTD included, resolves to empty input, so the parser never
		// goes to the network.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = elementName(localName, qName);
		text.setLength(0);
		if ("dict".equals(name)) {
			// The outermost dictionary is the root given to the constructor.
			open(containers.isEmpty() ? root : new PlistProperties());
		} else if ("array".equals(name)) {
			open(new Vector<Object>());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = elementName(localName, qName);
		String value = text.toString();
		try {
			if ("key".equals(name)) {
				key = value;
			} else if ("string".equals(name)) {
				add(value);
			} else if ("integer".equals(name)) {
				long number = Long.parseLong(value.trim());
				// 42 survives the int cast and is stored as Integer. 2147483648 turns into
				// -2147483648 and stays Long.
				if (number == (int) number) {
					add(Integer.valueOf((int) number));
				} else {
					add(Long.valueOf(number));
				}
			} else if ("real".equals(name)) {
				add(Double.valueOf(value.trim()));
			} else if ("true".equals(name) || "false".equals(name)) {
				add(Boolean.valueOf("true".equals(name)));
			} else if ("date".equals(name)) {
				add(parseDate(value.trim()));
			} else if ("data".equals(name)) {
				add(Base64.decode(value, Base64.DEFAULT));
			} else if ("dict".equals(name) || "array".equals(name)) {
				// Both stacks are popped together. Restoring the key the container was opened
				// under lets add() file it in its parent.
				Object container = containers.removeFirst();
				key = containerKeys.removeFirst();
				// The root dictionary is already the result and is not added anywhere; an
				// outermost array is dropped.
				if (!containers.isEmpty()) {
					add(container);
				}
			}
		} catch (NumberFormatException e) {
			// Number errors become SAXException, which stops the parse with the element name and
			// its text.
			throw new SAXException(StringHelper.build("bad plist ", name, ": ", value), e);
		} catch (ParseException e) {
			throw new SAXException(StringHelper.build("bad plist date: ", value), e);
		}
		text.setLength(0);
	}

	private static String elementName(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}

	private void open(Object container) {
		containers.addFirst(container);
		// The pending key is saved per container because keys inside the container reuse the
		// field.
		containerKeys.addFirst(key);
		key = null;
	}

	/**
	 * Adds a value to the innermost open container. Values outside any dictionary (a root that is
	 * not a dictionary) have nowhere to go and are dropped.
	 */
	@SuppressWarnings("unchecked")
	private void add(Object value) throws SAXException {
		if (containers.isEmpty()) {
			return;
		}
		Object container = containers.getFirst();
		if (container instanceof PlistProperties) {
			// Clearing the key after each store means every dictionary value needs its own key
			// element.
			if (key == null) {
				throw new SAXException("plist dictionary value without a key");
			}
			((PlistProperties) container).setProperty(key, value);
			key = null;
		} else {
			((Vector<Object>) container).add(value);
		}
	}

	/**
	 * Plist dates are ISO 8601 in UTC, e.g. 2012-05-01T18:30:00Z.
	 */
	private static Date parseDate(String value) throws ParseException {
		// A new format is built per call since SimpleDateFormat is not thread-safe. Only a literal
		// Z suffix with whole seconds parses; offsets or fractions throw ParseException.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(value);
	}
}

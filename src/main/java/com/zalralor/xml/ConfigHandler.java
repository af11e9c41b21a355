/*
 * Reads app configuration from an XML document through SAX callbacks: string-array elements become
 * ordered lists of their item texts, and string elements become single values, each entry chosen
 * by the value of the element's first attribute. startElement raises flags for the element kind
 * and the recognized entry name and starts a fresh buffer; characters appends text to that buffer
 * only while a matching flag is up; endElement moves the buffer into the flagged list or field and
 * lowers the flags. The flags and buffer are state shared by the three callbacks, so one instance
 * serves one parse at a time, and the getters return data only after the parse has run. List and
 * colour getters throw SectionConfigException when their entry never appeared, and the mailing
 * list table is built on request from two parallel arrays.
 */
package com.zalralor.xml;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {
	
	public static final String TAG = ConfigHandler.class.getName();
	
	/**
	 * Element local names compared in startElement and endElement; any other element only resets
	 * the buffer.
	 */
	public static final String ITEM = "item";
	public static final String STRING = "string";
	public static final String STRING_ARRAY = "string-array";
	
	/**
	 * Values of an element's first attribute that pick which field or list the element's text is
	 * stored in; a name not listed here is read but discarded.
	 */
	public static final String USE_DYNAMIC_TABS = "useDynamicTabs"; 
	public static final String SECTIONS = "sections"; 
	public static final String SECTION_NAMES = "section_names"; 
	public static final String MORE_SECTIONS = "more_sections"; 
	public static final String MORE_SECTION_NAMES = "more_section_names"; 
	public static final String WINDOW_BACKGROUND = "window_background"; 
	public static final String TAB_BACKGROUND = "tab_background"; 
	public static final String TAB_BACKGROUND_INACTIVE = "tab_background_inactive"; 
	public static final String LIST_COLOR_EVEN = "list_color_even"; 
	public static final String LIST_COLOR_ODD = "list_color_odd"; 
	public static final String LIST_TEXT_COLOR_BODY = "list_text_color_body"; 
	public static final String LIST_TEXT_COLOR_INFO = "list_text_color_info"; 
	public static final String BUTTON_COLOR = "button_color"; 
	public static final String BUTTON_TEXT_COLOR = "button_text_color"; 
	public static final String BUBBLE_ADD_COMMENT_COLOR = "bubble_add_comment_color"; 
	public static final String BUBBLE_NUMBER_OF_COMMENTS_COLOR = "bubble_number_of_comments_color"; 
	public static final String PLAY_BUTTON_OUTER_COLOR = "play_button_outer_color"; 
	public static final String PLAY_BUTTON_INNER_COLOR = "play_button_inner_color"; 
	public static final String PLAY_BUTTON_CENTER_COLOR = "play_button_center_color"; 
	public static final String NAVIGATION_TAB_COLOR = "navigation_tab_color"; 
	public static final String NAVIGATION_TAB_TEXT_COLOR = "navigation_tab_text_color"; 
	public static final String MAILING_LIST_CONFIG_KEYS = "mailing_list_configuration_keys"; 
	public static final String MAILING_LIST_CONFIG_VALS = "mailing_list_configuration_values"; 
	public static final String PRO = "pro";
	
	/**
	 * Filled in document order, one entry per item element inside the matching string-array; a
	 * second array with the same name appends to the same list.
	 */
	private ArrayList<String> sections = new ArrayList<String>();
	private ArrayList<String> sectionNames = new ArrayList<String>();
	private ArrayList<String> moreSections = new ArrayList<String>();
	private ArrayList<String> moreSectionNames = new ArrayList<String>();
	private ArrayList<String> mailingListConfigKeys = new ArrayList<String>();
	private ArrayList<String> mailingListConfigVals = new ArrayList<String>();
	/**
	 * Built lazily by getMailingListConfiguration from the two parallel lists above, not during
	 * parsing.
	 */
	private Hashtable<String, String> mailingListConfiguration = new Hashtable<String, String>();
	private boolean isDynamicTabs = false;
	private String windowBackground;
	private String tabBackground;
	private String tabBackgroundInactive;
	private String listColorEven;
	private String listColorOdd;
	private String listTextColor;
	private String listTextColorInfo;
	private String buttonColor;
	private String buttonTextColor;
	private String bubbleAddCommentColor;
	private String bubbleNumbeOfCommentsColor;
	private String playButtonOuterColor;
	private String playButtonInnerColor;
	private String playButtonCenterColor;
	private String navigationTabColor;
	private String navigationTabTextColor;
	
	/**
	 * Stays "false" unless a pro string element appears, in which case its text is kept verbatim,
	 * whatever it is.
	 */
	private String isPro = "false";
	
	/**
	 * Element-kind flags come first; the rest mark which named entry is open. At most one entry
	 * flag per group is set at a time, because startElement sets only the first matching name.
	 */
	private boolean arrayLoaded;
	private boolean stringLoaded;
	private boolean itemLoaded;
	private boolean sectionsLoaded;
	private boolean sectionNamesLoaded;
	private boolean moreSectionsLoaded;
	private boolean moreSectionNamesLoaded;
	private boolean mailingListConfigKeysLoaded;
	private boolean mailinglistConfigValsLoaded;
	private boolean useDynamicTabsLoaded;
	private boolean windowBackgroundLoaded;
	private boolean tabBackgroundLoaded;
	private boolean tabBackgroundInactiveLoaded;
	private boolean listColorEvenLoaded;
	private boolean listColorOddLoaded;
	private boolean listTextColorLoaded;
	private boolean listTextColorInfoLoaded;
	private boolean buttonColorLoaded;
	private boolean buttonTextColorLoaded;
	private boolean bubbleAddCommentColorLoaded;
	private boolean bubbleNumbeOfCommentsColorLoaded;
	private boolean playButtonOuterColorLoaded;
	private boolean playButtonInnerColorLoaded;
	private boolean playButtonCenterColorLoaded;
	private boolean navigationTabColorLoaded;
	private boolean navigationTabTextColorLoaded;
	private boolean proLoaded;
	
	/**
	 * Replaced on every start tag, so it only ever holds the text of the innermost element opened
	 * last.
	 */
	private StringBuffer buffer;


	

	@Override
	public void startElement(String _URI, String _local, String _raw, Attributes atts) {
		// A new buffer for each start tag, item included, keeps the text of one item from running
		// into the next.
		buffer = new StringBuffer();
		if (_local.equals(STRING_ARRAY)) {
			arrayLoaded = true;
			// The entry name is read from the first attribute by position, not by attribute name,
			// so each string-array must carry its name as its first attribute.
			if (atts.getValue(0).equals(SECTIONS))
				sectionsLoaded = true;
			else if (atts.getValue(0).equals(SECTION_NAMES))
				sectionNamesLoaded = true;
			else if (atts.getValue(0).equals(MORE_SECTIONS))
				moreSectionsLoaded = true;
			else if (atts.getValue(0).equals(MORE_SECTION_NAMES))
				moreSectionNamesLoaded = true;
			else if (atts.getValue(0).equals(MAILING_LIST_CONFIG_KEYS))
				mailingListConfigKeysLoaded = true;
			else if (atts.getValue(0).equals(MAILING_LIST_CONFIG_VALS))
				mailinglistConfigValsLoaded = true;
			
		} else if (_local.equals(ITEM)) {
			// Set even outside an array, but characters ignores item text unless an array flag
			// with a recognized name is also up.
			itemLoaded = true;
		} else if (_local.equals(STRING)) {
			stringLoaded = true;
			// Same positional rule as for arrays: the first attribute of a string element must
			// hold the entry name.
			if (atts.getValue(0).equals(USE_DYNAMIC_TABS))
				useDynamicTabsLoaded = true;
			else if (atts.getValue(0).equals(WINDOW_BACKGROUND))
				windowBackgroundLoaded = true;
			else if (atts.getValue(0).equals(TAB_BACKGROUND))
				tabBackgroundLoaded = true;
			else if (atts.getValue(0).equals(TAB_BACKGROUND_INACTIVE))
				tabBackgroundInactiveLoaded = true;
			else if (atts.getValue(0).equals(LIST_COLOR_EVEN))
				listColorEvenLoaded = true;
			else if (atts.getValue(0).equals(LIST_COLOR_ODD))
				listColorOddLoaded = true;
			else if (atts.getValue(0).equals(LIST_TEXT_COLOR_BODY))
				listTextColorLoaded = true;
			else if (atts.getValue(0).equals(LIST_TEXT_COLOR_INFO))
				listTextColorInfoLoaded = true;
			else if (atts.getValue(0).equals(BUTTON_COLOR))
				buttonColorLoaded = true;
			else if (atts.getValue(0).equals(BUTTON_TEXT_COLOR))
				buttonTextColorLoaded = true;
			else if (atts.getValue(0).equals(BUBBLE_ADD_COMMENT_COLOR))
				bubbleAddCommentColorLoaded = true;
			else if (atts.getValue(0).equals(BUBBLE_NUMBER_OF_COMMENTS_COLOR))
				bubbleNumbeOfCommentsColorLoaded = true;
			else if (atts.getValue(0).equals(PLAY_BUTTON_OUTER_COLOR))
				playButtonOuterColorLoaded = true;
			else if (atts.getValue(0).equals(PLAY_BUTTON_INNER_COLOR))
				playButtonInnerColorLoaded = true;
			else if (atts.getValue(0).equals(PLAY_BUTTON_CENTER_COLOR))
				playButtonCenterColorLoaded = true;
			else if (atts.getValue(0).equals(NAVIGATION_TAB_COLOR))
				navigationTabColorLoaded = true;
			else if (atts.getValue(0).equals(NAVIGATION_TAB_TEXT_COLOR))
				navigationTabTextColorLoaded = true;
			else if (atts.getValue(0).equals(PRO))
				proLoaded = true;
		} 
	}

	@Override
	public synchronized void characters(char[] _chars, int _start, int _len) {
		// A SAX parser may split one text node across several calls, so each chunk is appended to
		// the buffer rather than replacing it.
		String value = new String(_chars, _start, _len);
		value.trim();
		// Text inside an array counts only within an item of a recognized array; whitespace
		// between items is dropped because itemLoaded is false there.
		if (arrayLoaded) {
			if (sectionsLoaded || sectionNamesLoaded || moreSectionsLoaded || moreSectionNamesLoaded
				|| mailingListConfigKeysLoaded || mailinglistConfigValsLoaded)
				if (itemLoaded) buffer.append(value);
		} else if (stringLoaded) {
			// A string element with an unrecognized name still buffers its text, but endElement
			// matches no flag and discards it.
			buffer.append(value);
		}
	}

	@Override
	public void endElement(String url, String _local, String rawName) {
		// Closing the array clears all six array flags together, so items of the next array cannot
		// land in this array's list.
		if (_local.equals(STRING_ARRAY)) {
			arrayLoaded = false;
			sectionsLoaded = false;
			sectionNamesLoaded = false;
			moreSectionsLoaded = false;
			moreSectionNamesLoaded = false;
			mailingListConfigKeysLoaded = false;
			mailinglistConfigValsLoaded = false;
		} else if (_local.equals(ITEM)) {
			// The array flags stay up across items and are cleared only at the array's end tag, so
			// every item in the array is routed to the same list.
			itemLoaded = false;
			if (sectionsLoaded)
				sections.add(buffer.toString());
			else if (sectionNamesLoaded)
				sectionNames.add(buffer.toString());
			else if (moreSectionsLoaded)
				moreSections.add(buffer.toString());
			else if (moreSectionNamesLoaded)
				moreSectionNames.add(buffer.toString());
			else if (mailingListConfigKeysLoaded)
				mailingListConfigKeys.add(buffer.toString());
			else if (mailinglistConfigValsLoaded)
				mailingListConfigVals.add(buffer.toString());
		} else if (_local.equals(STRING)) {
			// Each branch clears only its own flag; since startElement set at most one, this
			// leaves all string flags down for the next element.
			stringLoaded = false;
			if (useDynamicTabsLoaded) {
				useDynamicTabsLoaded = false;
				// Only the integer 1 turns dynamic tabs on: "1" gives true, "0" or "2" give false,
				// and non-numeric text such as "true" throws and also gives false.
				try {
					if (Integer.parseInt(buffer.toString()) == 1)
						isDynamicTabs = true;
					else 
						isDynamicTabs = false;
				} catch (Exception e) {
					isDynamicTabs = false;
				}
			} else if (windowBackgroundLoaded) {
				windowBackgroundLoaded = false;
				windowBackground = buffer.toString();
			} else if (tabBackgroundLoaded) {
				tabBackgroundLoaded = false;
				tabBackground = buffer.toString();
			} else if (tabBackgroundInactiveLoaded) {
				tabBackgroundInactiveLoaded = false;
				tabBackgroundInactive = buffer.toString();
			} else if (listColorEvenLoaded) {
				listColorEvenLoaded = false;
				listColorEven = buffer.toString();
			} else if (listColorOddLoaded) {
				listColorOddLoaded = false;
				listColorOdd = buffer.toString();
			} else if (listTextColorLoaded) {
				listTextColorLoaded = false;
				listTextColor = buffer.toString();
			} else if (listTextColorInfoLoaded) {
				listTextColorInfoLoaded = false;
				listTextColorInfo = buffer.toString();
			} else if (buttonColorLoaded) {
				buttonColorLoaded = false;
				buttonColor = buffer.toString();
			} else if (buttonTextColorLoaded) {
				buttonTextColorLoaded = false;
				buttonTextColor = buffer.toString();
			} else if (bubbleAddCommentColorLoaded) {
				bubbleAddCommentColorLoaded = false;
				bubbleAddCommentColor = buffer.toString();
			} else if (bubbleNumbeOfCommentsColorLoaded) {
				bubbleNumbeOfCommentsColorLoaded = false;
				bubbleNumbeOfCommentsColor = buffer.toString();
			} else if (playButtonOuterColorLoaded) {
				playButtonOuterColorLoaded = false;
				playButtonOuterColor = buffer.toString();
			} else if (playButtonInnerColorLoaded) {
				playButtonInnerColorLoaded = false;
				playButtonInnerColor = buffer.toString();
			} else if (playButtonCenterColorLoaded) {
				playButtonCenterColorLoaded = false;
				playButtonCenterColor = buffer.toString();
			} else if (navigationTabColorLoaded) {
				navigationTabColorLoaded = false;
				navigationTabColor = buffer.toString();
			} else if (navigationTabTextColorLoaded) {
				navigationTabTextColorLoaded = false;
				navigationTabTextColor = buffer.toString();
			} else if (proLoaded) {
				proLoaded = false;
				isPro = buffer.toString();
			}
			
		}
		
	}
	
	/**
	 * Returns a copy of the list; an absent or itemless sections array makes the list empty and
	 * throws instead of returning an empty array.
	 */
	public String[] getSections() throws SectionConfigException {
		if (sections.isEmpty()) throw new SectionConfigException("Error retrieving sections information");
		return makeStringArray(sections);
	}
	
	public String[] getSectionNames() throws SectionConfigException {
		if (sectionNames.isEmpty()) throw new SectionConfigException("Error retrieving section names information");
		return makeStringArray(sectionNames);
	}
	
	public String[] getMoreSections() throws SectionConfigException {
		if (moreSections.isEmpty()) throw new SectionConfigException("Error retrieving more sections information");
		return makeStringArray(moreSections);
	}
	
	public String[] getMoreSectionNames() throws SectionConfigException {
		if (moreSectionNames.isEmpty()) 
			throw new SectionConfigException("Error retrieving more section names information");
		return makeStringArray(moreSectionNames);
	}
	
	/**
	 * False unless a useDynamicTabs string parsed to 1.
	 */
	public boolean isDynamicTabs() {
		return isDynamicTabs;
	}
	
	/**
	 * Null means the string element never appeared; an element present but empty yields "" and is
	 * returned without an exception. The colour getters below all follow this same rule.
	 */
	public String getWindowBackground() throws SectionConfigException {
		if (windowBackground == null) 
			throw new SectionConfigException("Error retrieving windowsBackground value");
		return windowBackground;	
	}
	
	public String getTabBackground() throws SectionConfigException  {
		if (tabBackground == null) 
			throw new SectionConfigException("Error retrieving tabBackground value");
		return tabBackground;		
	}
	
	public String getTabBackgroundInactive() throws SectionConfigException {
		if (tabBackgroundInactive == null) 
			throw new SectionConfigException("Error retrieving tabBackgroundInactive value");
		return tabBackgroundInactive;	
	}
	
	public String getListColorEven() throws SectionConfigException {
		if (listColorEven == null) 
			throw new SectionConfigException("Error retrieving listColorEven value");
		return listColorEven;	
	}
	
	public String getListColorOdd() throws SectionConfigException {
		if (listColorOdd == null) 
			throw new SectionConfigException("Error retrieving listColorEven value");
		return listColorOdd;	
	}
	
	public String getListTextColor() throws SectionConfigException {
		if (listTextColor == null) 
			throw new SectionConfigException("Error retrieving listTextColor value");
		return listTextColor;	
	}
	
	public String getListTextColorInfo() throws SectionConfigException {
		if (listTextColorInfo == null) 
			throw new SectionConfigException("Error retrieving listColorInfo value");
		return listTextColorInfo;	
	}
	
	public String getButtonColor() throws SectionConfigException {
		if (buttonColor == null) 
			throw new SectionConfigException("Error retrieving buttonColor value");
		return buttonColor;	
	}
	
	public String getButtonTextColor() throws SectionConfigException {
		if (buttonTextColor == null) 
			throw new SectionConfigException("Error retrieving buttonTextColor value");
		return buttonTextColor;	
	}
	
	public String getBubbleAddCommentColor() throws SectionConfigException {
		if (bubbleAddCommentColor == null) 
			throw new SectionConfigException("Error retrieving bubbleAddCommentColor value");
		return bubbleAddCommentColor;
	}
	
	public String getBubbleNumberOfCommentsColor() throws SectionConfigException {
		if (bubbleNumbeOfCommentsColor == null) 
			throw new SectionConfigException("Error retrieving bubbleNumberOfCommentsColor value");
		return bubbleNumbeOfCommentsColor;
	}
	
	public String getPlayButtonOuterColor() throws SectionConfigException {
		if (playButtonOuterColor == null) 
			throw new SectionConfigException("Error retrieving playButtonOuterColor value");
		return playButtonOuterColor;	
	}
	
	public String getPlayButtonInnerColor() throws SectionConfigException {
		if (playButtonInnerColor == null) 
			throw new SectionConfigException("Error retrieving playButtonInnerColor value");
		return playButtonInnerColor;	
	}
	
	public String getPlayButtonCenterColor() throws SectionConfigException {
		if (playButtonCenterColor == null) 
			throw new SectionConfigException("Error retrieving playButtonCenterColor value");
		return playButtonCenterColor;	
	}
	
	public String getNavigationTabColor() throws SectionConfigException {
		if (navigationTabColor == null) 
			throw new SectionConfigException("Error retrieving navigationTabColor value");
		return navigationTabColor;	
	}
	
	public String getNavigationTabTextColor() throws SectionConfigException {
		if (navigationTabTextColor == null) 
			throw new SectionConfigException("Error retrieving navigationTabTextColor value");
		return navigationTabTextColor;	
	}
	
	/**
	 * Pairs keys and values by position and puts them into the shared table, which is returned
	 * itself, not a copy, so later calls and caller changes affect the same map.
	 */
	public Hashtable<String, String> getMailingListConfiguration() throws MailingListConfigurationException  {
		try {
			// Extra values beyond the key count are ignored; with keys [a, b] and values [1],
			// get(1) on the values throws and is turned into the exception below. A repeated key
			// keeps the value of its last position.
			for (int i = 0; i < mailingListConfigKeys.size(); i++) {
				mailingListConfiguration.put(mailingListConfigKeys.get(i), mailingListConfigVals.get(i));
			}
		} catch (Exception e) {
			// Any failure while pairing, such as a shorter values list, is reported with the
			// cause's message appended.
			throw new MailingListConfigurationException("Mailing list dynamic configuration error: " + e.getMessage());
		}
		// No keys, and so an empty table, also counts as an error rather than returning an empty
		// map.
		if (mailingListConfiguration.size() > 0) return mailingListConfiguration;
		else throw new MailingListConfigurationException("Mailing list dynamic configuration error");
	}
	
	/**
	 * Returns the raw text, not a boolean; callers compare it themselves.
	 */
	public String isPro() {
		return isPro;
	}
	
	/**
	 * Copies in list iteration order into a new array, so changing the returned array leaves the
	 * handler's lists untouched.
	 */
	private String[] makeStringArray(ArrayList<String> list) {
		String[] out = new String[list.size()];
		int i = 0;
		for (String s : list) {
			out[i] = s;
			i++;
		}
		return out;
	}
	
	/**
	 * Inner, non-static class, so creating one from outside this handler needs an enclosing
	 * ConfigHandler instance.
	 */
	public class SectionConfigException extends Exception {
		private static final long serialVersionUID = 1L;
		private String err;		
		/**
		 * Leaves err null, so getError returns null for exceptions built this way.
		 */
		public SectionConfigException() {}
		public SectionConfigException(String err) { 
			super(err);
			this.err = err;
		}
		/**
		 * Returns the same text that was passed to the constructor and to super, so it matches
		 * getMessage for the one-argument form.
		 */
		public String getError() {
			return err;
		}
	}

	/**
	 * Also an inner class tied to a ConfigHandler instance; raised only by
	 * getMailingListConfiguration.
	 */
	public class MailingListConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;
		private String err;		
		public MailingListConfigurationException(String err) { 
			super(err);
			this.err = err;
		}
		public String getError() {
			return err;
		}
	}
}

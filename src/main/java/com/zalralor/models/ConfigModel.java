/*
 * Parses a property-list configuration into a root dictionary, then flattens it once, in
 * initConfigurationData, into fields that the getters return directly. The fields are plain
 * strings, DataRow key/value rows, string Hashtables and a list. The configuration can come from a
 * file, a stream, or bytes fetched from a URL. Each constructor parses first and then initializes,
 * and wraps any exception from either step in an AppInitException. Optional sections fall back to
 * defaults, while the identity strings read at the start are required. Colors are normalized by
 * two helpers, and background image URLs are rewritten to sizes taken from the device dimensions
 * read during theme parsing.
 */
package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.exceptions.AppInitException;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Serializable, so every field it holds, including the parsed root dictionary and the DataRows,
 * travels with it when an instance is serialized.
 */
public class ConfigModel implements Serializable {

    /*
	 * Keys
	 */
    private static final long serialVersionUID = 1L;
    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String TAG = ConfigModel.class.getName();
    public static final String GUID = "guid";
    public static final String TRANSITION_STYLE = "transitionStyle";
    public static final String IDLE_DURATION = "idleDuration";
    public static final String TRANSITION_DURATION = "transitionDuration";
    public static final String RANDOMIZE = "randomize";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String ALPHA = "alpha";
    public static final String ROWS = "rows";
    public static final String COLUMNS = "columns";
    public static final String BUTTON_WIDTH = "button_width";
    public static final String BUTTON_HEIGHT = "button_height";
    public static final String BUTTON_MARGIN_X = "button_margin_x";
    public static final String BUTTON_MARGIN_Y = "button_margin_y";
    public static final String INSET_TOP = "inset_top";
    public static final String INSET_BOTTOM = "inset_bottom";
    public static final String ICON_TEXT = "icon_text";
    public static final String ICON_WIDTH = "icon_width";
    public static final String ICON_HEIGHT = "icon_height";
    public static final String FONT = "font";
    public static final String FOOTER_RGBA = "footer_rgba";
    public static final String GRID_BACK_RGBA = "grid_back_rgba";
    public static final String PLAYER_ENABLED = "player_enabled";
    public static final String TAB_CORNER_RADIUS = "corner_radius";
    public static final String TAB_BUTTON_IMAGE_URL = "button_image_url";
    public static final String TAB_BUTTON_OVERLAY_RGBA = "button_overlay_rgba";
    public static final String TAB_ICON_IMAGE_URL = "icon_image_url";
    /**
     * Holds the same string as ICON_TEXT, so launcher and tab lookups read the same key name from
     * their own dictionaries.
     */
    public static final String TAB_ICON_TEXT = "icon_text";
    public static final String TAB_ICON_TEXT_RGBA = "icon_text_rgba";
    public static final String TAB_ICON_SHADOW_RGBA = "icon_shadow_rgba";
    public static final String TITLE = "title";
    public static final String BIO = "bio";
    public static final String BIO_IMG = "bio_img";
    public static final String ACTIVE_SINCE = "active_since";
    public static final String APPLINK = "applink";
    public static final String ICON_IMG = "icon_img";
    public static final String COPYRIGHT = "copyright";
    public static final String MUSICHEADER_IMG = "musicheader_img";
    public static final String TERM = "term";
    public static final String TIER = "tier";
    public static final String PROVIDER = "provider";
    public static final String PROVIDER_SITE_ID = "provider_site_identifier";
    public static final String PRODUCT = "product";
    public static final String PRICE = "price";
    public static final String DESCRIPTON = "description";
    public static final String HEADER_LOGO = "headerLogo";
    public static final String HEADER_IMAGE = "headerImage";
    public static final String COVERFLOW = "coverflow";
    public static final String CATEGORY_ID = "category_id";
    public static final String LAUNCHER_BACKGROUND = "launcher_bg";
    public static final String VIDEOS_BACKGROUND = "videos_bg";
    public static final String CATEGORIES_BACKGROUND = "categories_bg";
    public static final String MAILINGLIST_BACKGROUND = "mailinglist_bg";
    public static final String MUSIC_BACKGROUND = "music_bg";
    public static final String NEWS_BACKGROUND = "news_bg";
    public static final String EVENTS_BACKGROUND = "events_bg";
    public static final String WALL_BACKGROUND = "wall_bg";
    public static final String MORE_BACKGROUND = "more_bg";
    public static final String MENUS_BACKGROUND = "menus_bg";
    public static final String LOCATIONS_BACKGROUND = "locations_bg";
    public static final String COMMENTS_BACKGROUND = "comments_bg";
    public static final String TOPUSER_BACKGROUND = "topuser_bg";
    public static final String FAVORITES_BACKGROUND = "favorites_bg";
    public static final String TIPCALC_BACKGROUND = "tipcalc_bg";
    public static final String GRID_BACKGROUND = "grid_bg";
    public static final String HEADER_IMAGE_SMALL = "header_image_small";
    public static final String HEADER_IMAGE_LARGE = "header_image_large";
    public static final String BACKGROUND_IMAGES = "backgroundImages";
    public static final String SLIDESHOW = "slideshow";
    /**
     * Plain constants used by other code; initConfigurationData reads neither of them.
     */
    public static final int BOTTOM_NAV_COUNT = 5;
    public static final int DEFAULT_PUSH_SERVICE_CHECK_INTERVAL = 43200000;
    public static final String K_MAILING_LIST = "mailinglist";
    public static final String DEFAULT = "default";
    public static final String K_CUSTOM_MESSAGE = "custom_message";
    public static final String K_CUSTOM_TERMS_REQUIRED = "custom_terms_required";
    public static final String K_CUSTOM_TERMS = "custom_terms";
    public static final String K_CUSTOM_FIELD_NAME = "custom_field_name";
    public static final String K_SONIC_NOTIFY = "kCybeRen";
    public static final String K_SONIC_NOTIFY_APP_ID = "kCybeRenAppID";
    public static final String K_HAS_BADGES = "kHasBadges";
    public static final String K_HAS_GENRE_LIST = "kHasGenreList";
    public static final String K_HAS_MOZES = "kHasMozes";
    public static final String K_HAS_RADIO_INPUT = "kHasRadioInput";
    public static final String K_FORCE_BIRTHDAY = "force_birthday";
    public static final String K_ARTIST_NAME = "kArtistName";
    public static final String K_ITEM_VIEW_DEFAULT = "kItemViewDefault";
    public static final String K_HOME_ACTION_TYPE = "kHomeActionType";
    public static final String K_HOME_VIEW_STYLE = "kHomeViewStyle";
    public static final String K_HOME_GALLERY_STYLE = "kHomeGalleryStyle";
    public static final String K_SHOWS_CELL_STYLE = "kShowsCellStyle";
    public static final String K_NEWS_LIST_TYPE = "kNewsListType";
    public static final String K_MOVIE_PREVIEW_STYLE = "MRMoviePreviewStyle";
    public static final String MOVIE_PREVIEW_ENHANCED = "MRMoviePreviewStyleFullscreen";
    public static final String K_QR_INFO_TEXT = "QRInfoText";
    public static final String K_OFFLINE_MODE = "kOfflineMode";
    public static final String K_ANDROID_UPDATE_CHECK = "kAndroidUpdateCheck";
    public static final String K_SESSION_LOG_MAX_RECS = "kSessionLogMaxRecords";
    public static final String K_SESSION_LOG_FREQUENCY = "kSessionLogFrequency";
    public static final String K_SESSION_LOG_FLAG = "kSessionLogFlag";
    /**
     * These three are Android string resource ids, not key strings; initConfigurationData turns
     * each into the real root key through Keys.get.
     */
    public static final int K_BAND_ID = R.string.K_BANDID;
    public static final int K_ROADIE_LINK = R.string.K_ROADIE_LINK;
    public static final int K_CERT_TYPE = R.string.K_CERT_TYPE;
    /**
     * Tier levels assigned by initConfigurationData; only CORE, PLUS and PRO are ever stored in
     * the tier field here.
     */
    public static final int TIER_NO_DEBUG = -1;
    public static final int TIER_CORE = 0;
    public static final int TIER_PLUS = 1;
    public static final int TIER_PRO = 2;
    /**
     * The two sub-keys below are read from the kPhotoGridSize dictionary and stored in
     * customStyleConfig under these bare names.
     */
    public static final String K_PHOTO_GRID_SIZE = "kPhotoGridSize";
    public static final String K_PHOTO_GRID_WIDTH = "width";
    public static final String K_PHOTO_GRID_HEIGHT = "height";
    public static final String FANWALL_BUBBLE_STYLE = "BubbleStyle";
    public static final String FANWALL_BUBBLE2_STYLE = "Bubble2Style";
    public static final String K_FANWALL_STYLE = "kFanWallStyle";
    public static final String K_AD_DATA = "kAdData";
    /*
	 * Theme Data
	 */
    public static final String K_NAVIGATION_BAR_COLOR = "kNavigationBarColor";
    public static final String K_NAVIGATION_ITEM_TITLE_COLOR = "kNavigationItemTitleColor";
    public static final String K_MORE_TABLE_SEPARATOR_COLOR = "kMoreTableSeparatorColor";
    public static final String K_TABLE_BACKGROUND_COLOR = "kTableBackgroundColor";
    public static final String K_MUSIC_TABLE_ODD_COLOR = "kMusicTableOddColor";
    public static final String K_MUSIC_TABLE_EVEN_COLOR = "kMusicTableEvenColor";
    public static final String K_MUSIC_TABLE_SEPARATOR_COLOR = "kMusicTableSeparatorColor";
    public static final String K_GLOBAL_TEXT_COLOR = "kGlobalTextColor";
    public static final String K_ALT_TEXT_COLOR = "kAltTextColor";
    public static final String K_DARK_BACKGROUND_COLOR = "kDarkBackgroundColor";
    public static final String K_HIGHLIGHT_COLOR = "kHighlightColor";
    public static final String K_LIGHT_BACKGROUND_COLOR = "kLightBackgroundColor";
    public static final String K_TAB_BACKGROUND_COLOR = "kTabBackgroundColor";
    public static final String K_MUSIC_PLAYER_LABEL = "kMusicPlayerLabel";
    public static final String K_MUSIC_PLAYER_TIME = "kMusicPlayerTime";
    public static final String K_MUSIC_PLAYER_PROGRESS = "kMusicPlayerProgress";
    public static final String SOCIAL_SERVICES = "socialServices";
    public static final String K_URL = "kUrl";
    /*
   * One-off Keys
   */
    public static final String K_TAB_DATA = "kTabData";
    public static final String K_THEME_DATA = "kThemeData";
    public static final String K_LAUNCHER_DATA = "kLauncherData";
    public static final String USE_DYNAMIC_THEME = "useDynamicTheme";
    public static final String K_TAB_CONTROLLER = "kTabController";
    public static final String K_TAB_DISPLAY_NAME = "kTabDisplayName";
    public static final String K_IA_PURCHASE_ANDROID = "kIAPurchaseAndroid";
    /*
     * Entity vars
     */
    private NSDictionary rootDict = new NSDictionary();
    /*
     * Class vars
     */
    private String appName;
    private String appId;
    private int deviceWidth;
    private int deviceHeight;
    private String roadieLink;
    private String certType;
    /**
     * Starts from the raw tier string but can be lowered to CORE by the launcher checks during
     * initialization.
     */
    private int tier;
    private DataRow launcherData;
    /**
     * Stays as a bare DataRow unless the root holds a slideshow dictionary.
     */
    private DataRow homeAminData = new DataRow();
    private final String[] HOME_AMIN_KEYS = {TRANSITION_STYLE, IDLE_DURATION, TRANSITION_DURATION, RANDOMIZE};
    /**
     * Both color helpers read these four components and default each one to "0".
     */
    private final String[] COLOR_KEYS = {RED, GREEN, BLUE, ALPHA};
    /**
     * Fixed order that sets the slot index of each launcher value in launcherData.
     */
    private final String[] LAUNCHER_KEYS = {ROWS, COLUMNS, BUTTON_WIDTH, BUTTON_HEIGHT, BUTTON_MARGIN_X, BUTTON_MARGIN_Y,
            INSET_TOP, INSET_BOTTOM, ICON_TEXT, ICON_WIDTH, ICON_HEIGHT, FONT, HEADER_IMAGE_SMALL, HEADER_IMAGE_LARGE, FOOTER_RGBA,
            GRID_BACK_RGBA, PLAYER_ENABLED};
    /**
     * Each tab row has one slot per key in this order, so slot i always belongs to TAB_KEYS[i]
     * even when the tab lacks that key.
     */
    private final String[] TAB_KEYS = {K_TAB_CONTROLLER, K_TAB_DISPLAY_NAME, TAB_ICON_IMAGE_URL, TAB_ICON_TEXT,
            TAB_CORNER_RADIUS, TAB_BUTTON_IMAGE_URL, TAB_ICON_TEXT_RGBA, TAB_ICON_SHADOW_RGBA, TAB_BUTTON_OVERLAY_RGBA, CATEGORY_ID,
            K_URL};
    /**
     * Created fresh during initialization and left empty when kTabData is missing or unreadable.
     */
    private ArrayList<DataRow> tabData;
    private DataRow adData = new DataRow();
    private final String[] AD_KEYS = {PROVIDER, PROVIDER_SITE_ID};
    private DataRow bandData = new DataRow();
    private final String[] BAND_KEYS = {TITLE, COPYRIGHT, GUID, APPLINK, ICON_IMG, BIO_IMG, MUSICHEADER_IMG, BIO, ACTIVE_SINCE};
    private Hashtable<String, String> themeConfigs = new Hashtable<>();
    /**
     * Theme color keys; each is stored in themeConfigs as a hex string from getThemeColor.
     */
    private final String[] UI_KEYS = {K_NAVIGATION_BAR_COLOR, K_NAVIGATION_ITEM_TITLE_COLOR, K_MORE_TABLE_SEPARATOR_COLOR,
            K_TABLE_BACKGROUND_COLOR, K_MUSIC_TABLE_ODD_COLOR, K_MUSIC_TABLE_EVEN_COLOR, K_MUSIC_TABLE_SEPARATOR_COLOR,
            K_GLOBAL_TEXT_COLOR, K_ALT_TEXT_COLOR, K_DARK_BACKGROUND_COLOR, K_HIGHLIGHT_COLOR, K_LIGHT_BACKGROUND_COLOR,
            K_TAB_BACKGROUND_COLOR, K_MUSIC_PLAYER_LABEL, K_MUSIC_PLAYER_TIME, K_MUSIC_PLAYER_PROGRESS};
    /**
     * Background image keys, each stored in themeConfigs as a rewritten URL or an empty string.
     */
    private final String[] BACKGROUNDS = {LAUNCHER_BACKGROUND, VIDEOS_BACKGROUND, CATEGORIES_BACKGROUND, MAILINGLIST_BACKGROUND,
            MUSIC_BACKGROUND, NEWS_BACKGROUND, EVENTS_BACKGROUND, WALL_BACKGROUND, MORE_BACKGROUND, MENUS_BACKGROUND,
            LOCATIONS_BACKGROUND, COMMENTS_BACKGROUND, TOPUSER_BACKGROUND, FAVORITES_BACKGROUND, TIPCALC_BACKGROUND, GRID_BACKGROUND};
    private final String[] PRODUCT_KEYS = {PRODUCT, PRICE, TITLE, DESCRIPTON, TERM};
    private boolean hasBadges = false;
    private Hashtable<String, String> customStyleConfig = new Hashtable<>();
    private Hashtable<String, String> mailingListConfig = new Hashtable<>();
    private ArrayList<String> socialServices = new ArrayList<>();
    /**
     * Maps each product id to a table holding only those PRODUCT_KEYS the product dictionary
     * actually contains.
     */
    private Hashtable<String, Hashtable<String, String>> inAppPurchase = new Hashtable<>();


    /*
     * Constructors
     */
    public ConfigModel(File infoPlist, Context ctx) throws AppInitException {
        // Any failure in parsing, in the cast to NSDictionary, or in initialization is logged and
        // rethrown as AppInitException, so a half-built model never escapes.
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
            initConfigurationData(ctx);
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
            throw new AppInitException("error parsing config data (file)");
        }
    }

    /**
     * Same flow as the File constructor, reading the plist from a stream.
     */
    public ConfigModel(InputStream configInputStream, Context ctx) throws AppInitException {
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(configInputStream);
            initConfigurationData(ctx);
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
            throw new AppInitException("error parsing infoplist (InputStream)");
        }
    }

    public ConfigModel(String configUrl, Context ctx) throws AppInitException {
        // The download runs before the try, so failures raised by the HttpClient call are not
        // turned into AppInitException; only parsing and initialization failures are.
        HttpClient cli = HttpClient.getInstance(ctx);
        byte[] plistBytes = cli.getBinaryBytes(configUrl);
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(plistBytes);
            initConfigurationData(ctx);
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
            throw new AppInitException("error parsing config data: " + configUrl);
        }
    }

    /**
     * Builds every derived field in one pass over rootDict. Sections are independent, except that
     * the tier is set early and then lowered by the launcher check, and deviceWidth and
     * deviceHeight must be set before the background URL rewriting. Failures in the identity
     * lookups, social services, mailing list or in-app purchase sections are not caught here and
     * abort construction.
     */
    private void initConfigurationData(Context ctx) {

        DataRow dr = null;
        launcherData = new DataRow();
        // These four lookups call toString on the result without a null check, so a missing key
        // throws and the whole model fails to build.
        appId = rootDict.objectForKey(Keys.get(K_BAND_ID)).toString();
        appName = rootDict.objectForKey(K_ARTIST_NAME).toString();
        roadieLink = rootDict.objectForKey(Keys.get(K_ROADIE_LINK)).toString();
        certType = rootDict.objectForKey(Keys.get(K_CERT_TYPE)).toString();
        String sTier = getProperty(TIER, "core");

        // Only the exact strings "pro" and "plus" raise the tier; anything else, including the
        // default "core", maps to TIER_CORE.
        if (sTier.equals("pro"))
            this.tier = ConfigModel.TIER_PRO;
        else if (sTier.equals("plus"))
            this.tier = ConfigModel.TIER_PLUS;
        else
            this.tier = ConfigModel.TIER_CORE;

        String sHasBadges = getProperty(K_HAS_BADGES, "0");
        // Only the exact string "1" enables badges; "true" or "yes" leave it false.
        hasBadges = sHasBadges.equals("1");

        // Every style key is always present in customStyleConfig, holding the plist value or the
        // default shown, so readers need no null checks.
        customStyleConfig.put(K_ITEM_VIEW_DEFAULT, getProperty(K_ITEM_VIEW_DEFAULT, ""));
        customStyleConfig.put(K_HOME_ACTION_TYPE, getProperty(K_HOME_ACTION_TYPE, ""));
        customStyleConfig.put(K_HOME_VIEW_STYLE, getProperty(K_HOME_VIEW_STYLE, ""));
        customStyleConfig.put(K_HOME_GALLERY_STYLE, getProperty(K_HOME_GALLERY_STYLE, ""));
        customStyleConfig.put(K_FANWALL_STYLE, getProperty(K_FANWALL_STYLE, ""));
        customStyleConfig.put(K_SHOWS_CELL_STYLE, getProperty(K_SHOWS_CELL_STYLE, ""));
        customStyleConfig.put(K_NEWS_LIST_TYPE, getProperty(K_NEWS_LIST_TYPE, ""));
        customStyleConfig.put(K_MOVIE_PREVIEW_STYLE, getProperty(K_MOVIE_PREVIEW_STYLE, ""));
        customStyleConfig.put(K_QR_INFO_TEXT, getProperty(K_QR_INFO_TEXT, ""));
        customStyleConfig.put(K_OFFLINE_MODE, getProperty(K_OFFLINE_MODE, "none"));
        customStyleConfig.put(K_SONIC_NOTIFY, getProperty(K_SONIC_NOTIFY, "0"));
        customStyleConfig.put(K_SONIC_NOTIFY_APP_ID, getProperty(K_SONIC_NOTIFY_APP_ID, ""));
        customStyleConfig.put(K_SESSION_LOG_MAX_RECS, getProperty(K_SESSION_LOG_MAX_RECS, ""));
        customStyleConfig.put(K_SESSION_LOG_FREQUENCY, getProperty(K_SESSION_LOG_FREQUENCY, ""));
        customStyleConfig.put(K_SESSION_LOG_FLAG, getProperty(K_SESSION_LOG_FLAG, "0"));
        customStyleConfig.put(K_ANDROID_UPDATE_CHECK, getProperty(K_ANDROID_UPDATE_CHECK, "1"));

        // Width and height are stored only when kPhotoGridSize is a dictionary; otherwise
        // customStyleConfig has no "width" or "height" entries.
        if (NSUtils.hasChildDict(rootDict, K_PHOTO_GRID_SIZE)) {
            NSDictionary photoGridDict = (NSDictionary) rootDict.objectForKey(K_PHOTO_GRID_SIZE);
            customStyleConfig.put(K_PHOTO_GRID_WIDTH, getProperty(photoGridDict, K_PHOTO_GRID_WIDTH, "0"));
            customStyleConfig.put(K_PHOTO_GRID_HEIGHT, getProperty(photoGridDict, K_PHOTO_GRID_HEIGHT, "0"));
        }

        if (rootDict.objectForKey(SOCIAL_SERVICES) != null) {

            // The cast assumes an array; any other type throws and aborts construction.
            NSObject[] serviceArray = ((NSArray) rootDict.objectForKey(SOCIAL_SERVICES)).getArray();

            for (NSObject service : serviceArray) {
                // Only string entries are kept; nested dictionaries or numbers in the array are
                // skipped silently.
                if (service.getClass().equals(NSString.class)) {
                    socialServices.add(service.toString());
                }
            }
        }

        // If none of these four services is listed, twitter and facebook are added, plus
        // foursquare unless it is already present. For example, ["foursquare"] becomes
        // ["foursquare", "twitter", "facebook"], while ["weibo"] stays unchanged.
        if (!socialServices.contains("twitter")
                && !socialServices.contains("facebook")
                && !socialServices.contains("renren")
                && !socialServices.contains("weibo")) {
            socialServices.add("twitter");
            socialServices.add("facebook");
            if (!socialServices.contains("foursquare")) {
                socialServices.add("foursquare");
            }
        }

        // These three flags are stored even when no mailing list dictionary exists;
        // StringHelper.convertBit normalizes each raw value, which defaults to "0".
        String bitVal = getProperty(K_HAS_GENRE_LIST, "0");
        mailingListConfig.put(K_HAS_GENRE_LIST, StringHelper.convertBit(bitVal));
        bitVal = getProperty(K_HAS_MOZES, "0");
        mailingListConfig.put(K_HAS_MOZES, StringHelper.convertBit(bitVal));
        bitVal = getProperty(K_HAS_RADIO_INPUT, "0");
        mailingListConfig.put(K_HAS_RADIO_INPUT, StringHelper.convertBit(bitVal));

        // mailing list
        if (NSUtils.hasChildDict(rootDict, K_MAILING_LIST)) {
            NSDictionary ml = (NSDictionary) rootDict.objectForKey(K_MAILING_LIST);
            // Terms default to required ("1") when the mailing list dictionary omits the key; the
            // text fields are trimmed before storing.
            bitVal = getProperty(ml, K_CUSTOM_TERMS_REQUIRED, "1");
            mailingListConfig.put(K_CUSTOM_TERMS_REQUIRED, StringHelper.convertBit(bitVal));
            bitVal = getProperty(ml, K_FORCE_BIRTHDAY, "0");
            mailingListConfig.put(K_FORCE_BIRTHDAY, StringHelper.convertBit(bitVal));
            String val = getProperty(ml, K_CUSTOM_MESSAGE, "");
            mailingListConfig.put(K_CUSTOM_MESSAGE, val.trim());
            val = getProperty(ml, K_CUSTOM_TERMS, "");
            mailingListConfig.put(K_CUSTOM_TERMS, val.trim());
            val = getProperty(ml, K_CUSTOM_FIELD_NAME, "");
            mailingListConfig.put(K_CUSTOM_FIELD_NAME, val.trim());
        }

        // launcher
        if (NSUtils.hasChildDict(rootDict, K_LAUNCHER_DATA)) {
            NSDictionary launch = (NSDictionary) rootDict.objectForKey(K_LAUNCHER_DATA);
            // Arrays are sized to LAUNCHER_KEYS, and slot i takes the i-th key, so getValue
            // lookups match by key name.
            launcherData.values = new String[LAUNCHER_KEYS.length];
            launcherData.keys = new String[LAUNCHER_KEYS.length];
            int i = 0;
            for (String key : LAUNCHER_KEYS) {
                try {
                    launcherData.keys[i] = key;
                    // Footer and grid-back colors become a packed integer string only when given
                    // as a dictionary; a plain value goes through getProperty like any other key.
                    if ((key.equals(FOOTER_RGBA) || key.equals(GRID_BACK_RGBA))
                            && NSUtils.hasChildDict(launch, key)) {
                        NSDictionary dict = (NSDictionary) launch.objectForKey(key);
                        launcherData.values[i] = getTabColor(dict);
                    } else {
                        // Missing or empty launcher values default to "0" rather than null.
                        launcherData.values[i] = getProperty(launch, key, "0");
                    }
                    i++;
                } catch (Exception e) {
                    Logger.loge(TAG, StringHelper.build(e.getMessage(), "->", "key index: ", String.valueOf(i)));
                }
            }
            // A launcher without a usable grid size drops the tier to CORE, even from PLUS. For
            // example, rows "0" with columns "4" gives TIER_CORE.
            if (Utils.isEmpty(launcherData.getValue(COLUMNS))
                    || Utils.isEmpty(launcherData.getValue(ROWS))
                    || "0".equals(launcherData.getValue(COLUMNS))
                    || "0".equals(launcherData.getValue(ROWS))) {
                this.tier = ConfigModel.TIER_CORE;
            }

        } else {
            // With no launcher dictionary at all, only PRO is lowered; PLUS stays PLUS.
            if (this.tier == ConfigModel.TIER_PRO)
                this.tier = ConfigModel.TIER_CORE;
        }

        // tabs data
        tabData = new ArrayList<DataRow>();
        try {
            // A missing or non-array kTabData throws here; the outer catch logs it and tabData
            // stays empty.
            NSObject[] tabDataNS = ((NSArray) rootDict.objectForKey(K_TAB_DATA)).getArray();
            for (NSObject tab : tabDataNS) {
                try {
                    dr = new DataRow();
                    int i = 0;
                    dr.keys = new String[TAB_KEYS.length];
                    dr.values = new String[TAB_KEYS.length];
                    // Entries that are not dictionaries add no row, so tabData can be shorter than
                    // the plist array.
                    if (tab.getClass().equals(NSDictionary.class)) {
                        for (String key : TAB_KEYS) {
                            if (((NSDictionary) tab).objectForKey(key) != null) {
                                NSObject ob = ((NSDictionary) tab).objectForKey(key);
                                // String values are stored as given. Dictionaries are converted
                                // only for the three color keys, and any other value type leaves
                                // both the key and value slot null.
                                if (ob.getClass().equals(NSString.class)) {
                                    dr.keys[i] = key;
                                    dr.values[i] = ob.toString();
                                } else if (ob.getClass().equals(NSDictionary.class)) {
                                    if (key.equals(TAB_ICON_TEXT_RGBA)
                                            || key.equals(TAB_BUTTON_OVERLAY_RGBA)
                                            || key.equals(TAB_ICON_SHADOW_RGBA)) {
                                        NSDictionary color = (NSDictionary) ob;
                                        dr.keys[i] = key;
                                        dr.values[i] = getTabColor(color);
                                    }
                                }
                            }
                            // The index advances for every key, stored or not, keeping slot
                            // positions aligned with TAB_KEYS.
                            i++;
                        }
                        tabData.add(dr);
                    }
                } catch (Exception e) {
                    Logger.logd(TAG, e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
        }

        // band data
        bandData.values = new String[BAND_KEYS.length];
        bandData.keys = new String[BAND_KEYS.length];
        for (int i = 0; i < BAND_KEYS.length; i++) {
            try {
                bandData.values[i] = getProperty(BAND_KEYS[i], "");
                bandData.keys[i] = BAND_KEYS[i];
            } catch (Exception e) {
                Logger.loge(TAG, StringHelper.build(e.getMessage(), "->", "key index: ", String.valueOf(i)));
            }
        }

        // ad data
        try {
            // Ad and slideshow rows are filled only when their dictionary exists; otherwise the
            // DataRow stays as constructed, and a failure is logged without aborting.
            if (NSUtils.hasChildDict(rootDict, K_AD_DATA)) {
                NSDictionary dict = (NSDictionary) rootDict.objectForKey(K_AD_DATA);
                adData.values = new String[AD_KEYS.length];
                adData.keys = new String[AD_KEYS.length];
                for (int i = 0; i < AD_KEYS.length; i++) {
                    adData.values[i] = getProperty(dict, AD_KEYS[i], "");
                    adData.keys[i] = AD_KEYS[i];
                }
            }
        } catch (Exception e) {
            Logger.logd(TAG, e.getMessage());
        }

        // home animation data
        try {
            if (NSUtils.hasChildDict(rootDict, SLIDESHOW)) {
                NSDictionary dict = (NSDictionary) rootDict.objectForKey(SLIDESHOW);
                homeAminData.values = new String[HOME_AMIN_KEYS.length];
                homeAminData.keys = new String[HOME_AMIN_KEYS.length];
                for (int i = 0; i < HOME_AMIN_KEYS.length; i++) {
                    homeAminData.values[i] = getProperty(dict, HOME_AMIN_KEYS[i], "");
                    homeAminData.keys[i] = HOME_AMIN_KEYS[i];
                }
            }
        } catch (Exception e) {
            Logger.logd(TAG, e.getMessage());
        }

        if (NSUtils.hasChildDict(rootDict, K_IA_PURCHASE_ANDROID)) {
            NSDictionary ia = (NSDictionary) rootDict.objectForKey(K_IA_PURCHASE_ANDROID);
            // Each product entry is cast to a dictionary without a check; a non-dictionary entry
            // throws and aborts construction.
            for (String itemID : ia.allKeys()) {
                NSDictionary itemDict = (NSDictionary) ia.objectForKey(itemID);
                Hashtable<String, String> item = new Hashtable<String, String>();
                for (String key : PRODUCT_KEYS) {
                    // Absent product keys are left out instead of being stored as empty strings,
                    // so callers must handle missing entries.
                    if (itemDict.objectForKey(key) != null) {
                        NSObject ob = itemDict.objectForKey(key);
                        item.put(key, ob.toString());
                    }
                }
                inAppPurchase.put(itemID, item);
            }
        }

        // ui config
        if (NSUtils.hasChildDict(rootDict, K_THEME_DATA)) {
            NSDictionary dict = (NSDictionary) rootDict.objectForKey(K_THEME_DATA);
            for (String key : UI_KEYS) {
                try {
                    // A color that is not a dictionary throws ClassCastException, which is logged,
                    // and that key is skipped. A missing color gives null, which getThemeColor
                    // turns into "#00000000".
                    NSDictionary color = (NSDictionary) dict.objectForKey(key);
                    themeConfigs.put(key, getThemeColor(color));
                } catch (Exception e) {
                    Logger.loge(TAG, e.getMessage());
                }
            }

            // These must be read before any getBackgroundImageProperty call, which sizes URLs from
            // them.
            deviceWidth = Utils.getDeviceWidth(ctx);
            deviceHeight = Utils.getDeviceHeight(ctx);
            try {
                if (NSUtils.hasChildDict(dict, BACKGROUND_IMAGES)) {
                    NSDictionary imgDict = (NSDictionary) dict.objectForKey(BACKGROUND_IMAGES);
                    // An empty backgroundImages dictionary stores nothing, so those keys are then
                    // absent from themeConfigs instead of set to "".
                    if (imgDict.count() > 0) {
                        for (String key : BACKGROUNDS) {
                            themeConfigs.put(key, getBackgroundImageProperty(imgDict, key));
                        }
                    }
                }
                themeConfigs.put(HEADER_LOGO, getProperty(dict, HEADER_LOGO, ""));
                // The header image uses the same URL rewriting as the backgrounds, but with fixed
                // dimensions instead of device-derived ones.
                String headerImgUrl = getBackgroundImageProperty(dict, HEADER_IMAGE);
                themeConfigs.put(HEADER_IMAGE, headerImgUrl);
            } catch (Exception e) {
                Logger.logd(TAG, e.getMessage());
            }
        }
    }


    /*
     * Get
     */
    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public DataRow getLauncherData() {
        return launcherData;
    }

    public DataRow getBandData() {
        return bandData;
    }

    public DataRow getAdData() {
        return adData;
    }

    public DataRow getHomeAnimData() {
        return homeAminData;
    }

    public ArrayList<DataRow> getTabData() {
        return tabData;
    }

    public boolean hasBadges() {
        return hasBadges;
    }

    public int getTier() {
        return tier;
    }

    public String getRoadieLink() {
        return roadieLink;
    }

    public String getCertType() {
        return certType;
    }

    public Hashtable<String, String> getMailingListConfig() {
        return mailingListConfig;
    }

    public Hashtable<String, String> getCustomStyleConfig() {
        return customStyleConfig;
    }

    public ArrayList<String> getSocialServices() {
        // Returns the live list, not a copy; the null branch cannot trigger after construction
        // because the field is initialized at declaration.
        return socialServices == null ? new ArrayList<String>() : socialServices;
    }

    public Hashtable<String, Hashtable<String, String>> getInAppPurchase() {
        return inAppPurchase;
    }


    /*
     * Theme
     */

    public Hashtable<String, String> getTheme() {
        return themeConfigs;
    }

    /**
     * Converts a red/green/blue/alpha dictionary to a hex string through GraphicsHelper.RgbToHex.
     * A null or empty dictionary, or one whose four components are all zero, gives "#00000000".
     */
    private String getThemeColor(NSDictionary color) {
        DataRow colorData = new DataRow();
        String colorVal = "#00000000";
        if (color == null || color.count() == 0)
            return colorVal;

        colorData.keys = new String[COLOR_KEYS.length];
        colorData.values = new String[COLOR_KEYS.length];
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            try {
                colorData.values[i] = getProperty(color, COLOR_KEYS[i], "0");
                colorData.keys[i] = COLOR_KEYS[i];
            } catch (Exception e) {
                Logger.logd(TAG, e.getMessage());
            }
        }

        // Integer.parseInt throws on non-numeric or decimal components such as "0.5"; the caller's
        // catch then skips that theme key.
        int a = Integer.parseInt(colorData.getValue(ALPHA));
        int r = Integer.parseInt(colorData.getValue(RED));
        int g = Integer.parseInt(colorData.getValue(GREEN));
        int b = Integer.parseInt(colorData.getValue(BLUE));
        // Only an all-zero color keeps the default string; any single non-zero component, alpha
        // included, is passed to RgbToHex.
        if (a != 0 || r != 0 || g != 0 || b != 0)
            colorVal = GraphicsHelper.RgbToHex(a, r, g, b);

        return colorVal;
    }

    /**
     * Packs the four components with GraphicsHelper.RgbToInt and returns the int as a decimal
     * string. A null or empty dictionary gives "0", but unlike getThemeColor an all-zero color is
     * still converted.
     */
    private String getTabColor(NSDictionary color) {
        DataRow colorData = new DataRow();
        String colorVal = "0";
        if (color == null || color.count() == 0)
            return colorVal;

        colorData.keys = new String[COLOR_KEYS.length];
        colorData.values = new String[COLOR_KEYS.length];
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            try {
                colorData.values[i] = getProperty(color, COLOR_KEYS[i], "0");
                colorData.keys[i] = COLOR_KEYS[i];
            } catch (Exception e) {
                Logger.logd(TAG, e.getMessage());
            }
        }

        int a = Integer.parseInt(colorData.getValue(ALPHA));
        int r = Integer.parseInt(colorData.getValue(RED));
        int g = Integer.parseInt(colorData.getValue(GREEN));
        int b = Integer.parseInt(colorData.getValue(BLUE));
        // The result is the decimal text of the packed int, which can be negative when the top
        // byte is large, so readers must parse it as an int.
        colorVal = new Integer(GraphicsHelper.RgbToInt(a, r, g, b)).toString();

        return colorVal;
    }

    /**
     * Returns def both for a missing key and for a value whose text Utils.isEmpty treats as empty.
     */
    private String getProperty(NSDictionary dict, String key, String def) {
        NSObject ns = dict.objectForKey(key);
        if (ns == null || Utils.isEmpty(ns.toString()))
            return def;

        return ns.toString();
    }

    /**
     * Same rule as the dictionary overload, but always reads from rootDict.
     */
    private String getProperty(String key, String def) {
        NSObject ns = rootDict.objectForKey(key);
        if (ns == null || Utils.isEmpty(ns.toString()))
            return def;

        return ns.toString();
    }

    /**
     * Rewrites a size-based image URL for the device. The URL is split on "/", the dimension
     * segment at index 4 and the mode segment at index 5 are replaced, and the parts are joined
     * again. Values that are absent or fail Validator.isMoroImageUrl give "".
     */
    private String getBackgroundImageProperty(NSDictionary dict, String key) {
        NSObject ns = dict.objectForKey(key);
        String newUrl = "";
        if (ns == null || !Validator.isMoroImageUrl(ns.toString()))
            return newUrl;

        newUrl = ns.toString();
        try {
            String[] sa = newUrl.split("/");
            // The grid background keeps its own size but is clamped to the screen. For example,
            // 800-1200 on a 720x1280 device becomes 720-1200.
            if (GRID_BACKGROUND.equals(key)) {
                String[] sz = sa[4].split("-");
                int width = Integer.parseInt(sz[0]);
                int height = Integer.parseInt(sz[1]);
                sa[5] = "swpng";
                if (deviceHeight < height)
                    height = deviceHeight;
                if (deviceWidth < width) {
                    width = deviceWidth;
                }
                sa[4] = StringHelper.build(String.valueOf(width), "-", String.valueOf(height));
            } else if (HEADER_IMAGE.equals(key)) {
                int width = 254;
                int height = 35;
                sa[5] = "c";
                sa[4] = StringHelper.build(String.valueOf(width), "-", String.valueOf(height));
            } else {
                sa[5] = "spng";
                // All other backgrounds are sized to 60 percent of the screen, truncated. A
                // 720x1280 device gives 432-768.
                double dw = deviceWidth * .60;
                double dh = deviceHeight * .60;
                sa[4] = StringHelper.build(String.valueOf((int) dw), "-", String.valueOf((int) dh));
            }
            // Index 1 is the empty part between the two scheme slashes, so writing "" keeps the
            // "//" when the parts are joined again.
            sa[1] = "";
            int count = 0;
            StringBuffer sb = new StringBuffer();
            for (String s : sa) {
                // The slash goes before every part but the first, which rebuilds the original
                // separators between the edited parts.
                if (count++ > 0)
                    sb.append("/");
                sb.append(s);
            }
            newUrl = sb.toString();
        } catch (Exception e) {
            // On failure newUrl still holds the unmodified URL, which is returned instead of an
            // empty string.
            Logger.loge(TAG, "failed to manipulate background URL: " + key);
        }
        return newUrl;
    }
}

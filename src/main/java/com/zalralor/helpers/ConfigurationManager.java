/*
 * Holds one shared configuration object for the app. It works out the app id and a hashed device
 * id, loads the configuration model, and keeps the theme colors and the lookup tables that link
 * tab controllers, sections, icons and titles. It also builds the server URLs from those values.
 * getConfig creates the instance on first use. The constructor fills the fixed lookup tables, then
 * loads the model from the network, the cached file or a bundled asset, and copies tabs, styles
 * and theme out of it. Most URL methods pass a base address, an endpoint string resource and
 * slash-separated segments such as bandId and deviceId to StringHelper.build, and the color
 * getters parse the stored theme strings on each call.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.actionbarsherlock.R;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.Providers;
import com.zalralor.exceptions.AppInitException;
import com.zalralor.models.ConfigModel;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * One instance, held in confMan, is shared by all callers until nullify clears it. Its fields are
 * filled in the constructor and read later through the getters, which makes the order of the
 * constructor's steps matter.
 */
public class ConfigurationManager {
	
	/**
	 * Created lazily by getConfig. It stays null after a failed construction, so the next
	 * getConfig call tries again from scratch.
	 */
	private static ConfigurationManager confMan;
	
	public static final String TAG = ConfigurationManager.class.getName();	
	
	/**
	 * Preference store created before any other lookup. It supplies the app id override, the
	 * alternate base URL switch and the music-at-startup flag, and it receives certType and
	 * cybeRenEnabled during start-up.
	 */
	private PreferenceManager prefMan;
	
	/**
	 * deviceId is the md5 value built in initDeviceId. legacyDeviceId is the raw telephony id,
	 * which may be empty, and appears only in the dynamic config URL. appName and roadieLink come
	 * from the loaded model; certType comes from the model or, when the model has none, from a
	 * string resource.
	 */
	private String appName, deviceId, legacyDeviceId, certType, roadieLink;
	/**
	 * App id placed in most URL paths. It is taken from resources, replaced by a preference for
	 * one fixed resource value, or taken from the static config when still empty before the model
	 * is loaded.
	 */
	private String bandId;
	private String extrasId;
	/**
	 * Parsed configuration from the network, the disk cache or the bundled asset. It is non-null
	 * once the constructor returns, because initDynamicConfig throws when it is still null.
	 */
	private ConfigModel configModel;
	
	/**
	 * String resource ids for the server endpoints. getBaseUrl and getBaseSSLUrl read the two base
	 * entries from here, while the URL builders below pass their R.string ids directly.
	 */
	private static class URLs {	
		
		public static int baseUrl = R.string.base_url;
		/**
		 * The choice is made once, when the class loads: SDK versions above 7 use base_ssl_url,
		 * older ones the base_ssl_www_url resource.
		 */
		public static int baseSSLUrl = Build.VERSION.SDK_INT > 7 ? R.string.base_ssl_url : R.string.base_ssl_www_url;
		
		private static int bandUrl = R.string.band_url;
		private static int homePicturesUrl = R.string.home_pictures_url;
		private static int athleteDetailUrl = R.string.athlete_detial_url;
		private static int applicationImageUrl = R.string.application_image_url;
		private static int attendeesUrl = R.string.attendees_url;
		private static int badgesUrl = R.string.badges_url;
		private static int badgesPreviewUrl = R.string.badges_detail_url;
		private static int categoriesUrl = R.string.categories_url;
		private static int checkinLocationsUrl = R.string.checkin_locations_url;
		private static int checkinCheckinUrl = R.string.checkin_checkin_url;
		private static int commentsUrl = R.string.comments_url;
		private static int commerceUrl = R.string.commerce_url;
		private static int discographyUrl = R.string.discography_url;
		private static int discographyDetailUrl = R.string.discography_detail_url;
		private static int foursquareLoginUrl = R.string.foursquare_login_url;
		private static int foursquareLogoutUrl = R.string.foursquare_logout_url;
		private static int foursquareResetUrl = R.string.foursquare_reset_url;
		private static int foursquareVerifyUrl = R.string.foursquare_verify_url;
		private static int facebookLoginUrl = R.string.facebook_login_url;
		private static int facebookLogoutUrl = R.string.facebook_logout_url;
		private static int facebookResetUrl = R.string.facebook_reset_url;
		private static int facebookVerifyUrl = R.string.facebook_verify_url;
		private static int renrenLoginUrl = R.string.renren_login_url;
		private static int renrenLogoutUrl = R.string.renren_logout_url;
		private static int renrenVerifyUrl = R.string.renren_verify_url;
		private static int weiboLoginUrl = R.string.weibo_login_url;
		private static int weiboLogoutUrl = R.string.weibo_logout_url;
		private static int weiboVerifyUrl = R.string.weibo_verify_url;
		private static int sessionTrackingUrl = R.string.session_tracking_url;
		private static int twitterUrl = R.string.twitter_url;
		private static int twitterResetUrl = R.string.twitter_reset_url;
		private static int twitterVerifyUrl = R.string.twitter_verify_url;
		private static int commentsPostUrl = R.string.comments_post_url;
		private static int dynamicConfigUrl = R.string.dynamic_config_url;
		private static int extrasUrl = R.string.extras_url;
		private static int featuresUrl = R.string.features_url;
		private static int featuresDetailUrl = R.string.features_detail_url;
		private static int favoritesUrl = R.string.favorites_url;
		private static int flagCommentUrl = R.string.flag_comment_url;
		private static int friendsAddUrl = R.string.friends_add_url;
		private static int friendsFindUrl = R.string.friends_find_url;
		private static int friendsInviteUrl = R.string.friends_invite_url;
		private static int friendsFollowingListUrl = R.string.friends_following_url;
		private static int friendsFollowersListUrl = R.string.friends_followers_url;
		private static int friendsBlockedListUrl = R.string.friends_blocked_url;
		private static int friendsBlockUrl = R.string.friends_block_url;
		private static int friendsUnblockUrl = R.string.friends_unblock_url;
		private static int friendsDeleteUrl = R.string.friends_delete_url;
	    private static int userAccountUrl = R.string.account_url;
	    private static int userProfileUrl = R.string.profile_url;
	    private static int userProfileUpdateUrl = R.string.profile_update_url;
	    private static int statusPostUrl = R.string.status_post_url;
	    private static int messagesGetUrl = R.string.messages_get_url;
	    private static int messagesPostUrl = R.string.messages_post_url;
	    private static int messagesSentUrl = R.string.messages_sent_url;
	    private static int messagesDeletetUrl = R.string.messages_delete_url;
		private static int itemLikeUrl = R.string.item_like_url;
		private static int itemsUrl = R.string.items_url;
		private static int itemsDetailUrl = R.string.items_detail_url;
		private static int musicLikeUrl = R.string.music_like_url;
		private static int likesUrl = R.string.likes_url;
		private static int shareUrl = R.string.share_url;
		private static int sharePictureUrl = R.string.share_picture_url;
		private static int linksUrl = R.string.links_url;
		private static int locationsUrl = R.string.locations_url;
		private static int locationsGeoUrl = R.string.locations_geo_url;
		private static int locationsDetailUrl = R.string.locations_detail_url;
		private static int locationLoggerUrl = R.string.location_logger_url;
		private static int mailingListPostUrl = R.string.mailing_list_post_url;
		private static int menusUrl = R.string.menus_url;
		private static int musicUrl = R.string.music_url;
		private static int musicDetailUrl = R.string.music_detail_url;
		private static int newsUrl = R.string.news_page_url;
		private static int newsDetailUrl = R.string.news_detail_url;
		private static int playlistUrl = R.string.playlist_url;
		private static int photosUrl = R.string.photos_url;
		private static int photocardsUrl = R.string.photocards_url;
		private static int postGoingUrl = R.string.post_going_url;
		private static int postShowPhotoUrl = R.string.post_show_photos_url;
		private static int recentActivityUrl = R.string.recent_activity_url;
		private static int rosterUrl = R.string.roster_url;
		private static int storeUrl = R.string.store_url;
		private static int showPhotosUrl = R.string.show_photos_url;
		private static int submitEmailUrl = R.string.submit_email_url;
		private static int searchUrl = R.string.search_url;
		private static int socialAccountUrl = R.string.social_account_url;
		private static int trackUrl = R.string.track_url;
		private static int topUsersUrl = R.string.top_users_url;
		private static int toursUrl = R.string.tours_url;
		private static int toursDetailUrl = R.string.tours_detail_url;
		private static int toursGoingUsersUrl = R.string.tours_going_users_url;
		private static int updatesUrl = R.string.updates_url;
        private static int videosUrl = R.string.videos_url;
        private static int videoPlaysUrl = R.string.video_plays_url;
        private static int videosDetailUrl = R.string.videos_detail_url;
        private static int ustreamUrl = R.string.ustream_url;
        private static int photocardsGalleryUrl= R.string.photocards_gallery_url;
        private static int livestreamChannelUrl= R.string.livestream_channel_url;
        private static int sportsScheduleUrl = R.string.sports_schedule_url;
        private static int sportsStandingsUrl = R.string.sports_standings_url;
        private static int sportsGameDetailUrl = R.string.sports_game_detail_url;
        private static int pushServiceSaveUrl = R.string.push_service_save_url;
        private static int pushServiceDeleteUrl = R.string.push_service_delete_url;
	}
	
	/**
	 * Set only when the model's tier is 2 and null otherwise; it also stays null if initData never
	 * runs.
	 */
	private DataRow launcherData;
	/**
	 * bandData, adData and homeAnimData start as empty rows, so the getters return a row before
	 * initData replaces them with the model's rows.
	 */
	private DataRow bandData;
	private DataRow adData;
	private DataRow homeAnimData;
	private ArrayList<DataRow> tabData;
	/**
	 * Tier from the model. getTier can overwrite it with debugTier, and that overwrite then
	 * persists.
	 */
	private int tier;
	/**
	 * Path separator placed between every pair of URL segments by the builders below.
	 */
	private final String DS = "/";
	/**
	 * Gates initData in initDynamicConfig. It starts true and this class never reassigns it, so
	 * tab data is loaded on each construction.
	 */
	private boolean dynamicTabs = true;
	/**
	 * The default -1 means no override. Only 0, 1 or 2 replaces the model's tier inside getTier.
	 */
	private int debugTier = -1;
	/**
	 * Top-level category id. Most URL builders treat it like an absent category and leave out the
	 * category segment; getNewsUrl leaves it out only for this exact value.
	 */
	public static final String ROOT_CATEGORY_ID = "0";
	/**
	 * Paired by index: CONTROLLERS[i] belongs with ACTIVITIES[i]. mapSections reads ACTIVITIES up
	 * to CONTROLLERS.length, so ACTIVITIES must be at least that long.
	 */
	private final String[] CONTROLLERS = SectionHelper.buildControllerArray();
	private final String[] ACTIVITIES = SectionHelper.buildActivityArray();
	/**
	 * Controller name to drawable id; filled by initActivityIcons and read by getSectionIconResId.
	 */
	private final Hashtable<String, Integer> activity_icons = new Hashtable<String, Integer>();
	/**
	 * Lowercase social service name to drawable id; filled by initSocialIcons.
	 */
	private final Hashtable<String, Integer> social_icons = new Hashtable<String, Integer>();
	/**
	 * Both tables are filled together in mapSections from the paired arrays. initData needs
	 * controllerToSectionMap to be complete before it runs.
	 */
	private final Hashtable<String, String> controllerToSectionMap = new Hashtable<String, String>();
	private final Hashtable<String, String> sectionToControllerMap = new Hashtable<String, String>();
	/**
	 * Public and static, so it is shared across instances and refilled with the same pairs each
	 * time a constructor runs. nullify does not clear it.
	 */
	public static Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();
	/**
	 * Section name to tab display name. It is filled from the tab rows in initData and read by
	 * hasSection; getAllSections hands out this same table.
	 */
	private final Hashtable<String, String> allSections = new Hashtable<String, String>();
	/**
	 * English section title as it appears in config, mapped to a localized string resource id.
	 */
	private final Hashtable<String, Integer> section_titles = new Hashtable<String, Integer>();
	/**
	 * Coverflow section to the list activity that shows its items.
	 */
	private final Hashtable<String, String> itemsCoverflowListActivityMap = new Hashtable<String, String>();
	/**
	 * Section to the numeric item type used in item URLs.
	 */
	private final Hashtable<String, Integer> itemTypeMap = new Hashtable<String, Integer>();
	/**
	 * Both tables start empty and are replaced by the model's maps: customStyles in
	 * initDynamicConfig and mailingListConfig in initData.
	 */
	private Hashtable<String, String> mailingListConfig;
	private Hashtable<String, String> customStyles;
	/**
	 * Lazily built caches. They stay null until the first getShareServices or getCheckinServices
	 * call, then are reused for the life of the instance.
	 */
	private List<String> shareServices = null;
	private List<String> checkinServices = null;
	private Colors colors;
	/**
	 * Kept for string resources, system services, assets and the files directory, and held for as
	 * long as the instance lives.
	 */
	private Context context;
	
	/**
	 * The order of steps matters. prefMan must exist before the app id override is read.
	 * initDeviceId must run before initDynamicConfig, because the dynamic config URL carries both
	 * device ids. mapSections must run before initDynamicConfig, because initData looks up each
	 * tab's controller in controllerToSectionMap. Any AppInitException stops construction and is
	 * caught in getConfig.
	 */
	private ConfigurationManager(Context context) throws AppInitException{
		// Empty defaults let the getters return empty rows, lists and maps rather than null if no
		// model data replaces them.
		bandData = new DataRow();
		adData = new DataRow();
		homeAnimData = new DataRow();
		tabData = new ArrayList<DataRow>();
		mailingListConfig = new Hashtable<String, String>();
		customStyles = new Hashtable<String, String>();
		// Empty until initDeviceId runs, so nothing built before that sees a null id.
		deviceId = "";
		legacyDeviceId = "";
		colors = new Colors();
		this.context = context;

		long start = System.currentTimeMillis();
		Logger.logd(TAG, "Configuration Manager starting");
		
		prefMan = new PreferenceManager();
		bandId = context.getString(R.string.app_id);
		// For this one resource value, the real app id comes from the moro_connect_appId
		// preference. An empty preference aborts start-up here, before any config is loaded.
		if ("1219".equals(bandId)) {
			bandId = prefMan.getStringPreference("moro_connect_appId");
			if( Utils.isEmpty( bandId ) ) {
				throw new AppInitException("error processing dynammic config");
			}
		}
		
		initDeviceId();
		mapSections();
		initSectionTitles();
		initActivityIcons();
		initDynamicConfig();
		initSocialIcons();
		initCoverflowListMap();
		initItemTypeMap();
		// Read after the config is loaded; it comes only from resources and does not depend on the
		// model.
		extrasId = context.getString(R.string.custom_extras_id);
		
		// The elapsed milliseconds of the whole start-up sequence are written to the debug log.
		long end = System.currentTimeMillis();
		Logger.logd(TAG, StringHelper.build("Configuration Manager finished: duration -> ", String.valueOf(end-start)));
	}
	
	/**
	 * Returns the shared instance and builds it on the first call. A failed build is logged,
	 * confMan stays null and the call returns null, so callers must handle null and a later call
	 * retries. The context given on the first successful call is the one kept.
	 */
	public static ConfigurationManager getConfig(Context context) {
		if(confMan == null){
			try{
				confMan = new ConfigurationManager(context);
			} catch(AppInitException e){
				Logger.loge(TAG, e.getMessage());
			}
		}
		return confMan;
	}
	
	/**
	 * Drops the shared instance, so the next getConfig reloads the device id, the tables and the
	 * configuration model.
	 */
	public static void nullify(){
		confMan = null;
	}
	
	/**
	 * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID when it is
	 * empty. Either value goes through StringHelper.md5 with the same fixed second argument, so
	 * one device gets the same deviceId across runs as long as its source id is unchanged.
	 */
	private void initDeviceId(){
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		legacyDeviceId = telephonyManager.getDeviceId();
		
		if(!Utils.isEmpty(legacyDeviceId))
			deviceId = StringHelper.md5(legacyDeviceId, "ZalraLorApp");
		else
			deviceId = StringHelper.md5(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), "ZalraLorApp");
	}
	
	/**
	 * Keys are lowercase and Hashtable lookups are case-sensitive, so a capitalized name such as
	 * those returned by getShareServices does not match and gives -1.
	 */
	private void initSocialIcons(){
		social_icons.put("facebook", R.drawable.ab_sub_facebook);
		social_icons.put("twitter", R.drawable.ab_sub_twitter);
		social_icons.put("foursquare", R.drawable.ab_sub_foursquare);
		social_icons.put("weibo", R.drawable.ab_sub_weibo);
		social_icons.put("renren", R.drawable.ab_sub_renren);
	}
	
	/**
	 * Keyed by controller name, including category and home variants. Several controllers share
	 * one drawable; for example, the Items and Extras controllers both use books, and Playlists
	 * shares the video icon.
	 */
	private void initActivityIcons() {
		activity_icons.put("AboutViewController", R.drawable.info);
		activity_icons.put("AboutCategoriesViewController", R.drawable.info);
		activity_icons.put("MRUserViewController", R.drawable.accounts);
		activity_icons.put("AccountCategoriesViewController", R.drawable.accounts);
		activity_icons.put("MyAccountViewController", R.drawable.accounts);
		activity_icons.put("AttendeesViewController", R.drawable.attendees);
		activity_icons.put("AttendeesCategoriesViewController", R.drawable.attendees);
		activity_icons.put("BioViewController", R.drawable.bio);
		activity_icons.put("BioCategoriesViewController", R.drawable.bio);
		activity_icons.put("DirectoryViewController", R.drawable.directory);
		activity_icons.put("DirectoryCategoriesViewController", R.drawable.directory);
		activity_icons.put("DiscViewController", R.drawable.discogs);
		activity_icons.put("DiscCategoriesViewController", R.drawable.discogs);
		activity_icons.put("ExtrasViewController", R.drawable.books);
		activity_icons.put("ExtrasCategoriesViewController", R.drawable.books);
		activity_icons.put("FanWallViewController", R.drawable.fanwall);
		activity_icons.put("FanWallCategoriesViewController", R.drawable.fanwall);
		
		activity_icons.put("FavoritesViewController", R.drawable.favorites);
		activity_icons.put("BandViewController", R.drawable.home);
		activity_icons.put("BandCategoriesViewController", R.drawable.home);
		activity_icons.put("ItemsViewController", R.drawable.books);
		activity_icons.put("ItemsCategoriesViewController", R.drawable.books);
		activity_icons.put("ProfileViewController", R.drawable.links);
		activity_icons.put("ProfileCategoriesViewController", R.drawable.links);
		activity_icons.put("LocationsViewController", R.drawable.locations);
		activity_icons.put("LocationsCategoriesViewController", R.drawable.locations);
		
		activity_icons.put("FeedbackViewController", R.drawable.mailing);
		activity_icons.put("HomeFeedbackView", R.drawable.mailing);
		activity_icons.put("FeedbackCategoriesViewController", R.drawable.mailing);

		activity_icons.put("MenusViewController", R.drawable.menus);
		activity_icons.put("MenusCategoriesViewController", R.drawable.menus);				
		activity_icons.put("MusicViewController", R.drawable.music);
		activity_icons.put("MusicCategoriesViewController", R.drawable.music);
		activity_icons.put("NewsViewController", R.drawable.news);
		activity_icons.put("NewsCategoriesViewController", R.drawable.news);
		activity_icons.put("PlaylistsViewController", R.drawable.video);
		activity_icons.put("PlaylistsCategoriesViewController", R.drawable.video);
		activity_icons.put("PhotosViewController", R.drawable.photos);
		activity_icons.put("PhotosCategoriesViewController", R.drawable.photos);
		activity_icons.put("QRCodeViewController", R.drawable.qrcodeicon);
		activity_icons.put("SessionsViewController", R.drawable.sessions);
		activity_icons.put("SessionsCategoriesViewController", R.drawable.sessions);
		activity_icons.put("SpeakersViewController", R.drawable.speakers);
		activity_icons.put("SpeakersCategoriesViewController", R.drawable.speakers);
		activity_icons.put("StoreViewController", R.drawable.store);
		activity_icons.put("StoreCategoriesViewController", R.drawable.store);
		activity_icons.put("TipCalcViewController", R.drawable.tip);
		activity_icons.put("TopUsersViewController", R.drawable.topusers);
		activity_icons.put("TourBusViewController", R.drawable.tour);
		activity_icons.put("ShowsCategoriesViewController", R.drawable.tour);
		activity_icons.put("UstreamViewController", R.drawable.ustream);
		activity_icons.put("UstreamCategoriesViewController", R.drawable.ustream);
		
		activity_icons.put("VideosViewController", R.drawable.video);
		activity_icons.put("VideosCategoriesViewController", R.drawable.video);
		activity_icons.put("LivestreamViewController", R.drawable.livestream);
		activity_icons.put("MRPhotocardsViewController", R.drawable.photos);
		
	}
	
	/**
	 * Returns -1 when there is no icon. containsKey is checked first because unboxing the null
	 * that get returns for a missing key would throw.
	 */
	public int getSectionIconResId(String sectionController){
		return activity_icons.containsKey(sectionController) ? activity_icons.get(sectionController) : -1;
	}
	
	/**
	 * -1 when the title is not a known English section title, so callers can fall back to the raw
	 * title.
	 */
	public int getSectionTitleResId(String sectionTitle){
		return section_titles.containsKey(sectionTitle) ? section_titles.get(sectionTitle) : -1;
	}
	
	/**
	 * Mailing List and Subscribe both map to R.string.mailing_list, and Map and Maps use separate
	 * resources.
	 */
	private void initSectionTitles(){
		section_titles.put("Home", R.string.home);
		section_titles.put("Music", R.string.music);
		section_titles.put("Fan Wall", R.string.fan_wall);
		section_titles.put("News", R.string.news);
		section_titles.put("Shows", R.string.shows);
		section_titles.put("Photos", R.string.photos);
		section_titles.put("Videos", R.string.videos);
		section_titles.put("Store", R.string.store);
		section_titles.put("Discography", R.string.discography);
		section_titles.put("Biography", R.string.biography);
		section_titles.put("Links", R.string.links);
		section_titles.put("Mailing List", R.string.mailing_list);
		section_titles.put("Subscribe", R.string.mailing_list);
		section_titles.put("Copyright", R.string.copyright);
		section_titles.put("Accounts", R.string.accounts);
		section_titles.put("More", R.string.more);
		section_titles.put("Attendees", R.string.attendees);
		section_titles.put("Books", R.string.books);
		section_titles.put("Speakers", R.string.speakers);
		section_titles.put("Playlists", R.string.playlist);
		section_titles.put("Directory", R.string.directory);
		section_titles.put("Ustream", R.string.ustream);
		section_titles.put("Favorites", R.string.favorites);
		section_titles.put("Top Users", R.string.top_users);
		section_titles.put("Categories", R.string.categories);
		section_titles.put("WebView", R.string.website);
		section_titles.put("Show Photos", R.string.show_photos);
		section_titles.put("Locations", R.string.locations);
		section_titles.put("Menus", R.string.menus);
		section_titles.put("Tip Calculator", R.string.tip_calculator);
		section_titles.put("Livestream", R.string.livestream);
		section_titles.put("QR Scanner", R.string.qr);
		section_titles.put("Features", R.string.features);
		section_titles.put("Badges", R.string.badges);
		section_titles.put("Roster", R.string.roster);
		section_titles.put("PhotoCards", R.string.photocards);
		section_titles.put("Map", R.string.map);
		section_titles.put("Maps", R.string.maps);
	}
	
	/**
	 * Returns the row's kTabDisplayName. The empty initial value is overwritten at once, so the
	 * result is whatever the row returns for that key.
	 */
	public String getScreenTitle(DataRow row){
		String val = "";
		val = row.getValue("kTabDisplayName");
		return val;
	}

	public boolean isMusicAtStartUp() {
		// Read from preferences on each call rather than from the model, so a change to the
		// preference applies at once.
		return prefMan.getBooleanPreference("is_music_at_startup");
	}
	
	/**
	 * A section counts as present under its own name or under CATEGORIES + "_" + name. For a
	 * section X, both "X" and the categorized key are tried, so a tab shown through its category
	 * list also passes.
	 */
	public boolean hasSection(String appSection){
		String categorized = StringHelper.build(AppSections.CATEGORIES, "_", appSection);		
		return allSections.containsKey(appSection) || allSections.containsKey(categorized);
	}
	
	public String getAppName(){
		return appName;
	}
	
	public String getRoadieLink() {
		return roadieLink;
	}
	
	public boolean hasBadges(){
		// Delegates to the model, which is non-null after a successful construction.
		return configModel.hasBadges();
	}
	
	/**
	 * Built once per instance. It keeps the entries of Providers.SHARE_SERVICES that the model's
	 * social services also list, in SHARE_SERVICES order, each passed through
	 * StringHelper.capitalize. Later calls return the same list object, so changes made by a
	 * caller persist.
	 */
	public List<String> getShareServices(){
		if(shareServices == null){
			shareServices = new ArrayList<String>();
			ArrayList<String> services = configModel.getSocialServices();
			for(String service: Providers.SHARE_SERVICES)
				if(services.contains(service))
					shareServices.add(StringHelper.capitalize(service));			
		}
		return shareServices;
	}
	
	/**
	 * Same caching and filtering as getShareServices, but over Providers.CHECKIN_SERVICES. It is
	 * built on the first call and returned unchanged after that.
	 */
	public List<String> getCheckinServices(){
		if(checkinServices == null){
			checkinServices = new ArrayList<String>();
			ArrayList<String> services = configModel.getSocialServices();
			for(String service: Providers.CHECKIN_SERVICES)
				if(services.contains(service))
					checkinServices.add(StringHelper.capitalize(service));
		}
		return checkinServices;
	}
	/**
	 * Returns the model's list directly, without the filtering and capitalizing done for share and
	 * check-in services.
	 */
	public ArrayList<String> getSocialServices() {
		return configModel.getSocialServices();
	}
	
	public int getSocialIconResId(String service){
		return social_icons.containsKey(service) ? social_icons.get(service) : -1;
	}
	
	/**
	 * Looks up a key in the model's custom style map. A missing key gives an empty string, never
	 * null.
	 */
	public String getValue(String key){
		String val = customStyles.get(key);
		return val != null ? val : "";
	}
	
	/**
	 * Same lookup as the one-argument form, but a missing key returns defaultValue, which may
	 * itself be null.
	 */
	public String getValue(String key, String defaultValue){
		String val = customStyles.get(key);
		return val != null ? val : defaultValue;
	}
	
	/**
	 * True only for the sections registered in initCoverflowListMap, matched by exact section
	 * string.
	 */
	public boolean isCoverfowItem(String activity){
		return itemsCoverflowListActivityMap.containsKey(activity);
	}
	
	/*
	 * list activity for a coverflow section; any other activity maps to itself
	 */
	public String getItemListActivity(String activity){
		return itemsCoverflowListActivityMap.containsKey(activity) 
			? itemsCoverflowListActivityMap.get(activity) 
				: activity;
	}
	
	/**
	 * Returns -1 for sections without an item type. The Directory, Items and Speakers values match
	 * the numbers getCategorizedSectionUrl passes to getItemsUrl.
	 */
	public int getItemType(String activity) {
		return itemTypeMap.containsKey(activity) ? itemTypeMap.get(activity) : -1;
	}
	
	/**
	 * Directory and Speakers reuse the Items list activity, while Discography has its own list
	 * activity.
	 */
	private void initCoverflowListMap(){
		itemsCoverflowListActivityMap.put(AppSections.DISCOGRAPHY, AppSections.DISCOGRAPHY_LIST);
		itemsCoverflowListActivityMap.put(AppSections.ITEMS, AppSections.ITEMS_LIST);
		itemsCoverflowListActivityMap.put(AppSections.DIRECTORY, AppSections.ITEMS_LIST);
		itemsCoverflowListActivityMap.put(AppSections.SPEAKERS, AppSections.ITEMS_LIST);
	}
	
	private void initItemTypeMap() {
		itemTypeMap.put(AppSections.DISCOGRAPHY, 0);
		itemTypeMap.put(AppSections.ITEMS, 1);
		itemTypeMap.put(AppSections.DIRECTORY, 6);
		itemTypeMap.put(AppSections.SPEAKERS, 5);
	}
	
	/**
	 * Falls back to the literal style name "default" when the model defines no kHomeGalleryStyle.
	 */
	public String getHomeGalleryStyle(){
		String val = customStyles.get("kHomeGalleryStyle");
		return val != null ? val : "default";
	}
	
	public Hashtable<String, Hashtable<String, String>> getInAppPurchase() {
		return configModel.getInAppPurchase();
	}
	
	public String getBandId() {
		return bandId;
	}
	
	public String getExtrasId() {
		return extrasId;
	}
	
	/**
	 * Returns the live table, not a copy, so a caller that changes it also changes what hasSection
	 * sees.
	 */
	public Hashtable<String, String> getAllSections(){
		return allSections;
	}

	public Hashtable<String, String> getControllerToSectionMap() {
		return controllerToSectionMap;
	}

	/**
	 * Filled once in mapSections from the same arrays as controllerToSectionMap, in the opposite
	 * direction.
	 */
	public Hashtable<String, String> getSectionToControllerMap() {
		return sectionToControllerMap;
	}
	
	public DataRow getLauncherData(){
		return launcherData;
	}
	
	public DataRow getBandData(){
		return bandData;
	}
	
	public DataRow getAdData(){
		return adData;
	}
	
	public DataRow getHomeAnimData(){
		return homeAnimData;
	}
	
	/**
	 * Returns the model's tab list as stored by initData, which isMailingList also scans.
	 */
	public ArrayList<DataRow> getTabData(){
		return tabData;
	}
	
	public String getBandName(){
		return appName;
	}
	
	/**
	 * When debugTier is 0, 1 or 2, it is written into tier and stays there for later calls. With
	 * the default -1, the tier read from the model in initData is returned.
	 */
	public int getTier(){
		if(debugTier == 0 || debugTier == 1 || debugTier == 2) {
			tier = debugTier;
		}
		return tier;
	}
	
	public String getDeviceId(){
		return deviceId;
	}
	
	/**
	 * Loads configModel in priority order. The network is tried when it is up; otherwise, or when
	 * the download fails, the disk cache is used; the bundled asset is read only when there is no
	 * cache and no model yet. It then copies the app name, link, styles and cert type, and finally
	 * the tab data and theme. Any exception in those last two steps becomes AppInitException.
	 */
	private void initDynamicConfig() throws AppInitException{
		Logger.logd(TAG, "Configuration Manager initDynamicConfig ");
		
		if(Utils.isEmpty(bandId)){
			// no band id yet, take it from the static config
			useStaticConfig();
			// The static model also stays as a fallback, because tryDiskOrStatic skips the asset
			// when configModel is already set.
			bandId = configModel.getAppId();
		}
		
		if(Utils.isNetworkUp()){
			try{
				// On success the model is also written to the disk cache, so a later offline start
				// can use it.
				useDynamicConfig();
			}catch(Exception e){
				// A failed download or parse falls back to the cache or the static asset. If that
				// fallback also throws, start-up fails with AppInitException.
				Logger.loge(TAG, e.getMessage());
				try{ tryDiskOrStatic(); }
				catch(Exception ee){
					Logger.loge(TAG, e.getMessage());
					throw new AppInitException("error processing dynammic config");
				}
			}
		}else{
			tryDiskOrStatic();
		}	
		
		// The model can still be null here, for example when a cached file exists but reading it
		// yields null and no static model was loaded earlier.
		if(configModel == null){
			throw new AppInitException("error initializing - configModel null");
		}
		appName = configModel.getAppName();
		roadieLink = configModel.getRoadieLink();
		// Replaces the empty table set in the constructor, so getValue and getHomeGalleryStyle
		// read the model's styles from now on.
		customStyles = configModel.getCustomStyleConfig();
		// An empty cert type in the model falls back to the cert_type resource. The result is
		// stored in preferences so it can be read without this object.
		certType = Utils.isEmpty(configModel.getCertType()) ? context.getString(R.string.cert_type) : configModel.getCertType();
		prefMan.setStringPreference("certType", certType);
		
		String cybeRenEnabled = customStyles.get("kCybeRen");
		// The preference is written only while it is empty, so the first stored kCybeRen value
		// persists and later config values are not picked up.
		if(Utils.isEmpty(prefMan.getStringPreference("cybeRenEnabled"))){
			prefMan.setStringPreference("cybeRenEnabled", cybeRenEnabled);
		}
		try{
			if(dynamicTabs) initData();
			initTheme();
		}catch(Exception e){
			throw new AppInitException("error initializing data retrieved from config");
		}
	}
	
	/**
	 * The cache is the dynamic_config file in the app's files directory, which useDynamicConfig
	 * writes. A missing or empty file counts as no cache, and then the asset is read only if no
	 * model was loaded before.
	 */
	private void tryDiskOrStatic() throws AppInitException{
		String path = context.getFilesDir().toString();
		String fullPath = path + "/" + "dynamic_config";
		File config = new File(fullPath);
		// File.length returns 0 for a missing file. Together with the exists check, a zero-byte
		// file also falls through to the static path.
		long len = config.length();
		if(config.exists() && len > 0){
			useDiskConfig();
		}else{
			Logger.logd(TAG, "tabs was not written to disk. Defaulting configModel created by getStaticConfig() ");
			if(configModel == null){
				useStaticConfig();
			}
		}
	}
	
	/**
	 * Reads configuration/infoplist.xml from the assets. A parse error, or a model without an app
	 * id, aborts start-up, because bandId may be taken from this model.
	 */
	private void useStaticConfig() throws AppInitException{
		try{
			InputStream is = context.getResources().getAssets().open("configuration/infoplist.xml", Context.MODE_PRIVATE);
			configModel = new ConfigModel(is, context);
		}catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("error processing static config");
		}
		if(configModel == null || Utils.isEmpty(configModel.getAppId())){
			throw new AppInitException("static config failed. model or bandId is null - check static infoplist for correctness");
		}
	}
	
	/**
	 * Builds the model from getDynamicConfigUrl, which needs bandId and both device ids, then
	 * stores it as dynamic_config for offline starts. If the write fails, configModel already
	 * holds the new model, but the method still reports AppInitException, and the caller falls
	 * back to the cache or asset.
	 */
	private void useDynamicConfig() throws AppInitException{	
		try{
			configModel = new ConfigModel(getDynamicConfigUrl(), context);
			if(configModel != null){
				FileSystemAccessor.getInstance().putObjectToFile(context, "dynamic_config", configModel);
			}
		}catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("use dynamic config failed");
		}
	}
	
	/**
	 * Reads the cached object back and casts it to ConfigModel. A null read leaves configModel
	 * unchanged, and an object of another type raises ClassCastException, which is rethrown as
	 * AppInitException.
	 */
	private void useDiskConfig() throws AppInitException{
		try{
			Object file = FileSystemAccessor.getInstance().getReadFileToObject(context, "dynamic_config");
			if(file != null){
				configModel = (ConfigModel) file;
			}
		}catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("use disk config failed");
		}
	}
	
	/**
	 * Copies the model's rows into the fields and fills allSections. Each tab's kTabController is
	 * turned into a section name through controllerToSectionMap, and that section is stored with
	 * the tab's display name. Tabs whose controller has no mapping are skipped, and when two tabs
	 * map to one section the later tab's name is kept. Entries from earlier loads are not removed.
	 */
	private void initData() {	
		bandData = configModel.getBandData();
		adData = configModel.getAdData();
		homeAnimData = configModel.getHomeAnimData();
		tier = configModel.getTier();
		tabData = configModel.getTabData();
		// Launcher data is kept only for tier 2; any other tier clears it so getLauncherData
		// returns null.
		if(tier == 2)
			launcherData = configModel.getLauncherData();
		else launcherData = null;
		mailingListConfig = configModel.getMailingListConfig();
		
		int navTabCount = 1;
		for(DataRow item:tabData){
			String key = controllerToSectionMap.get(item.getValue("kTabController"));
			String value = item.getValue("kTabDisplayName");
			
			// Hashtable rejects null keys, so this emptiness check also stops an unmapped
			// controller from throwing.
			if(!Utils.isEmpty(key)) allSections.put(key, value);
			navTabCount++;
		}
	}
	
	/**
	 * Copies the model's theme strings into colors, and one theme key can feed several UI parts.
	 * For example, kNavigationBarColor feeds the list group, button, add-comment bubble,
	 * navigation tab and action bar colors. Button text and header colors are fixed values that do
	 * not come from the theme.
	 */
	private void initTheme(){
		Hashtable<String, String> theme = configModel.getTheme();
		colors.listColorEven = theme.get("kMusicTableEvenColor");
		colors.listColorOdd = theme.get("kMusicTableOddColor");

		colors.listTextTitleColor = theme.get("kGlobalTextColor");
		colors.listTextColorBody = theme.get("kGlobalTextColor");
		colors.listTextColorInfo = theme.get("kAltTextColor");
		colors.listGroupColor = theme.get("kNavigationBarColor");
		colors.listGroupTextColor = theme.get("kNavigationItemTitleColor");

		colors.buttonColor = theme.get("kNavigationBarColor");
		colors.bubbleAddCommentColor = theme.get("kNavigationBarColor");
		colors.bubbleNumberOfCommentsColor = theme.get("kAltTextColor");
		colors.buttonTextColor = "#FFFFFFFF";
		colors.navigationTabColor = theme.get("kNavigationBarColor");
		colors.actionBarBaseColor = theme.get("kNavigationBarColor");
		colors.navigationTabTextColor = theme.get("kNavigationItemTitleColor");
		colors.tabTextColor = theme.get("kNavigationItemTitleColor");

		colors.playButtonOuterColor = theme.get("kGlobalTextColor");
		colors.playButtonInnerColor = theme.get("kTableBackgroundColor");
		colors.playButtonCenterColor = theme.get("kGlobalTextColor");

		colors.windowBackground = theme.get("kTableBackgroundColor");
		colors.listSeparatorColor = theme.get("kMusicTableSeparatorColor");
		colors.headerColor = "#FFF5F5F5";
		
		colors.highlightColor = theme.get("kAltTextColor");
		colors.tabBackground = theme.get("kTabBackgroundColor");
		colors.tabBackgroundInactive = theme.get("kLightBackgroundColor");
		
		colors.playerMainLabelColor = theme.get("kMusicPlayerLabel");
		colors.playerTimeLabelColor = theme.get("kMusicPlayerTime");
		colors.playerProgressColor = theme.get("kMusicPlayerProgress");
		 
		 // make tab colors opaque and keep active and inactive tabs distinguishable
		 makeColorCorrection();
	}
	
	/**
	 * Adjusts the active and inactive tab backgrounds. Any alpha below 0xff is first raised to
	 * 0xff and the string rewritten. Then the HSV brightness of the two colors is compared: equal
	 * colors are pulled apart, and if the active tab is darker the two colors are swapped.
	 * Color.parseColor throws on a missing or invalid theme value, and initDynamicConfig turns
	 * that into AppInitException.
	 */
	private void makeColorCorrection() {
		
		int aColor = Color.parseColor(colors.tabBackground);
		int iColor = Color.parseColor(colors.tabBackgroundInactive);
		
		int iAlpha = GraphicsHelper.getAlpha(iColor);
		int aAlpha = GraphicsHelper.getAlpha(aColor);
	
		// Example: a tab color with alpha 0x80 and channels 0x33, 0x66, 0x99 is rewritten through
		// RgbToHex with alpha 0xff and the same three channels.
		if ( aAlpha < 0xff ) {
			aAlpha = 0xff;
			aColor = GraphicsHelper.changeAlpha(aColor, aAlpha);
			int aAlphaRed = Color.red(aColor);
			int aAlphaGreen = Color.green(aColor);
			int aAlphaBlue = Color.blue(aColor);
			String aAlphaColorHex = GraphicsHelper.RgbToHex(aAlpha, aAlphaRed, aAlphaGreen, aAlphaBlue);
			colors.tabBackground = aAlphaColorHex;
		}
		
		if ( iAlpha < 0xff ) {
			iAlpha = 0xff;
			iColor = GraphicsHelper.changeAlpha(iColor, iAlpha);
			int iAlphaRed = Color.red(iColor);
			int iAlphaGreen = Color.green(iColor);
			int iAlphaBlue = Color.blue(iColor);
			String iAlphaColorHex = GraphicsHelper.RgbToHex( iAlpha, iAlphaRed, iAlphaGreen, iAlphaBlue );
			colors.tabBackgroundInactive = iAlphaColorHex;
		}
		
		// Color.colorToHSV fills hue, saturation and value, with value from 0 to 1. Only the value
		// entries, at index 2, are compared below.
		float[] aHsv = new float[3];
		float[] iHsv = new float[3];
		
		Color.colorToHSV(aColor, aHsv);
		Color.colorToHSV(iColor, iHsv);
		
		// The comparison covers the full ARGB ints, which both have alpha 0xff by now. A bright
		// color (value above 0.5) darkens the inactive tab by masking each channel with 0xC8, so
		// 0xFF becomes 0xC8 and 0xE0 becomes 0xC0. A dark color changes the active tab by XOR with
		// 0x32, so 0x10 becomes 0x22 and 0x00 becomes 0x32.
		if ( aColor == iColor ) {
			int red = Color.red(aColor); 
			int green = Color.green(aColor); 
			int blue = Color.blue(aColor); 
			if ( aHsv[2] > 0.5 ) {
				red &= 0xC8;
				green &= 0xC8;
				blue &= 0xC8;
				String iAlphaColorHex = GraphicsHelper.RgbToHex( iAlpha, red, green, blue );
				colors.tabBackgroundInactive = iAlphaColorHex;
			} else {
				red ^= 0x32;
				green ^= 0x32;
				blue ^= 0x32;
				String aAlphaColorHex = GraphicsHelper.RgbToHex( aAlpha, red, green, blue );
				colors.tabBackground = aAlphaColorHex;
			}
		}
		
		else if ( aHsv[2] < iHsv[2] ) {
			// Reached when the active tab is darker than the inactive one. The three XORs exchange
			// aColor and iColor without a temporary variable, then both strings are rewritten, so
			// the active tab gets the brighter color.
			aColor ^= iColor;
			iColor ^= aColor;
			aColor ^= iColor;
			int red = Color.red(aColor);
			int green = Color.green(aColor);
			int blue = Color.blue(aColor);
			String aAlphaColorHex = GraphicsHelper.RgbToHex( aAlpha, red, green, blue );
			colors.tabBackground = aAlphaColorHex;
			red = Color.red(iColor);
			green = Color.green(iColor);
			blue = Color.blue(iColor);
			String iAlphaColorHex = GraphicsHelper.RgbToHex( iAlpha, red, green, blue );
			colors.tabBackgroundInactive = iAlphaColorHex;
		}
		
	}
	
	/**
	 * Fills both directions of the controller/section tables from the paired arrays. If either
	 * array holds a value more than once, the later index wins in the table keyed by that value.
	 * It also registers the detail controllers in the shared static table.
	 */
	private void mapSections(){			
		int i;
		for (i = 0; i < CONTROLLERS.length; i++) {
			controllerToSectionMap.put(CONTROLLERS[i], ACTIVITIES[i]);
		}
		for (i = 0; i < CONTROLLERS.length; i++) {
			sectionToControllerMap.put(ACTIVITIES[i], CONTROLLERS[i]);
		}
		
		// SpeakersDetailViewController is put twice, and the second put replaces the first, so the
		// key ends up mapped to ITEMS_PREVIEW.
		detailControllersToActivities.put("SpeakersDetailViewController", AppSections.SPEAKERS);
		detailControllersToActivities.put("DirectoryDetailViewController", AppSections.ITEMS_PREVIEW);
		detailControllersToActivities.put("SpeakersDetailViewController", AppSections.ITEMS_PREVIEW);
		detailControllersToActivities.put("DiscDetailViewController", AppSections.DISCOGRAPHY_PREVIEW);
		detailControllersToActivities.put("ItemDetailViewController", AppSections.ITEMS_PREVIEW);
		detailControllersToActivities.put("LocationsDetailViewController", AppSections.LOCATIONS_PREVIEW);
		detailControllersToActivities.put("MenusDetailViewController", AppSections.MENUS_ITEM_PREVIEW);
		detailControllersToActivities.put("MusicDetailViewController", AppSections.MUSIC_PREVIEW);
		detailControllersToActivities.put("NewsDetailViewController", AppSections.NEWS_PREVIEW);
		detailControllersToActivities.put("TwitterDetailViewController", AppSections.TWITTER_PREVIEW);
		detailControllersToActivities.put("SessionsDetailViewController", AppSections.SESSIONS_PREVIEW);		
		detailControllersToActivities.put("TourBusDetailViewController", AppSections.TOUR_PREVIEW);
		detailControllersToActivities.put("VideoDetailViewController", AppSections.VIDEOS_PREVIEW);
		detailControllersToActivities.put("PhotoViewController", AppSections.PHOTOS_PREVIEW);
		detailControllersToActivities.put("FeaturesDetailViewController", AppSections.FEATURE_PREVIEW);
		detailControllersToActivities.put("CommentsRepliesViewController", AppSections.COMMENTS_REPLIES);
		detailControllersToActivities.put("MRSGameScheduleViewController", AppSections.SPORTS_SCHEDULE);
		detailControllersToActivities.put("MRSStandingsViewController", AppSections.SPORTS_STANDINGS);
		detailControllersToActivities.put("MRCustomMapViewController", AppSections.INTERACTIVE_MAP);
		detailControllersToActivities.put("CommerceController", AppSections.COMMERCE);
	}
	
	/**
	 * No base URL is passed here. The parts are the session_tracking_url resource, then bandId and
	 * deviceId, each preceded by the separator.
	 */
	public String getSessionTrackingUrl(){
		return StringHelper.build(context, 
				R.string.session_tracking_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * Width and height become decimal path segments, so 320 by 480 ends the path with /320/480.
	 */
	public String getApplicationImageUrl(int width, int height) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.application_image_url, 
				DS, 
				bandId,
				DS,
				String.valueOf(width),
				DS,
				String.valueOf(height));
	}
	
	/**
	 * The path carries this device's id, then otherDeviceId, then a fixed "true" segment.
	 */
	public String getBadgesUrl(String otherDeviceId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.badges_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				otherDeviceId, 
				DS, 
				"true");
	}
	
	public String getBadgesPreviewUrl(String badgeId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.badges_detail_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				badgeId);
	}
	
	/**
	 * These background getters read theme keys straight from the model and return null when a key
	 * is absent. getBackgroundUrls relies on that to skip missing images.
	 */
	public String getCategoriesBackgroundUrl(){
		return configModel.getTheme().get("categories_bg");
	}
	
	public String getMailinglistBackgroundUrl(){
		return configModel.getTheme().get("mailinglist_bg");
	}
	
	public String getMusicBackgroundUrl(){
		return configModel.getTheme().get("music_bg");
	}
	
	public String getNewsBackgroundUrl(){
		return configModel.getTheme().get("news_bg");
	}
	
	public String getEventsBackgroundUrl(){
		return configModel.getTheme().get("events_bg");
	}
	
	public String getFanwallBackgroundUrl(){
		return configModel.getTheme().get("wall_bg");
	}
	
	public String getMoreBackgroundUrl(){
		return configModel.getTheme().get("more_bg");
	}
	
	public String getMenusBackgroundUrl(){
		return configModel.getTheme().get("menus_bg");
	}
	
	public String getLocationsBackgroundUrl(){
		return configModel.getTheme().get("locations_bg");
	}
	
	public String getGridBackgroundUrl(){
		return configModel.getTheme().get("grid_bg");
	}
	
	public String getTopuserBackgroundUrl(){
		return configModel.getTheme().get("topuser_bg");
	}
	
	public String getTipcalcBackgroundUrl(){
		return configModel.getTheme().get("tipcalc_bg");
	}
	
	public String getFavoritesBackgroundUrl(){
		return configModel.getTheme().get("favorites_bg");
	}
	
	public String getCommentsBackgroundUrl(){
		return configModel.getTheme().get("comments_bg");
	}
	
	public String getLauncherBackgroundUrl(){
		return configModel.getTheme().get("launcher_bg");
	}
	
	public String getVideosBackgroundUrl(){
		return configModel.getTheme().get("videos_bg");
	}
	
	/**
	 * Collects the sixteen background URLs into a set. Empty or null values are dropped, and
	 * sections that share one image give a single entry.
	 */
	public Set<String> getBackgroundUrls(){
		Set<String> urls = new HashSet<String>();
		addUrl(urls, getCategoriesBackgroundUrl());
		addUrl(urls, getMailinglistBackgroundUrl());
		addUrl(urls, getMusicBackgroundUrl());
		addUrl(urls, getNewsBackgroundUrl());
		addUrl(urls, getEventsBackgroundUrl());
		addUrl(urls, getFanwallBackgroundUrl());
		addUrl(urls, getMoreBackgroundUrl());
		addUrl(urls, getMenusBackgroundUrl());
		addUrl(urls, getLocationsBackgroundUrl());
		addUrl(urls, getGridBackgroundUrl());
		addUrl(urls, getTopuserBackgroundUrl());
		addUrl(urls, getTipcalcBackgroundUrl());
		addUrl(urls, getFavoritesBackgroundUrl());
		addUrl(urls, getCommentsBackgroundUrl());
		addUrl(urls, getLauncherBackgroundUrl());
		addUrl(urls, getVideosBackgroundUrl());
		return urls;
	}
	
	/**
	 * Skips null or empty URLs, so the returned set holds only usable entries.
	 */
	private void addUrl(Set<String> urls, String url){
		if(!Utils.isEmpty(url)){
			urls.add(url);
		}
	}
	
	public String getHeaderBackgroundUrl(){
		return configModel.getTheme().get("headerImage");
	}
	
	public String getHeaderLogoUrl(){
		return configModel.getTheme().get("headerLogo");
	}
	
	public String getStoreUrl() {
		return StringHelper.build(context,
				getBaseUrl(),
				R.string.store_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * A category segment is added only for a non-empty id other than ROOT_CATEGORY_ID. A null,
	 * empty or "0" id gives the plain form ending in /plist.
	 */
	public String getLinksUrl(String categoryId) {
		return !Utils.isEmpty(categoryId) && 
				!ROOT_CATEGORY_ID.equals(categoryId)
				? StringHelper.build(context,
						getBaseUrl(),
						R.string.links_url, 
						DS, 
						bandId,
						DS,
						deviceId,
						DS,
						"plist",
						DS,
						categoryId) : StringHelper.build(context,
								getBaseUrl(),
								R.string.links_url, 
								DS, 
								bandId,
								DS,
								deviceId,
								DS,
								"plist");
	}
	
	/**
	 * The trailing "1" is a fixed segment, not taken from any argument.
	 */
	public String getUpdatesUrl() {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.updates_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				"1");
	}
	
	public String getRecentActivityUrl() {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.recent_activity_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * Uses no base URL. The username goes into the path as given, with no encoding.
	 */
	public String getTwitterAccountUrlByUsername(String username) {
		return StringHelper.build(context, 
				R.string.twitter_url, 
				DS, 
				username);
	}
	
	/**
	 * Ends at the numeric type. getItemsUrl adds a category segment after it.
	 */
	public String getItemInfoUrl(int type) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.items_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				Integer.toString(type));
	}
	
	public String getItemsUrl(int type, String categoryId) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.items_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				Integer.toString(type),
				DS, 
				categoryId);
	}
	
	/**
	 * Here the item id comes before the device id, the reverse of the order used by the list URLs.
	 */
	public String getItemsDetailUrl(String itemId) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.items_detail_url, 
				DS, 
				bandId,
				DS,
				itemId,
				DS, 
				deviceId);
	}
	
	/**
	 * No app id in this path: only the device id and the item id follow the endpoint.
	 * getMusicLikeUrl has the same shape.
	 */
	public String getItemLikeUrl(String itemId) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.item_like_url, 
				DS, 
				deviceId,
				DS,
				itemId);
	}
	
	public String getMusicLikeUrl(String audioId) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.music_like_url, 
				DS, 
				deviceId,
				DS,
				audioId);
	}
	
	public String getExtrasUrl(String extraId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.extras_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				extraId);
	}
	
	/**
	 * The push service save and delete paths carry only the device id, with no app id.
	 */
	public String getPushServiceSaveUrl(){
		return StringHelper.build(context, getBaseUrl(), R.string.push_service_save_url, DS, deviceId);
	}
	
	public String getPushServiceDeleteUrl(){
		return StringHelper.build(context, getBaseUrl(), R.string.push_service_delete_url, DS, deviceId);
	}
	
	public String getPlaylistUrl() {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.playlist_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * The video id sits between bandId and deviceId, as in the other detail URLs.
	 */
	public String getVideoPlaysUrl(String videoId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.video_plays_url, 
				DS, 
				bandId,
				DS,
				videoId,
				DS,
				deviceId);
	}
	
	/**
	 * The Ustream and Livestream channel URLs carry only the app id, so every device gets the same
	 * path.
	 */
	public String getUstreamUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.ustream_url, 
				DS, 
				bandId);
	}
	
	public String getLivestreamChannelUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.livestream_channel_url, 
				DS, 
				bandId);
	}
	
	public String getFlagCommentUrl(String commentId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.flag_comment_url, 
				DS, 
				bandId,
				DS,
				commentId);
	}
	
	/**
	 * Called by useDynamicConfig during construction, so bandId, legacyDeviceId and deviceId must
	 * be set first. The raw telephony id and the hashed id both appear in the path.
	 */
	public String getDynamicConfigUrl(){
		return StringHelper.build(context, getBaseUrl(), R.string.dynamic_config_url, DS, bandId, DS, 
				legacyDeviceId, DS, deviceId);
	}
	
	public String getCategoriesUrl(String controller){
		return StringHelper.build(context, getBaseUrl(), R.string.categories_url, DS, bandId, DS, controller);
	}
	
	/**
	 * The fixed "1" segment comes before the caller's filter value.
	 */
	public String getTopUsersUrl(String filter){
		return StringHelper.build(context, getBaseUrl(), R.string.top_users_url, DS, bandId, DS, deviceId, DS, "1", DS, filter);
	}
	
	public String getTrackUrl(String src, String val) {
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.track_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				src,
				DS,
				val);
	}
	
	/**
	 * Account, profile, status, the friends lists, message posting, mailing list, share and social
	 * login paths use the SSL base. Most content lists use the plain base.
	 */
	public String getUserAccountUrl() {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.account_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getUserProfileUrl(String userId) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.profile_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				userId);
	}
	
	public String getUserProfileUpdateUrl() {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.profile_update_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getStatusPostUrl() {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.status_post_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * Takes the device id of the user whose list is wanted, not this device's id. The followers
	 * and blocked list builders work the same way.
	 */
	public String getFriendsFollowingListUrl(String userDeviceId) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_following_url, 
				DS, 
				bandId,
				DS,
				userDeviceId);
	}
	
	public String getFriendsFollowersListUrl(String userDeviceId) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_followers_url, 
				DS, 
				bandId,
				DS,
				userDeviceId);
	}
	
	public String getFriendsBlockedListUrl(String userDeviceId) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_blocked_url, 
				DS, 
				bandId,
				DS,
				userDeviceId);
	}
	
	public String getFriendsFindUrl(String serviceType) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_find_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				serviceType);
	}
	
	public String getFriendsInviteUrl(String serviceType) {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_invite_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				serviceType);
	}
	
	public String getFriendsAddUrl(String toDeviceId){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.friends_add_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				toDeviceId);
	}
	
	/**
	 * Unlike getFriendsAddUrl, the block, unblock and delete paths use the plain base URL.
	 */
	public String getFriendsBlockUrl(String toDeviceId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.friends_block_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				toDeviceId);
	}
	
	public String getFriendsUnblockUrl(String toDeviceId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.friends_unblock_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				toDeviceId);
	}
	
	public String getFriendsDeleteUrl(String userId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.friends_delete_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				userId);
	}
	
	/**
	 * Same as the one-argument form, but without a user id segment, so the path ends at the device
	 * id.
	 */
	public String getFriendsDeleteUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.friends_delete_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getMessagesGetUrl(String messageId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.messages_get_url, 
				DS, 
				bandId,
				DS, 
				deviceId,
				DS,
				messageId);
	}
	
	/**
	 * The recipient's device id and the parent message id follow this device's id, on the SSL
	 * base.
	 */
	public String getMessagesPostUrl(String toDeviceId, String parentMessageId){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.messages_post_url, 
				DS, 
				bandId,
				DS, 
				deviceId,
				DS,
				toDeviceId,
				DS,
				parentMessageId);
	}
	
	public String getMessagesSentUrl(String messageId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.messages_sent_url, 
				DS, 
				bandId,
				DS, 
				deviceId,
				DS,
				messageId);
	}
	
	public String getMessagesDeleteUrl(String messageId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.messages_delete_url, 
				DS, 
				bandId,
				DS, 
				deviceId,
				DS,
				messageId);
	}
	
	public String getCommerceUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.commerce_url, 
				DS, 
				bandId);
	}
	
	/**
	 * The limit is passed as a string and placed unchanged as the last segment.
	 */
	public String getCheckinLocationsUrl(String serviceType, String limit){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.checkin_locations_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				serviceType,
				DS,
				limit);
	}
	
	public String getCheckinCheckinUrl(String serviceType, String venueId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.checkin_checkin_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				serviceType,
				DS,
				venueId);
	}
	
	/**
	 * Only the query is encoded, with Uri.encode. A null or empty type becomes "all", so the query
	 * "a b" with no type ends the path with /all/a%20b.
	 */
	public String getSearchUrl(String query, String type){
		String mType = !Utils.isEmpty(type) ? type : "all";
		return StringHelper.build(context, 
				getBaseUrl(), 
				R.string.search_url, 
				DS, 
				bandId,
				DS,
				mType,
				DS,
				Uri.encode(query));
	}
	
	public String getSubmitEmailUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.submit_email_url, 
				DS, 
				bandId,
				DS,
				deviceId);
		
	}
	
	/**
	 * The athlete, schedule, standings and game detail paths each end with a fixed "1" segment.
	 */
	public String getAthleteProfileUrl(String playerId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.athlete_detial_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				playerId,
				DS,
				"1");
	}
	
	public String getSportsScheduleUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.sports_schedule_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"1");
	}
	
	public String getSportsStandingsUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.sports_standings_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"1");
	}
	
	public String getSportsGameDetailUrl(String gameId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.sports_game_detail_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				gameId,
				DS,
				"1");
	}
	
	/**
	 * action must be non-null because equals is called on it. Only "remove" with a non-null
	 * favoriteId adds the id; any other action, or "remove" without an id, ends at the device id.
	 */
	public String getFavoritesUrl(String action, String favoriteId){
		if(action.equals("remove") && favoriteId != null){
			return StringHelper.build(context, 
					getBaseUrl(),
					R.string.favorites_url, 
					DS, 
					action,
					DS,
					bandId,
					DS,
					deviceId,
					DS,
					favoriteId);
		}
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.favorites_url, 
				DS, 
				action,
				DS,
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * Starts from the bandId and deviceId path, adds /lat/lon when both are non-empty, then adds
	 * /categoryId unless it is empty or ROOT_CATEGORY_ID. Example: lat 40.7, lon -74.0 and
	 * category 12 end with /40.7/-74.0/12; with category "0" the path ends at -74.0.
	 */
	public String getLocationsUrl(String lat, String lon, String categoryId){
		String url = StringHelper.build(context, 
				getBaseUrl(),
				R.string.locations_url, 
				DS, 
				bandId,
				DS,
				deviceId);
		boolean categorized = (!Utils.isEmpty(categoryId) && !categoryId.equals(ROOT_CATEGORY_ID));
		// True only when both coordinates are present; a single coordinate adds nothing to the
		// path.
		boolean emptyLL = (!Utils.isEmpty(lat) && !Utils.isEmpty(lon));
		if(emptyLL){
			url = StringHelper.build(url, DS, lat, DS, lon);
		}
		if(categorized){
			url = StringHelper.build(url, DS, categoryId);
		}
		return url;
	}
	
	/**
	 * The address goes into the path as given. getSearchUrl encodes its query, but nothing is
	 * encoded here.
	 */
	public String getLocationsGeoUrl(String address){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.locations_geo_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				address);
	}
	
	public String getLocationsDetailUrl(String locationId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.locations_detail_url, 
				DS, 
				bandId,
				DS,
				locationId,
				DS,
				deviceId);
	}
	
	/**
	 * Delegates with an empty category id, which is used as the last segment whenever the action
	 * is neither section nor itemDetail.
	 */
	public String getMenusUrl(String action, String itemId){
		return getMenusUrl(action, itemId, ""); 
	}
	
	/**
	 * action must be non-null. For section or itemDetail with a non-null itemId the last segment
	 * is itemId; otherwise it is categoryId.
	 */
	public String getMenusUrl(String action, String itemId, String categoryId){
		if((action.equals("section") ||
				action.equals("itemDetail")) && itemId != null){
			return StringHelper.build(context, 
					getBaseUrl(),
					R.string.menus_url, 
					DS, 
					action,
					DS,
					bandId,
					DS,
					itemId);
		}
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.menus_url, 
				DS, 
				action,
				DS,
				bandId,
				DS,
				categoryId);
	}
	
	public String getMailingListPostUrl() {
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.mailing_list_post_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	/**
	 * Joins the base URL, the img/flags/png/ folder, the lowercased country code and .png. Any
	 * exception, such as a null country, is swallowed and null is returned.
	 */
	public String getFlagUrl(String country){
		String s = null;
		try{
			s = StringHelper.build(getBaseUrl(), "img/flags/png/", country.toLowerCase(), ".png");
		}catch(Exception e){}
		return s;
	}
	
	/**
	 * A null or empty homePlayback becomes "0". Any non-null category other than "0" adds a
	 * trailing segment; an empty string also takes that branch.
	 */
	public String getMusicUrl(String categoryId, String homePlayback){
		String lHomeplayback = homePlayback;
		if(Utils.isEmpty(lHomeplayback)) lHomeplayback = "0";
		if(categoryId != null && !categoryId.equals(ROOT_CATEGORY_ID)){
			return StringHelper.build(context, 
					getBaseUrl(),
					R.string.music_url, 
					DS, 
					bandId,
					DS,
					deviceId,
					DS,
					lHomeplayback,
					DS,
					categoryId);
		}
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.music_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				lHomeplayback);
	}
	
	/**
	 * Uses "0" for the home playback segment, the same value the two-argument form uses when none
	 * is given.
	 */
	public String getMusicUrl(String categoryId){
		return getMusicUrl(categoryId, "0");
	}
	
	public String getMusicDetailUrl(String guid){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.music_detail_url, 
				DS, 
				bandId,
				DS,
				guid,
				DS,
				deviceId);
	}
	
	public String getBandUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.band_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist");
	}
	
	/**
	 * Negative page values stand for fixed words: -1 location, -2 photoslocation, -3 photos and -4
	 * recentlocation. Any other value is written as its decimal string, so 2 gives "2".
	 * commentType must be non-null because it is lowercased.
	 */
	public String getCommentsUrl(String commentType, String guid, String parentId, int page){
		String pageString;		
		if(page == -1){
			pageString = "location";
		}else if(page == -2){
			pageString = "photoslocation";
		}else if(page == -3){
			pageString = "photos";
		}else if(page == -4){
			pageString = "recentlocation";
		}else{
			pageString = "1";
			try{
				pageString = new Integer(page).toString();
			}catch(Exception e){}
		}
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.comments_url, 
				DS, 
				bandId,
				DS,
				commentType.toLowerCase(),
				DS,
				guid,
				DS,
				parentId,
				DS,
				pageString,
				DS,
				deviceId);
	}
	
	public String getTwitterVerify(String username, String password){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.twitter_verify_url, 
				DS, 
				username,
				DS,
				password,
				DS,
				deviceId);
	}
	
	public String getTwitterResetUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.twitter_reset_url, 
				DS, 
				deviceId);
	}
	
	/**
	 * The empty string between two separators leaves an empty path segment, so the token is the
	 * second segment after the endpoint.
	 */
	public String getFoursquareVerifyUrl(String token){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.foursquare_verify_url, 
				DS,
				"",
				DS, 
				token,
				DS,
				deviceId);
	}
	
	public String getFoursquareResetUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.foursquare_reset_url, 
				DS,
				deviceId);
	}
	
	public String getFacebookVerifyUrl(String fbuId){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.facebook_verify_url, 
				DS, 
				fbuId,
				DS,
				deviceId);
	}
	
	public String getFacebookResetUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.facebook_reset_url, 
				DS,
				deviceId);
	}
	
	public String getFacebookLoginUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.facebook_login_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getFacebookLogoutUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.facebook_logout_url, 
				DS,
				deviceId);
	}
	
	public String getFoursquareLoginUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.foursquare_login_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getFoursquareLogoutUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.foursquare_logout_url, 
				DS,
				deviceId);
	}
	
	public String getRenrenLoginUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.renren_login_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getRenrenLogoutUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.renren_logout_url, 
				DS,
				deviceId);
	}
	
	/**
	 * Both leading segments are the fixed value "0", so only deviceId varies between calls.
	 */
	public String getRenrenVerifyUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.renren_verify_url, 
				DS,
				"0",
				DS,
				"0",
				DS,
				deviceId);
	}
	
	public String getWeiboLoginUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.weibo_login_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getWeiboLogoutUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.weibo_logout_url, 
				DS,
				deviceId);
	}
	
	/**
	 * A fixed "0" segment comes before the token, then the device id.
	 */
	public String getWeiboVerifyUrl(String token){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.weibo_verify_url, 
				DS,
				"0",
				DS,
				token,
				DS,
				deviceId);
	}
	
	public String getFeaturesUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.features_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				categoryId);
	}
	
	public String getFeaturesDetailUrl(String featureId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.features_detail_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				featureId);
	}
	
	/**
	 * commentType must be non-null because it is lowercased. The item id and parent id are placed
	 * in the path unchanged.
	 */
	public String getCommentsPostUrl(String commentType, String itemId, String parentId){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.comments_post_url, 
				DS, 
				bandId,
				DS,
				commentType.toLowerCase(),
				DS,
				itemId,
				DS,
				parentId,
				DS,
				deviceId);
	}
	
	/**
	 * The home pictures and band data paths both end with the fixed "plist" segment.
	 */
	public String getHomePicturesUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.home_pictures_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist");
	}
	
	public String getNewsDetailUrl(String guid){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.news_detail_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				guid);
	}
	
	/**
	 * Only the exact id "0" drops the category segment. Otherwise the category follows the page
	 * number, so page 2 with category 7 ends with /plist/2/7.
	 */
	public String getNewsUrl(int pageNum, String categoryId){
		if(categoryId != null && categoryId.equals(ROOT_CATEGORY_ID)){
			return StringHelper.build(context, 
					getBaseUrl(),
					R.string.news_page_url, 
					DS, 
					bandId,
					DS,
					deviceId,
					DS,
					"plist",
					DS,
					Integer.toString(pageNum));
		}
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.news_page_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist",
				DS,
				Integer.toString(pageNum),
				DS,
				categoryId);
	}
	
	public String getVideosUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.videos_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist",
				DS,
				categoryId);
	}
	
	public String getVideosDetailUrl(String guid){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.videos_detail_url, 
				DS, 
				bandId,
				DS,
				guid,
				DS,
				deviceId);
	}
	
	public String getPhotosUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.photos_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist",
				DS,
				categoryId);
	}
	
	/**
	 * The photocards list and gallery paths have the same shape and differ only in their endpoint
	 * resource.
	 */
	public String getPhotocardsUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.photocards_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				categoryId);
	}
	
	public String getPhotocardsGalleryUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.photocards_gallery_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				categoryId);
	}
	
	/**
	 * Uses the same endpoint as getPostShowUrl, with a fixed "0" where that method puts the show
	 * id, and on the plain base instead of the SSL base.
	 */
	public String getPhotocardsPostUrl(String photocardId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.post_show_photos_url, 
				DS, 
				bandId,
				DS,
				"0",
				DS,
				deviceId,
				DS,
				photocardId);
	}
	
	public String getRosterUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.roster_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS, 
				categoryId);
	}
	
	public String getDiscographyUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.discography_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist",
				DS,
				categoryId);
	}
	
	public String getDiscographyDetailUrl(String itemId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.discography_detail_url, 
				DS, 
				bandId,
				DS,
				itemId,
				DS,
				deviceId);
	}
	
	public String getShareUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.share_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getSharePictureUrl(){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.share_picture_url, 
				DS, 
				bandId,
				DS,
				deviceId);
	}
	
	public String getLikeUrl(String action, String guid, String controller){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.likes_url, 
				DS, 
				action,
				DS,
				bandId,
				DS,
				deviceId,
				DS,
				guid,
				DS,
				controller);
	}
	
	/**
	 * Only the base and the endpoint; no app or device id is added.
	 */
	public String getLocationLoggerUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.location_logger_url);
	}
	
	/**
	 * The fixed "plist" and "1" segments come before the category, as in getNewsUrl's first page.
	 */
	public String getToursUrl(String categoryId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.tours_url, 
				DS, 
				bandId,
				DS,
				deviceId,
				DS,
				"plist",
				DS,
				"1",
				DS,
				categoryId);
	}
	
	public String getToursDetailUrl(String guid){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.tours_detail_url, 
				DS, 
				bandId,
				DS,
				guid,
				DS,
				deviceId);
	}
	
	public String getToursGoingUsersUrl(String showId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.tours_going_users_url, 
				DS, 
				bandId,
				DS,
				showId);
	}
	
	/**
	 * Device id, then show id, with no app id in the path.
	 */
	public String getPostGoingUrl(String showId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.post_going_url, 
				DS, 
				deviceId,
				DS,
				showId);
	}
	
	/**
	 * The type segment is added only when type is non-empty; otherwise the path ends at userId.
	 */
	public String getSocialAccountUrl(String userId, String type){
		return !Utils.isEmpty(type)
				? StringHelper.build(context, 
						getBaseSSLUrl(),
						R.string.social_account_url, 
						DS, 
						userId,
						DS,
						type)
				: StringHelper.build(context, 
						getBaseSSLUrl(),
						R.string.social_account_url, 
						DS, 
						userId);
	}
	
	/**
	 * getBandId returns the same bandId field the other builders use directly.
	 */
	public String getPostShowUrl(String showId){
		return StringHelper.build(context, 
				getBaseSSLUrl(),
				R.string.post_show_photos_url, 
				DS,
				getBandId(),
				DS,
				showId,
				DS,
				deviceId);
	}
	
	public String getShowPhotosUrl(String showId){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.show_photos_url, 
				DS,
				bandId,
				DS,
				showId,
				DS,
				deviceId);
	}
	
	public String getAttendeesUrl(){
		return StringHelper.build(context, 
				getBaseUrl(),
				R.string.attendees_url, 
				DS, 
				bandId);
	}
	
	/**
	 * The moro_connect_morodev preference is read on every call. When it is set, both this and
	 * getBaseSSLUrl return base_morodev_url, so plain and SSL requests go to the same address, and
	 * a change applies to the next URL built.
	 */
	public String getBaseUrl() {
		return prefMan.getBooleanPreference("moro_connect_morodev")
				? context.getString(R.string.base_morodev_url) 
						: context.getString(URLs.baseUrl);
	}
	
	public String getBaseSSLUrl() {
		return prefMan.getBooleanPreference("moro_connect_morodev")
				? context.getString(R.string.base_morodev_url) 
						: context.getString(URLs.baseSSLUrl);
	}
	
	/**
	 * Picks the list URL for a section controller and a category. A null, empty or unknown
	 * controller gives an empty string. SessionsViewController and TourBusViewController both use
	 * getToursUrl, and Directory, Items and Speakers pass item types 6, 1 and 5 to getItemsUrl.
	 * Locations passes no coordinates, so only the category can be added.
	 */
	public String getCategorizedSectionUrl(String controller, String categoryId){
		if(!Utils.isEmpty(controller)){
			if("DiscViewController".equals(controller)){
				return getDiscographyUrl(categoryId);
			} else if("DirectoryViewController".equals(controller)){
				return getItemsUrl(6, categoryId);
			} else if("ItemsViewController".equals(controller)){
				return getItemsUrl(1, categoryId);
			} else if("SpeakersViewController".equals(controller)){
				return getItemsUrl(5, categoryId);
			} else if("VideosViewController".equals(controller)){
				return getVideosUrl(categoryId);
			} else if("MusicViewController".equals(controller)){
				return getMusicUrl(categoryId);
			} else if("PhotosViewController".equals(controller)){
				return getPhotocardsPostUrl(categoryId);
			} else if("LocationsViewController".equals(controller)){
				return getLocationsUrl(null, null, categoryId);
			} else if("NewsViewController".equals(controller)){
				return getNewsUrl(1, categoryId);
			} else if("TourBusViewController".equals(controller)){
				return getToursUrl(categoryId);
			} else if("SessionsViewController".equals(controller)){
				return getToursUrl(categoryId);
			}
		}
		return "";
	}
	
	/**
	 * The color getters parse the stored string on each call, so a theme key that was missing or
	 * unparseable makes Color.parseColor throw at that point.
	 */
	int getListColorTextBody(){
		return Color.parseColor(colors.listTextColorBody);
	}
	
	String getListColorTextBodyString(){
		return colors.listTextColorBody;
	}
	
	String getListColorTextInfoString(){
		return colors.listTextColorInfo;
	}
	
	int getListColorTextTitle(){
		return Color.parseColor(colors.listTextTitleColor);
	}
	
	int getListColorTextInfo(){
		return Color.parseColor(colors.listTextColorInfo);
	}
	
	int getHighlightColor() {
		return Color.parseColor(colors.highlightColor);
	}
	
	int getPlayerMainLabelColor() {
		return Color.parseColor(colors.playerMainLabelColor);
	}
	
	int getPlayerTimeLabelColor() {
		return Color.parseColor(colors.playerTimeLabelColor);
	}
	
	int getPlayerProgressColor() {
		return Color.parseColor(colors.playerProgressColor);
	}
	
	/**
	 * Values come from the theme copied in initTheme; there is no fallback color when the theme
	 * left a field null.
	 */
	public int getListColorEven(){
		return Color.parseColor(colors.listColorEven);
	}
	
	public int getListColorOdd(){
		return Color.parseColor(colors.listColorOdd);
	}
	
	public int getListSeparatorColor(){
		return Color.parseColor(colors.listSeparatorColor);
	}
	
	public int getButtonColor(){
		return Color.parseColor(colors.buttonColor);
	}
	
	public int getBubbleAddCommentColor(){
		return Color.parseColor(colors.bubbleAddCommentColor);
	}
	
	public int getBubbleNumberOfCommentsColor(){
		return Color.parseColor(colors.bubbleNumberOfCommentsColor);
	}
	
	/**
	 * Parses the fixed string set in initTheme, which no theme value overrides.
	 */
	public int getButtonTextColor(){
		return Color.parseColor(colors.buttonTextColor);
	}
	
	public int getTabTextColor(){
		return Color.parseColor(colors.tabTextColor);
	}
	
	public int getNavigationTabColor(){
		return Color.parseColor(colors.navigationTabColor);
	}
	
	public int getActionBarBaseColor(){
		return Color.parseColor(colors.actionBarBaseColor);
	}
	
	public int getNavigationTabTextColor(){
		return Color.parseColor(colors.navigationTabTextColor);
	}
	
	public int getPlayButtonOuterColor(){
		return Color.parseColor(colors.playButtonOuterColor);
	}
	
	public int getPlayButtonInnerColor(){
		return Color.parseColor(colors.playButtonInnerColor);
	}
	
	public int getPlayButtonCenterColor(){
		return Color.parseColor(colors.playButtonCenterColor);
	}
	
	public int getListGroupColor(){
		return Color.parseColor(colors.listGroupColor);
	}
	
	public int getListGroupTextColor(){
		return Color.parseColor(colors.listGroupTextColor);
	}

	public int getWindowBackground() {
		return Color.parseColor(colors.windowBackground);
	}
	
	/**
	 * Both tab backgrounds return the values after makeColorCorrection, not the raw theme strings.
	 */
	public int getTabBackground(){
		return Color.parseColor(colors.tabBackground);
	}
	
	public int getTabBackgroundIntactive(){
		return Color.parseColor(colors.tabBackgroundInactive);
	}
	
	public int getHeaderColor() {
		return Color.parseColor(colors.headerColor);
	}
	
	/**
	 * True when any tab's kTabController equals FeedbackViewController. The scan stops at the
	 * first match and returns false for an empty tab list.
	 */
	public boolean isMailingList() {
		ArrayList<DataRow> tabs = getTabData();
		for (DataRow row : tabs){
			String val = row.getValue("kTabController");
			if(!Utils.isEmpty(val) && 
					val.equals("FeedbackViewController")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mailing list flags count as set only for the exact string "true"; a missing key, "1" or
	 * "TRUE" gives false.
	 */
	public boolean isMaillingListGenreField(){
		String val = mailingListConfig.get("kHasGenreList");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	public boolean isMailingListRadioField(){
		String val = mailingListConfig.get("kHasRadioInput");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	public boolean isMailingListMozes(){
		String val = mailingListConfig.get("kHasMozes");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	/**
	 * The custom terms, message and field getters return null when the model's mailing list config
	 * has no such key.
	 */
	public String getMailingListCustomTerms(){
		return mailingListConfig.get("custom_terms");
	}
	
	public String getMailingListCustomMessage(){
		return mailingListConfig.get("custom_message");
	}
	
	public String getMailingListCustomField(){
		return mailingListConfig.get("custom_field_name");
	}
	
	public boolean isMailingListCustomTermsRequired(){
		String val = mailingListConfig.get("custom_terms_required");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	public boolean isMailingListForceBirthdayCheck(){
		String val = mailingListConfig.get("force_birthday");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	/**
	 * Theme colors kept as the strings the model supplied and parsed by the getters. The fields
	 * stay null until initTheme runs, and only the two tab backgrounds are rewritten afterwards.
	 */
	private static class Colors{
		private String listTextTitleColor, 
			listTextColorBody,
			listTextColorInfo,
			listColorEven,
			listColorOdd,
			listSeparatorColor,
			buttonColor,
			bubbleAddCommentColor,
			buttonTextColor,
			bubbleNumberOfCommentsColor,
			listGroupColor,
			listGroupTextColor,
			navigationTabTextColor,
			navigationTabColor, 
			actionBarBaseColor,
			windowBackground, 
			tabBackground, 
			tabBackgroundInactive,
			tabTextColor, 
			playButtonOuterColor, 
			playButtonInnerColor, 
			playButtonCenterColor,
			headerColor, 
			highlightColor, 
			playerMainLabelColor,
			playerTimeLabelColor,
			playerProgressColor;
	}
}

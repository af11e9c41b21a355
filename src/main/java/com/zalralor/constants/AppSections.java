package com.zalralor.constants;

/**
 * Names of the app's sections. A section's value is the simple name of its activity relative to
 * the app package (e.g. "Main" or "home.Home"), so LaunchActionHelper and OnLauncherClickListener
 * resolve it with Class.forName(packageName + "." + value). The same values tag data requests
 * (DataThreadNetwork picks the model by them), so they are pairwise distinct. None holds "_":
 * Categories splits "Categories_" + section on it.
 */
public final class AppSections {

	/**
	 * Renaming or moving an activity means changing its value here, or the section no longer
	 * launches.
	 */
	public static final String ABOUT = "About";
	public static final String ATTENDEES = "Attendees";
	/** No activity: LaunchActionHelper and the launcher hand it to AurasmaHelper. */
	public static final String AURASMA = "Aurasma";
	public static final String BADGES = "Badges";
	public static final String BADGES_PREVIEW = "BadgesPreview";
	public static final String BIOGRAPHY = "Biography";
	/** No activity: a web tab, whose url the launcher opens through LaunchActionHelper. */
	public static final String BROWSER_INTENT = "BrowserIntent";
	/**
	 * The shared categories screen; also the prefix of the categorised sections
	 * ("Categories_" + section), which callers detect with contains(CATEGORIES).
	 */
	public static final String CATEGORIES = "Categories";
	public static final String COMMENTS = "Comments";
	public static final String COMMENTS_REPLIES = "CommentsReplies";
	public static final String COMMERCE = "Commerce";
	public static final String DIRECTORY = "Directory";
	public static final String DISCOGRAPHY = "Discography";
	public static final String DISCOGRAPHY_LIST = "DiscographyList";
	public static final String DISCOGRAPHY_PREVIEW = "DiscographyPreview";
	/** The extras entry screen (ExtrasProxy dispatches to ExtrasChildrenList / ExtrasPreview). */
	public static final String EXTRAS = "ExtrasProxy";
	public static final String EXTRAS_CHILDREN_LIST = "ExtrasChildrenList";
	public static final String FAN_WALL = "FanWall";
	public static final String FAVORITES = "Favorites";
	public static final String FEATURES = "Features";
	/** The detail screen of one feature (it loads with this tag). */
	public static final String FEATURE_PREVIEW = "FeaturesCategories";
	/**
	 * The value differs from the constant's name: the class launched is FriendsList.
	 */
	public static final String FRIENDS = "FriendsList";
	/** Data tag only (GeoLocationsModel); no screen of its own. */
	public static final String GEO_LOCATIONS = "GeoLocations";
	/**
	 * A dot in the value points into a subpackage, so this resolves to the Home class in the home
	 * subpackage.
	 */
	public static final String HOME = "home.Home";
	public static final String INTERACTIVE_MAP = "InteractiveMap";
	public static final String ITEMS = "Items";
	public static final String ITEMS_LIST = "ItemsList";
	public static final String ITEMS_PREVIEW = "ItemsPreview";
	public static final String LINKS = "Links";
	public static final String LIVESTREAM = "Livestream";
	public static final String LOCATIONS = "Locations";
	public static final String LOCATIONS_PREVIEW = "LocationsPreview";
	public static final String MAILING_LIST = "MailingList";
	public static final String MAIN = "Main";
	public static final String MENUS = "Menus";
	public static final String MENUS_ITEM_PREVIEW = "MenusItemPreview";
	public static final String MENUS_SECTION = "MenusSection";
	public static final String MESSAGES = "Messages";
	public static final String MESSAGE_REPLIES = "MessageReplies";
	public static final String MORE = "More";
	public static final String MUSIC = "Music";
	public static final String MUSIC_PREVIEW = "MusicPreview";
	public static final String NEWS = "News";
	public static final String NEWS_PREVIEW = "NewsPreview";
	/** The photo cards section opens on its grid of frames; Photocards is the camera a frame opens. */
	public static final String PHOTOCARDS = "PhotocardsGallery";
	public static final String PHOTOS = "Photos";
	/** A photo opened from a link: the gallery of its category, positioned on its guid. */
	public static final String PHOTOS_PREVIEW = "PhotosGallery";
	public static final String PLAYLIST = "Playlist";
	public static final String QR_LAUNCH = "QRLaunch";
	public static final String RECENT_ACTIVITY = "RecentActivity";
	public static final String ROSTER = "Roster";
	public static final String SESSIONS = "Sessions";
	/** No screen of its own in this app (Sessions opens TourPreview directly). */
	public static final String SESSIONS_PREVIEW = "SessionsPreview";
	/**
	 * Resolves into the cyberen subpackage, like HOME.
	 */
	public static final String SONIC_NOTIFY = "cyberen.CybeRen";
	public static final String SPEAKERS = "Speakers";
	public static final String SPORTS_SCHEDULE = "SportsSchedule";
	public static final String SPORTS_STANDINGS = "SportsStandings";
	public static final String STORE = "Store";
	/**
	 * The class launched is TipCalculator.
	 */
	public static final String TIP_CALC = "TipCalculator";
	public static final String TOP_USERS = "TopUsers";
	public static final String TOUR = "Tour";
	/**
	 * The going tab that TourPreview opens.
	 */
	public static final String TOUR_GOING_USERS = "TourGoing";
	public static final String TOUR_PHOTOS = "TourPhotos";
	/**
	 * TourPreview tags its detail request with this value, so the model chosen for this tag parses
	 * the answer.
	 */
	public static final String TOUR_PREVIEW = "TourPreview";
	public static final String TWITTER_PREVIEW = "TwitterPreview";
	/** Data tag only (UpdatesModel, the player bar's ticker); no screen of its own. */
	public static final String UPDATES = "Updates";
	public static final String USER_ACCOUNT = "UserAccount";
	public static final String USER_PROFILE = "UserProfile";
	public static final String USTREAM = "Ustream";
	public static final String VIDEOS = "Videos";
	public static final String VIDEOS_PREVIEW = "VideosPreview";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private AppSections() {}
}

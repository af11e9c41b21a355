/*
 * Builds two tables of app sections as new string arrays on every call: one of view-controller
 * names and one of section identifiers taken from AppSections. Both arrays hold 67 entries in the
 * same order: 41 plain sections, then 26 category variants. Entry i of one therefore lines up by
 * position with entry i of the other. Each category identifier joins the CATEGORIES value, an
 * underscore and a section value through StringHelper.build. The two static strings are the only
 * shared state, and neither method depends on call order.
 */
package com.zalralor.helpers;

import com.zalralor.constants.AppSections;

/**
 *	@description Helper class for all sections.
 */
public class SectionHelper {
	
	/** Main Home Menu (Categories) string. */
	private static String CATEGORIES = AppSections.CATEGORIES;
	
	/** Concat string used to append to mainMenu Item. */
	private static String UNDER = "_";	

	/**
	 * Build controller array.
	 *
	 * @return the string[]
	 */
	public static String []	buildControllerArray() {
		// The first 41 names cover the plain sections and the last 26, after the marker comment,
		// the category layouts. Only position ties a name here to its identifier in
		// buildActivityArray, so any entry added, removed or moved here needs the same change at
		// the same index there. More is the only name with neither a Controller nor a View suffix.
		return new String [] { 	"BandViewController",
								"PhotosViewController",
								"NewsViewController",
								"MusicViewController",
								"TourBusViewController",	
								"VideosViewController",							
								"FeedbackViewController",
								"StoreViewController",
								"FanWallViewController",
								"BioViewController",								
								"DiscViewController",
								"MRUserViewController",
								"AboutViewController",
								"ProfileViewController",
								"LivestreamViewController",
								"More",
								"AttendeesViewController",
								"ItemsViewController",
								"SessionsViewController",
								"PlaylistsViewController",
								"SpeakersViewController",
								"DirectoryViewController",
								"UstreamViewController",
								"ExtrasViewController",
								"TopUsersViewController",
								"FavoritesViewController",
								"LocationsViewController",
								"MenusViewController",
								"MyAccountViewController",
								"FriendsViewController",
								"QRCodeViewController",
								"TipCalcViewController",
								"FeaturesViewController",
								"HomeFeedbackView",
								"MRWebController",
								"MRPhotocardsViewController",
								"MRSRosterViewController",
								"MRSGameScheduleViewController",
								"MRSStandingsViewController",
								"MRCybeRenViewController",
								"MRAurasmaViewController",
								// For all mainMenu Items when building categories layout.
								"BandCategoriesViewController",
								"PhotosCategoriesViewController",
								"NewsCategoriesViewController",
								"MusicCategoriesViewController",
								"ShowsCategoriesViewController",
								"VideosCategoriesViewController",
								"FeedbackCategoriesViewController",
								"StoreCategoriesViewController",
								"FanWallCategoriesViewController",
								"BioCategoriesViewController",
								"DiscCategoriesViewController",
								"ProfileCategoriesViewController",
								"AboutCategoriesViewController",
								"AttendeesCategoriesViewController",
								"ItemsCategoriesViewController",
								"SessionsCategoriesViewController",
								"PlaylistsCategoriesViewController",
								"SpeakersCategoriesViewController",
								"DirectoryCategoriesViewController",
								"UstreamCategoriesViewController",
								"ExtrasCategoriesViewController",
								"TopUsersCategoriesViewController",
								"FavoritesCategoriesViewController",
								"LocationsCategoriesViewController",
								"MenusCategoriesViewController",
								"FeaturesCategoriesViewController"					
								};
	}
	
	/**
	 * BuildActivity Intent array.
	 *
	 * @return the string[]
	 */
	public static String[]	buildActivityArray() {
		// Identifiers here are not unique. USER_ACCOUNT sits at indexes 11 and 28, which match
		// MRUserViewController and MyAccountViewController. MAILING_LIST sits at 6 and 33, which
		// match FeedbackViewController and HomeFeedbackView. So a value alone cannot tell those
		// slots apart. Each category entry is the CATEGORIES value, then an underscore, then the
		// section value. The category block leaves out sections such as LIVESTREAM, MORE and
		// FRIENDS. It places LINKS at index 52, across from ProfileCategoriesViewController, just
		// as LINKS at 13 faces ProfileViewController.
		return new String[]{ 	AppSections.HOME,
								AppSections.PHOTOS, 
								AppSections.NEWS,
								AppSections.MUSIC,
								AppSections.TOUR,
								AppSections.VIDEOS, 
								AppSections.MAILING_LIST, 
								AppSections.STORE,
								AppSections.FAN_WALL,
								AppSections.BIOGRAPHY,
								AppSections.DISCOGRAPHY,
								AppSections.USER_ACCOUNT,
								AppSections.ABOUT,
								AppSections.LINKS,
								AppSections.LIVESTREAM,
								AppSections.MORE,
								AppSections.ATTENDEES,
								AppSections.ITEMS,
								AppSections.SESSIONS,
								AppSections.PLAYLIST,
								AppSections.SPEAKERS,
								AppSections.DIRECTORY,
								AppSections.USTREAM,
								AppSections.EXTRAS_CHILDREN_LIST,
								AppSections.TOP_USERS,
								AppSections.FAVORITES,
								AppSections.LOCATIONS,
								AppSections.MENUS,
								AppSections.USER_ACCOUNT,
								AppSections.FRIENDS,
								AppSections.QR_LAUNCH,
								AppSections.TIP_CALC,
								AppSections.FEATURES,
								AppSections.MAILING_LIST,
								AppSections.BROWSER_INTENT,
								AppSections.PHOTOCARDS,
								AppSections.ROSTER,
								AppSections.SPORTS_SCHEDULE,
								AppSections.SPORTS_STANDINGS,
								AppSections.SONIC_NOTIFY,
								AppSections.AURASMA,
								// Categories
								StringHelper.build(CATEGORIES, UNDER,AppSections.HOME), 
								StringHelper.build(CATEGORIES, UNDER,AppSections.PHOTOS), 
								StringHelper.build(CATEGORIES, UNDER,AppSections.NEWS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.MUSIC),
								StringHelper.build(CATEGORIES, UNDER,AppSections.TOUR),
								StringHelper.build(CATEGORIES, UNDER,AppSections.VIDEOS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.MAILING_LIST),
								StringHelper.build(CATEGORIES, UNDER,AppSections.STORE),
								StringHelper.build(CATEGORIES, UNDER,AppSections.FAN_WALL),
								StringHelper.build(CATEGORIES, UNDER,AppSections.BIOGRAPHY),
								StringHelper.build(CATEGORIES, UNDER,AppSections.DISCOGRAPHY),
								StringHelper.build(CATEGORIES, UNDER,AppSections.LINKS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.ABOUT),
								StringHelper.build(CATEGORIES, UNDER,AppSections.ATTENDEES),
								StringHelper.build(CATEGORIES, UNDER,AppSections.ITEMS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.SESSIONS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.PLAYLIST),
								StringHelper.build(CATEGORIES, UNDER,AppSections.SPEAKERS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.DIRECTORY),
								StringHelper.build(CATEGORIES, UNDER,AppSections.USTREAM),
								StringHelper.build(CATEGORIES, UNDER,AppSections.EXTRAS_CHILDREN_LIST),
								StringHelper.build(CATEGORIES, UNDER,AppSections.TOP_USERS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.FAVORITES),
								StringHelper.build(CATEGORIES, UNDER,AppSections.LOCATIONS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.MENUS),
								StringHelper.build(CATEGORIES, UNDER,AppSections.FEATURES)
		};
	}
	
}

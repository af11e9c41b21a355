/*
 * Fetches a URL and parses it into a model object chosen by a section type string, on its own
 * thread. It then writes that model to disk under a filename taken from the integer key and
 * reports back through a listener. The constructor captures every input plus the application
 * context. run() builds the model, stores it with one retry, then calls onCacheReady; any
 * exception instead goes to onCacheError. Both callbacks fire only when a listener was given and
 * submitCallback is true, and they run on this worker thread, not the main thread.
 */
package com.zalralor.cache;

import android.content.Context;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnNetworkDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.AthleteModel;
import com.zalralor.models.AttendeesModel;
import com.zalralor.models.BadgesModel;
import com.zalralor.models.BadgesPreviewModel;
import com.zalralor.models.CategoriesModel;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DiscographyModel;
import com.zalralor.models.ExtrasModel;
import com.zalralor.models.FavoritesModel;
import com.zalralor.models.FeaturesModel;
import com.zalralor.models.FriendsModel;
import com.zalralor.models.GeoLocationsModel;
import com.zalralor.models.HomePhotosModel;
import com.zalralor.models.ItemsModel;
import com.zalralor.models.LinksModel;
import com.zalralor.models.LivestreamModel;
import com.zalralor.models.LocationsModel;
import com.zalralor.models.MenusItemDataModel;
import com.zalralor.models.MenusModel;
import com.zalralor.models.MenusSectionModel;
import com.zalralor.models.MessagesModel;
import com.zalralor.models.MusicModel;
import com.zalralor.models.NewsModel;
import com.zalralor.models.PhotocardsModel;
import com.zalralor.models.PhotosModel;
import com.zalralor.models.PlaylistModel;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.models.StoreModel;
import com.zalralor.models.TopUsersModel;
import com.zalralor.models.TourGoingUsersModel;
import com.zalralor.models.TourModel;
import com.zalralor.models.TourPhotosModel;
import com.zalralor.models.UpdatesModel;
import com.zalralor.models.UserProfileModel;
import com.zalralor.models.UstreamModel;
import com.zalralor.models.VideosModel;

/**
 * Retrieve external url data, parse to model
 * object and add to cache table for file
 */
public class DataThreadNetwork extends Thread {

	/**
	 * Serves both as the log tag and as the prefix of the thread name built in the constructor.
	 */
	public static final String TAG = DataThreadNetwork.class.getName();
	
	private Context context;
	private String url, type;
	private Object arg;
	private Integer key;
	private OnNetworkDataReadyListener callback;
	/**
	 * Gates both the ready and the error callback, so passing false makes the thread fetch and
	 * store without reporting anything.
	 */
	private boolean submitCallback;
	/**
	 * Stays null when the type string matches none of the branches in run(), and the null is then
	 * handed to the disk write and the callback as is.
	 */
	private Object dataModel;

	public DataThreadNetwork(String url, String type, OnNetworkDataReadyListener callback, Integer key, boolean submitCallback, Object arg) {
		// Naming the thread after TAG, "->" and the section type lets a thread dump show which
		// section each worker is loading.
		super(StringHelper.build(TAG, "->", type));
		
		this.url = url;
		// The context comes from the application-wide holder rather than from the caller, so the
		// caller never has to supply one.
		this.context = AppContext.get();
		this.type = type;
		this.callback = callback;
		this.key = key;
		this.submitCallback = submitCallback;
		this.arg = arg;
	}
	
	@Override
	public void run() {
		try {
			// Each branch builds the model from the URL and context, and several section types
			// share one model. For example, NEWS and NEWS_PREVIEW both yield a NewsModel, and
			// SESSIONS, TOUR and TOUR_PREVIEW all yield a TourModel. A null type throws
			// NullPointerException here, which the general catch routes to onCacheError.
			if (type.equals(AppSections.BADGES)) dataModel = new BadgesModel(url, context);
			else if (type.equals(AppSections.BADGES_PREVIEW)) dataModel = new BadgesPreviewModel(url, context);
			else if (type.equals(AppSections.NEWS) || type.equals(AppSections.NEWS_PREVIEW)) dataModel = new NewsModel(url, context);
			else if (type.equals(AppSections.FAN_WALL) || type.equals(AppSections.COMMENTS) || type.equals(AppSections.COMMENTS_REPLIES)) dataModel = new CommentsModel(url, context);
			else if (type.equals(AppSections.DISCOGRAPHY) || type.equals(AppSections.DISCOGRAPHY_PREVIEW)) dataModel = new DiscographyModel(url, context);
			else if (type.equals(AppSections.PHOTOS)) dataModel = new PhotosModel(url, context);
			else if (type.equals(AppSections.PHOTOCARDS)) dataModel = new PhotocardsModel(url, context);
			else if (type.equals(AppSections.MUSIC) || type.equals(AppSections.MUSIC_PREVIEW)) dataModel = new MusicModel(url, context);
			else if (type.equals(AppSections.HOME)) dataModel = new HomePhotosModel(url, context);
			else if (type.equals(AppSections.STORE)) dataModel = new StoreModel(url, context);
			else if (type.equals(AppSections.ROSTER)) dataModel = new AthleteModel(url, context);
			else if (type.equals(AppSections.ATTENDEES)) dataModel = new AttendeesModel(url, context);
			else if (type.equals(AppSections.ITEMS) || type.equals(AppSections.ITEMS_PREVIEW)) dataModel = new ItemsModel(url, context);
			else if (type.equals(AppSections.EXTRAS)) dataModel = new ExtrasModel(url, context);
			else if (type.equals(AppSections.LINKS)) dataModel = new LinksModel(url, context);
			else if (type.equals(AppSections.USTREAM)) dataModel = new UstreamModel(url, context);
			else if (type.equals(AppSections.LIVESTREAM)) dataModel = new LivestreamModel(url, context);
			else if (type.equals(AppSections.CATEGORIES)) dataModel = new CategoriesModel(url, context);
			else if (type.equals(AppSections.PLAYLIST)) dataModel = new PlaylistModel(url, context);
			else if (type.equals(AppSections.FAVORITES)) dataModel = new FavoritesModel(url, context);
			else if (type.equals(AppSections.LOCATIONS) || type.equals(AppSections.LOCATIONS_PREVIEW)) dataModel = new LocationsModel(url, context);
			else if (type.equals(AppSections.GEO_LOCATIONS)) dataModel = new GeoLocationsModel(url, context);
			else if (type.equals(AppSections.MENUS)) dataModel = new MenusModel(url, context);
			else if (type.equals(AppSections.MENUS_SECTION)) dataModel = new MenusSectionModel(url, context);
			else if (type.equals(AppSections.MENUS_ITEM_PREVIEW)) dataModel = new MenusItemDataModel(url, context);
			else if (type.equals(AppSections.USER_PROFILE) || type.equals(AppSections.USER_ACCOUNT)) dataModel = new UserProfileModel(url, context);
			else if (type.equals(AppSections.FRIENDS)) dataModel = new FriendsModel(url, context);
			else if (type.equals(AppSections.FEATURES) || type.equals(AppSections.FEATURE_PREVIEW)) dataModel = new FeaturesModel(url, context);
			else if (type.equals(AppSections.MESSAGES)) dataModel = new MessagesModel(url, context);
			else if (type.equals(AppSections.RECENT_ACTIVITY)) dataModel = new RecentActivityModel(url, context);
			else if (type.equals(AppSections.TOP_USERS)) dataModel = new TopUsersModel(url, context);
			else if (type.equals(AppSections.SESSIONS) || type.equals(AppSections.TOUR) || type.equals(AppSections.TOUR_PREVIEW)) dataModel = new TourModel(url, context);
			else if (type.equals(AppSections.TOUR_GOING_USERS)) dataModel = new TourGoingUsersModel(url, context);
			else if (type.equals(AppSections.TOUR_PHOTOS)) dataModel = new TourPhotosModel(url, context);
			else if (type.equals(AppSections.UPDATES)) dataModel = new UpdatesModel(url, context);
			else if (type.equals(AppSections.VIDEOS) || type.equals(AppSections.VIDEOS_PREVIEW)) dataModel = new VideosModel(url, context);
			
			// The key becomes the cache filename, so key 42 writes a file named "42". A null key
			// gives the name "null" through String.valueOf(Object).
			String filename = String.valueOf(key);
			
			FileSystemAccessor files = FileSystemAccessor.getInstance();
			// A failed write is retried exactly once. If the second attempt also fails, that is
			// only logged and execution carries on to the callback. With a null model, the
			// toString() in either log line throws NullPointerException, which then reaches
			// onCacheError.
			boolean success = files.putObjectToFile(context, filename, dataModel);
			if ( ! success ) {
				Logger.loge(TAG, StringHelper.build("FAILURE PUT TO DISK. retrying for type -> ", dataModel.toString()));
				success = files.putObjectToFile(context, filename, dataModel);
				if ( ! success ) {
					Logger.loge(TAG, StringHelper.build("aborting for type -> ", dataModel.toString()));
				}
			}
			// The ready callback receives the in-memory model even when both disk writes failed,
			// so a listener cannot tell from this call whether the file exists.
			if ( this.callback != null && submitCallback ) {
				callback.onCacheReady(dataModel, key, url, type, arg);
			}
		} catch (ClassCastException classCast) {
			// The type is logged alongside the message so the failing section can be identified.
			// Both catch branches end in onException so the listener is told either way.
			Logger.loge(TAG, StringHelper.build("CLASS CAST EXCEPTION for type->", type, " : ", classCast.getMessage()));
			onException(classCast);
		} catch (final Exception e) {
			Logger.loge(TAG, e.getMessage());
			onException(e);
		}
	}
	
	/**
	 * Applies the same listener-and-flag check as the success path and passes back the key, URL,
	 * type and extra argument so the listener can match the error to its request.
	 */
	private void onException(Exception e) {
		if ( this.callback != null && submitCallback ) {
			callback.onCacheError(e, this.key, this.url, this.type, this.arg);
		}
	}
}

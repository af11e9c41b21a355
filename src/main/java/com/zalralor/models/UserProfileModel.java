/*
 * Builds one user's profile from a property list read through PlistFactory's reader. Scalar fields
 * of the "user" dictionary fill the inherited single data row. The following and followers lists
 * become DataRows with the FRIENDS_KEYS columns, and badges go to BadgesModel. Each of the three
 * later sections has its own try block, so a failure there is logged while the rest still loads.
 * In that case the list keeps whatever rows were added before the failure, or badgesModel stays
 * null.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.framework.AbstractSingleDataRowModel;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class UserProfileModel extends AbstractSingleDataRowModel 
{
	public static final String TAG = UserProfileModel.class.getName();
	private static final long serialVersionUID = 1L;

	public static final String GUID = "guid";
	public static final String USER = "user";
	public static final String DEVICE_ID = "device_id";
	public static final String NICKNAME = "nickname";
	public static final String EMAIL = "email";
	public static final String STATUS = "status";
	public static final String ACTIVITY = "activity";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String TOTAL_APPS = "total_apps";
	public static final String TOTAL_MESSAGES = "total_messages";
	public static final String TOTAL_SENT = "total_sent";
	public static final String RANK = "rank";
	public static final String BADGES_COUNT = "badges_count";
	public static final String TOTAL_BADGES = "total_badges";
	public static final String TOTAL_POINTS = "total_points";
	public static final String TOTAL_COMMENTS = "total_comments";
	public static final String TOTAL_LIKES = "total_likes";
	public static final String TOTAL_SHARED = "total_shared";
	public static final String TOTAL_FANWALL = "total_fanwall";
	public static final String TOTAL_FOLLOWING = "following";
	public static final String TOTAL_FOLLOWERS = "followers";
	public static final String TOTAL_BLOCKED = "blocked";
	public static final String TWITTER_ID = "twitter_id";
	public static final String FACEBOOK_ID = "facebook_id";
	public static final String FOURSQUARE_ID = "foursquare_id";
	public static final String GOWALLA_ID = "gowalla_id";
	public static final String WEIBO_ID = "weibo_id";
	public static final String RENREN_ID = "renren_id";
	public static final String IS_FRIEND = "is_friend";
	public static final String IS_BLOCKED = "is_blocked";
	public static final String DIRECT_MESSAGING = "direct_messaging";
	public static final String FRIENDS_ONLY = "friends_only";
	public static final String EMAIL_UPDATES = "email_updates";
	public static final String SAVE_LOCATION = "save_location";
	public static final String CREATED = "created";
	public static final String SINCE = "since";
	public static final String DEVICE_PROFILE = "device_profile";
	public static final String APP_ID = "app_id";
	public static final String TITLE = "title";
	public static final String APP_LIST = "app_list";
	public static final String FOLLOWING_LIST = "following_list";
	public static final String FOLLOWERS_LIST = "followers_list";
	public static final String BLOCKED = "blocked";
	public static final String BADGES = "badges";


	/**
	 * Its order sets the column positions in data.keys and data.values; GUID is slot 0 and
	 * DEVICE_PROFILE is the last slot.
	 */
	private static final String[] KEYS = new String[] {
		GUID,
		DEVICE_ID,
		NICKNAME,
		EMAIL,
		STATUS,
		ACTIVITY,
		PROFILE_IMAGE,
		TOTAL_APPS,
		TOTAL_MESSAGES,
		TOTAL_SENT,
		RANK,
		BADGES_COUNT,
		TOTAL_BADGES,
		TOTAL_POINTS,
		TOTAL_COMMENTS,
		TOTAL_LIKES,
		TOTAL_SHARED,
		TOTAL_FANWALL,
		TOTAL_FOLLOWING,
		TOTAL_FOLLOWERS,
		TOTAL_BLOCKED,
		TWITTER_ID,
		FACEBOOK_ID,
		FOURSQUARE_ID,
		GOWALLA_ID,
		WEIBO_ID,
		RENREN_ID,
		IS_FRIEND,
		IS_BLOCKED,
		DIRECT_MESSAGING,
		FRIENDS_ONLY,
		EMAIL_UPDATES,
		SAVE_LOCATION,
		CREATED,
		DEVICE_PROFILE
	};

	/**
	 * Column order for every following and follower row. BLOCKED and TOTAL_BLOCKED both hold
	 * "blocked", so this column reads the same key as the profile's TOTAL_BLOCKED.
	 */
	private static final String[] FRIENDS_KEYS = new String[] {
		DEVICE_ID,
		GUID,
		BLOCKED,
		NICKNAME,
		PROFILE_IMAGE,
		TWITTER_ID,
		FACEBOOK_ID,
		FOURSQUARE_ID,
		GOWALLA_ID,
		WEIBO_ID,
		RENREN_ID,
		SINCE
	};
	
	/**
	 * Filled only during construction. These lists stay empty when their source list cannot be
	 * read.
	 */
	private ArrayList<DataRow> following = new ArrayList<DataRow>();
	private ArrayList<DataRow> followers = new ArrayList<DataRow>();
	
	/**
	 * Stays null when the BadgesModel constructor throws.
	 */
	private BadgesModel badgesModel;

	public UserProfileModel(String dataUrl, Context context) throws PlistReaderException, IOException
	{
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties properties = reader.parse(dataUrl, context);
		// A failure here is not caught, so the PlistReaderException or ClassCastException ends
		// construction.
		PlistProperties user = (PlistProperties)properties.getProperty(USER);
		
		//set dataRow values
		data.values = new String[KEYS.length];
		// Both arrays have KEYS.length slots. A key that is absent leaves null in both its key and
		// value slot; a missing EMAIL, for example, leaves slot 3 null in each.
		data.keys = new String[KEYS.length];

		for(int i = 0; i < KEYS.length; i++)
		{
			try
			{
				if(user.getProperty(KEYS[i]) != null)
				{
					// Only PlistReaderException is caught in this loop. A value that is not a
					// String throws ClassCastException, which ends the constructor.
					data.values[i] = (String)user.getProperty(KEYS[i]);
					data.keys[i] = KEYS[i];
				}
			}
			catch(PlistReaderException e)
			{
				Logger.loge(TAG, e.getMessage());
			}
		}
		
		try
		{
			@SuppressWarnings("unchecked")
			Vector<PlistProperties> followingDicts = (Vector<PlistProperties>)properties.getPropertyRecursive(FOLLOWING_LIST);
			setFollowing(followingDicts);
		}
		catch(Exception e)
		{
			Logger.loge(dataUrl, e.getMessage());
		}
		
		try
		{
			@SuppressWarnings("unchecked")
			Vector<PlistProperties> followersDicts = (Vector<PlistProperties>)properties.getPropertyRecursive(FOLLOWERS_LIST);
			setFollowers(followersDicts);
		}
		catch(Exception e)
		{
			Logger.loge(dataUrl, e.getMessage());
		}

		try
		{
			// BadgesModel receives the whole parsed tree, not just the user dictionary.
			badgesModel = new BadgesModel(properties);
		}
		catch (Exception e)
		{
			Logger.loge(TAG, "Error occured fetching user badges");
		}
		
	}
	
	/**
	 * Makes one row per dictionary. Unlike the profile row, every key slot is filled. A value
	 * whose lookup or cast throws stays null and is logged, and the other columns of that row are
	 * still read.
	 */
	private void setFollowing(Vector<PlistProperties> followingDicts)
	{
		for(int i = 0; i < followingDicts.size(); i++)
		{
			DataRow row = new DataRow();
			row.values = new String[FRIENDS_KEYS.length];
			row.keys = new String[FRIENDS_KEYS.length];
			
			for(int k = 0; k < FRIENDS_KEYS.length; k++)
			{
				row.keys[k] = FRIENDS_KEYS[k];
				
				try
				{
					row.values[k] = (String)followingDicts.get(i).getProperty(FRIENDS_KEYS[k]);
				}
				catch(Exception e)
				{
					Logger.loge(TAG, e.getMessage());
				}
			}
			
			following.add(row);
		}
	}
	
	/**
	 * Returns the live list; it is empty if the following section failed before any row was added.
	 */
	public ArrayList<DataRow> getsFollowing()
	{
		return following;
	}

	/**
	 * Builds followers rows exactly as setFollowing builds following rows, column for column, but
	 * appends them to followers.
	 */
	private void setFollowers(Vector<PlistProperties> followersDicts)
	{
		for(int i = 0; i < followersDicts.size(); i++)
		{
			DataRow row = new DataRow();
			row.values = new String[FRIENDS_KEYS.length];
			row.keys = new String[FRIENDS_KEYS.length];
			
			for(int k = 0; k < FRIENDS_KEYS.length; k++)
			{
				row.keys[k] = FRIENDS_KEYS[k];
				
				try
				{
					row.values[k] = (String)followersDicts.get(i).getProperty(FRIENDS_KEYS[k]);
				}
				catch(Exception e)
				{
					Logger.loge(TAG, e.getMessage());
				}
			}
			
			followers.add(row);
		}
	}
	
	public ArrayList<DataRow> getsFollowers()
	{
		return followers;
	}

	/**
	 * Returns null when badge parsing failed in the constructor.
	 */
	public BadgesModel getBadgesDataModel()
	{
		return badgesModel;
	}
}

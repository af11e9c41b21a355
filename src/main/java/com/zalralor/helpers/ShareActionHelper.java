package com.zalralor.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *	@description Helper class for Sharing functinality
 */
public class ShareActionHelper {	
	/** Tag. */
	public static final String	TAG	= ShareActionHelper.class.getName();
	
	/* Share types when interacting with Twitter / Facebook */
	/** Share Type of Comment. */
	public static final String SHARE_TYPE_COMMENT = "comment";
	
	/** Share Type of Photo. */
	public static final String SHARE_TYPE_PHOTO   = "photo"; 
	
	/** Share Type of Like. */
	public static final String SHARE_TYPE_LIKE    = "like";
	
	/** Share Type of Item. */
	public static final String SHARE_TYPE_ITEM    = "item"; //profile overview
	
	/** Share Type of Going. */
	public static final String SHARE_TYPE_GOING   = "going"; //going/attending	
	

	/**
	 * Email Intent.
	 *
	 * @param itemId should be an unique item ID.
	 * @param body the body of the email message.
	 * @param imagePath of item being shared
	 */
	public static void email(final String itemId, final String body, final String imagePath) {
		final Intent intent = new  Intent(android.content.Intent.ACTION_SEND);		
		intent.setType("text/html");
		
		// share_subject is a format string whose single argument is the app name.
		final String subj = AppContext.get().getString(R.string.share_subject);		
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(subj, ConfigurationManager.getConfig(AppContext.get()).getAppName()));

		intent.putExtra(Intent.EXTRA_TEXT, body);	
		
		if(imagePath != null)
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
		
		// trackShare runs only if the chooser was started without throwing. It records that the
		// chooser opened, not that anything was sent. Both catch branches end in the same log and
		// toast.
		try {
			final Intent newIntent = Intent.createChooser(intent, ConfigurationManager.getConfig(AppContext.get()).getAppName());
			AppContext.currentActivity().startActivity(newIntent);
			trackShare(itemId, "Email");
		} catch(ActivityNotFoundException ex) {
			onEmailError(ex);
		} catch(Exception ex) {
			onEmailError(ex);
		}
	}
	
	/** onEmailError. */
	private static void onEmailError(Exception ex) {
		Logger.loge(TAG, ex.getMessage());
		MoroToast.makeText(R.string.error_could_not_share, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Sms Intent.
	 *
	 * @param itemId should be an unique item ID.
	 * @param body the body of the email message.
	 * @param imagePath of item being shared
	 */
	public static void sms(final String itemId, final String body, final String imagePath) {		
		// The body goes in the "sms_body" extra, not EXTRA_TEXT as in email.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("sms_body", body); 
		
		if(imagePath != null)
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
		
		try {
			final Intent newIntent = Intent.createChooser(intent, ConfigurationManager.getConfig(AppContext.get()).getAppName());
			AppContext.currentActivity().startActivity(newIntent);
			trackShare(itemId, "SMS");
		} catch(ActivityNotFoundException ex) {
			onSmsError(ex);
		} catch(Exception ex) {
			onSmsError(ex);
		}
	}	
	
	/** onSmsError. */
	private static void onSmsError(Exception ex) {
		Logger.loge(TAG, ex.getMessage());
		MoroToast.makeText(R.string.error_could_not_share, Toast.LENGTH_SHORT);
	}
	
	
	/**
	 * Creating Calendar Events.
	 *
	 * @param title of the event.
	 * @param description a description of the event.
	 * @param location where the event will take place.
	 * @param startTimestamp is the begin time.
	 * @param endTimeStamp is the end time.
	 */
	public static void createCalendarEvent(final String title, 
										   final String description, 
										   final String location, 
										   final String startTimestamp, 
										   final String endTimeStamp) {
		// Any exception here, including from DateUtil, ends in the error_calendar_event toast and
		// no calendar screen.
		try {
			Long startTime = DateUtil.getEventTime(startTimestamp);
			Long endTime   = DateUtil.getEventTime(endTimeStamp);
			
			// Only a missing end is defaulted, to two hours after the start. For example, a start
			// of 1,000,000,000 ms gives an end of 1,007,200,000 ms. With no start, no default is
			// made and both time extras are left out.
			if((endTime == null) && (startTime != null)) {
				// if we could not find an end time, default to 2 hours after start time 
				endTime = startTime + (2 * DateUtils.HOUR_IN_MILLIS);
			}
			
			final Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			// The regex removes anything from "<" to the next ">", so "<b>Hi</b>" becomes "Hi".
			// Entities such as "&amp;" are left as they are.
			if ( !Utils.isEmpty(description) ) {
				// strip HTML tags
				intent.putExtra("description", description.replaceAll("\\<[^>]*>", ""));
			}
			intent.putExtra("eventLocation", location);	
				
			// The null checks guard the unboxing casts, which would throw on a null Long.
			if (startTime != null) {
				intent.putExtra("beginTime", (long)startTime);
			}
			if (endTime != null) {
				intent.putExtra("endTime", (long)endTime);
			}
			
			AppContext.currentActivity().startActivity(intent);
		} catch(Exception e) {
			Logger.loge(TAG, e.getMessage());
			MoroToast.makeText(R.string.error_calendar_event, Toast.LENGTH_SHORT);
		}
	}	
	
	
	/**
	 * Create Contact Event.
	 *
	 * @param name is the name of the contact for this event.
	 * @param phone number of the contact
	 */
	public static void createContactEvent(final String name, 
									      final String phone) {
		try {
			final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType("vnd.android.cursor.item/person");
			intent.putExtra("name", name);
			intent.putExtra("phone", phone);
			AppContext.currentActivity().startActivity(intent);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			MoroToast.makeText(R.string.error_contacts_event, Toast.LENGTH_SHORT);
		}
	}	
	
	/**
	 * ShareSocial.
	 *
	 * @param socialService that should be used to perform the share action. Types include facebook / twitter.
	 * @param shareType being performed. Types include like / photo / comment.
	 * @param itemTitle should be the title of the shared item.
	 * @param itemId should be and unique item ID.
	 * @param imagePath of item being shared.
	 * @return the string
	 */
	public static String shareSocial(final String socialService, 
									 final String shareType, 
									 final String itemTitle, 
									 final String itemId,
									 final String imagePath) {
		// The empty message is only sent when the service is facebook.
		return shareSocial(socialService, shareType, itemTitle, "", itemId, imagePath);
	}
	
	/**
	 * ShareSocial.
	 *
	 * @param socialService that should be used to perform the share action. Types include facebook / twitter.
	 * @param shareType being performed. Types include like / photo / comment.
	 * @param itemTitle should be the title of the shared item.
	 * @param message should be only used when sharing a FB comment, otherwise an empty string should be passed in.
	 * @param itemId should be and unique item ID.
	 * @param imagePath of item being shared.
	 * @return the string
	 */
	public static String shareSocial(final String socialService, 
									 final String shareType, 
									 final String itemTitle, 
									 final String message,
									 final String itemId,
									 final String imagePath) {
		
		final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
		final PreferenceManager prefMan = new PreferenceManager();
		final HttpClient httpClient = HttpClient.getInstance(AppContext.get());

		final ArrayList<NameValuePair> params = new  ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("share_type", shareType));
		// Add appName to distinguish between apps
		params.add(new BasicNameValuePair("app_title", ConfigurationManager.getConfig(AppContext.get()).getAppName()));

		// An empty title or id is left out of the request rather than sent blank.
		if ( !Utils.isEmpty(itemTitle) )
			params.add(new BasicNameValuePair("item_title", itemTitle));

		if ( !Utils.isEmpty(itemId) )
			params.add(new BasicNameValuePair("item_guid", itemId));

		// post_type carries the service name as given. The matching below ignores case. An unknown
		// service still posts, just without credentials.
		params.add(new BasicNameValuePair("post_type", socialService));
		// Determine required values depenting on what
		// type of social opportunity
		if ( "twitter".equalsIgnoreCase(socialService) ) {
			params.add(new BasicNameValuePair("twitterusername", prefMan.getStringPreference("twitter_username")));
			params.add(new BasicNameValuePair("twitterpassword", prefMan.getStringPreference("twitter_pass")));			
		} else if ( "facebook".equalsIgnoreCase(socialService) ) {
			params.add(new BasicNameValuePair("message", message));
			params.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
			params.add(new BasicNameValuePair("fbsession", prefMan.getStringPreference("fbsession")));
		} else if ( "weibo".equalsIgnoreCase(socialService) ) {
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("weibo_token")));
		} else if ( "renren".equalsIgnoreCase(socialService) ) {
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
		}

		// This method starts no thread of its own and returns the response text of whichever
		// request it made.
		String result;
		// Adding an image to the params entails a Multipart request.
		if ( Utils.isEmpty(imagePath) ) {
			String url = confMan.getShareUrl();
			result = httpClient.postRequest(url, params);
		} else {
	  		String url = confMan.getSharePictureUrl();
			final MultipartPostRequest mpr = new MultipartPostRequest(url, params, imagePath, "image");
			mpr.upload();
			result = mpr.getAnswer();
		}  		
  		return result;
	}
	
	/**
	 * Make share comment email body.
	 *
	 * @param title that should either be the APPNAME or the section title.
	 * @return the email message with (title).
	 */
	public static String makeShareCommentEmailBody(final String title) {
		final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
		String tempTitle;

		if ( Utils.isEmpty(title) ) {
			tempTitle = confMan.getAppName();
		} else {
			tempTitle = title;
		}

		// The title is cut to 15 characters plus "...", so "Summer Tour Photos" becomes "Summer
		// Tour Pho...". The app-name fallback is cut the same way.
		if ( tempTitle.length() > 15 ) {
			tempTitle = StringHelper.build(tempTitle.substring(0, 15), "...");
		}

		// The argument order (title, app name, app name, link) must match the placeholders in
		// share_comment_body. replaceAll works on non-overlapping pairs, so three spaces become
		// two, not one.
		final String ret = String.format(
				AppContext.get().getString(R.string.share_comment_body),
				tempTitle, confMan.getAppName(), confMan.getAppName(), confMan.getRoadieLink()).replaceAll("  ", " ");

		return ret;
	}	
	
	/**
	 * Make share email body.
	 *
	 * @param title that should either be the {@link AppSections}.PHOTOCARDS (if applicable) or the section title.
	 * @return the string
	 */
	public static String makeShareEmailBody(final String title) {
		final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
		String ret;
		
		if ( Utils.isEmpty(title) ) {
			ret = String.format(AppContext.get().getString(R.string.share_app_body),
								confMan.getAppName(), 
								confMan.getAppName(), 
								confMan.getRoadieLink());
		} else if (AppContext.get().getString(R.string.photocards).equals(title)) { 
			// We have a photocard section title.
			ret = String.format(AppContext.get().getString(R.string.share_photocard_body),
								confMan.getAppName(), 
								confMan.getAppName(), 
								confMan.getRoadieLink());
		} else {
			String tempTitle = title;
			if ( tempTitle.length() > 15 ) {
				tempTitle = StringHelper.build(tempTitle.substring(0, 15), "...");
			}	
			ret = String.format(AppContext.get().getString(R.string.share_body),
								tempTitle, confMan.getAppName(), confMan.getAppName(), confMan.getRoadieLink());
		}
			
		return ret.replaceAll("  ", " ");
	}		
		
	/**
	 * Utility method to send social event.
	 *
	 * @param item the item
	 * @param refer the service
	 */
	private static void trackShare(final String item, final String refer) {
		// Fire and forget: the GET runs on a new thread named from TAG plus "->trackShare()", and
		// its response is ignored.
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {				
				final String str = ConfigurationManager.getConfig(AppContext.get()).getTrackUrl(refer, item);
				final HttpClient httpClient = HttpClient.getInstance(AppContext.get());
				httpClient.makeHttpGetRequestGetString(str);
			}
		}, StringHelper.build(TAG, "->", "trackShare()")).start(); 
	}	
	
}

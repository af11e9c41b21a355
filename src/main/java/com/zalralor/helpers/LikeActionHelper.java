/*
 * Builds an action-bar like button that shows a like count and hands the liked status to a click
 * listener. getView inflates the layout, hides the count behind a spinner, then either starts a
 * background thread running fetchLikeRunnable, which parses a property list into the likes and
 * liked fields, or posts likeResult at once when offline. likeResult swaps the spinner back to the
 * count and passes liked to the listener. The likes, liked and likeButton fields are shared by the
 * fetch thread and the handler thread.
 */
package com.zalralor.helpers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.PropertyListParser;
import com.zalralor.userActions.OnLikeClickListener;

public class LikeActionHelper 
{
	public static final String TAG = LikeActionHelper.class.getName();
	private static final String ACTION_LIST = "index";
	private static final String LIKED = "liked";
	private static final String LIKES = "likes";

	/**
	 * Created at construction, so it is bound to the constructing thread's Looper, and both paths
	 * post likeResult to that thread.
	 */
	private Handler handler = new Handler();
	private String itemId;
	private String controller;
	private String liked;
	/**
	 * getView replaces this with the inflated form of the displayed text, and a successful fetch
	 * overwrites it with the server value.
	 */
	private String likes;
	private LinearLayout likeButton;
	private ProgressBar likeProgressBar;
	private ConfigurationManager confMan;
	private OnLikeClickListener likeListener;
	
	private LayoutInflater mInflater;
	
	public LikeActionHelper(final String itemId, final String controller, OnLikeClickListener likeListener) 
	{
		confMan = ConfigurationManager.getConfig(AppContext.get());
		mInflater = LayoutInflater.from(AppContext.get());
		this.itemId = itemId;
		this.controller = controller;
		this.likeListener = likeListener;
	}
	
	public View getView() 
	{
		// Inflated without a parent, so each call builds a new button, and likeResult updates
		// whichever one was built last.
		likeButton = (LinearLayout)mInflater.inflate(R.layout.action_bar_like_button, null);

		RelativeLayout countContainer = (RelativeLayout) likeButton.findViewById(R.id.count_container);
		countContainer.setVisibility(View.VISIBLE);
		
		TextView likeCount = (TextView) likeButton.findViewById(R.id.count);

		
		likeCount.setText("0");
		likeCount.setTextColor(Color.BLACK);
		final Drawable background = ThemeManager.getRoundedBackgroundWithColorAndBorder(Color.WHITE, Color.WHITE, 5f, null);
		likeCount.setBackgroundDrawable(background);

		if(!Utils.isEmpty(likes))
		{
			likeCount.setText(StringHelper.formatCount(likes));
		}
		
		likeProgressBar = (ProgressBar) likeButton.findViewById(R.id.count_progress_bar);
		
		likes = StringHelper.inflateFormattedCount(likeCount.getText().toString());
		
		// Show the spinner instead of the count while fetching async data
		likeProgressBar.setVisibility(View.VISIBLE);
		likeCount.setVisibility(View.GONE);
		
		if(Utils.isNetworkUp())
		{			
			// Get count and like status
			Thread t = ThreadFactory.newThread(fetchLikeRunnable, StringHelper.build(TAG, "->", "fetchLikeRunnable"));
			t.start();
		}else
		{
			// Apply the result immediately since nothing is fetched
			handler.post(likeResult);
		}
		
		// Only on Honeycomb or later is the listener attached here.
		if(Versions.minHoneycomb()) 
		{
			likeButton.setOnClickListener(likeListener);
		}
		
		return likeButton;
	}
	
	private Runnable fetchLikeRunnable = new Runnable() 
	{
		public void run() 
		{
			// The request uses the "index" action with this item id and controller.
			final String url = confMan.getLikeUrl(ACTION_LIST, itemId, controller);
			final HttpClient client = HttpClient.getInstance(AppContext.get());
			final byte[] binaryBytes = client.getBinaryBytes(url);

			try 
			{
				// If parsing fails or a key is missing, the exception is caught and likeResult is
				// still posted with the values as they stand.
				final NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(binaryBytes);
				// likes is written before liked, so if reading liked throws, the new count is
				// shown with the previous liked value.
				likes = rootDict.objectForKey(LIKES).toString();
				liked = rootDict.objectForKey(LIKED).toString();
				
				handler.post(likeResult);
			} 
			catch(Exception e) 
			{
				Logger.loge(TAG, e.getMessage());
				handler.post(likeResult);
			} 
		}
	};
	
	// Applies the fetched like count and status to the UI
	private Runnable likeResult = new Runnable() 
	{
		public void run() 
		{			
			// likeButton is null only if getView has not run; the listener is still updated.
			if(likeButton != null)
			{
				final TextView likeCount = (TextView) likeButton.findViewById(R.id.count);				
				// Swaps out the spinner with the like count
				likeProgressBar = ((ProgressBar) likeButton.findViewById(R.id.count_progress_bar));
				
				likeCount.setText(StringHelper.formatCount(likes));
				
				likeProgressBar.setVisibility(View.GONE);
				likeCount.setVisibility(View.VISIBLE);
			}
			
			if(likeListener != null) 
			{
				// liked stays as it was, possibly null, when the fetch failed or was skipped.
				likeListener.setLiked(liked);
			}
		}
	};		
}

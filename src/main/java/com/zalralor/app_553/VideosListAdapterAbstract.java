package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class VideosListAdapterAbstract extends AbstractListAdapter {

	/** The Constant TAG. */
	public static final String TAG = VideosListAdapterAbstract.class.getName();
	
	/** The parent. */
	protected VideosList videosList;
	
	/** The group id. */
	protected String groupId;
	
	/** The views. */
	protected List<View> views = new ArrayList<View>();
	
	/** The locked man. */
	protected LockedContentManager lockedMan;
	
	/**
	 * Instantiates a new videos list adapter.
	 *
	 * @param context the context
	 * @param videos the videos list activity
	 */
	public VideosListAdapterAbstract(Context context, VideosList videos) {
		super(context);
		this.videosList = videos;
		lockedMan = LockedContentManager.getInstance();
	}

	@Override
	public void setItems(List<DataRow> items) {
		// The adapter keeps its own list, so later clearing of the caller's list does not empty
		// it.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Gets the state.
	 *
	 * @param row the row
	 * @return the state
	 */
	protected int getState(final DataRow row) {
		// A missing or non-numeric GUID is looked up as "0".
		String guid = "0";		
		String attrVal = row.getValue(R.string.K_GUID);
		if (Utils.isNumeric(attrVal)) {
			guid = attrVal;
		}
		// The result codes used by callers are 0 unlocked, 1 locked and 2 just unlocked.
		return lockedMan.getItemState(guid, row.getValue(R.string.K_UNLOCK_GROUP_ID), 
				AppSections.VIDEOS, row.getValue(R.string.K_HIDDEN));
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {		
		DataRow row = items.get(position);
		// Locked items go to unlocking; in a playlist a tap plays the video, otherwise it opens
		// the preview.
		if (getState(row) == 1) {
			handleLockedItem(row);
		} else if (groupId != null) {
			playVideo(position);
		} else {
			openPreview(position);
		}
	}	
	
	/**
	 * Unlock the locked item and present the content item.	 
	 * @param  row the data row for the locked item.
	 */
	protected void handleLockedItem(final DataRow row) {		
		String lockType = row.getValue(R.string.K_UNLOCK_METHOD);
		// An empty unlock method defaults to "qr"; an unknown method does nothing.
		lockType = Utils.isEmpty(lockType) ? "qr" : lockType;

		if ("qr".equals(lockType)) {
			final Intent intent = new Intent(videosList, QRLaunch.class);		
			populateIntent(intent, row, lockType);
			// The QR route starts with no result, while the others wait for results 202, 203 or
			// 204 on VideosList.
			videosList.startActivity(intent);	
		} else if ("e4m".equals(lockType)) {
			Intent intent = new Intent(videosList, ContentUnlock.class);		
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			videosList.startActivityForResult(intent, 202);
		} else if ("share".equals(lockType)) {
			Intent intent = new Intent(videosList, ContentUnlock.class);		
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			videosList.startActivityForResult(intent, 203);
		} else if ("e4m_share".equals(lockType)) {
			Intent intent = new Intent(videosList, ContentUnlock.class);		
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			videosList.startActivityForResult(intent, 204);
		}
	}
	
	/**
	 * Populate intent with information about a locked item and the method to unlock it.
	 *
	 * @param intent the intent
	 * @param row the row
	 * @param lockType the lock type
	 */
	private void populateIntent(final Intent intent, final DataRow row, final String lockType) {
		intent.putExtra(IntentExtras.get("guid"), row.getValue(R.string.K_GUID));
		intent.putExtra(IntentExtras.get("title"), row.getValue(R.string.K_TITLE));
		// The subtitle extra carries the title value as well.
		intent.putExtra(IntentExtras.get("subTitle"), row.getValue(R.string.K_TITLE));
		intent.putExtra(IntentExtras.get("description"), row.getValue(R.string.K_DESCRIPTION));
		intent.putExtra(IntentExtras.get("image"), row.getValue(R.string.K_THUMBNAIL));
		intent.putExtra(IntentExtras.get("groupId"), row.getValue(R.string.K_UNLOCK_GROUP_ID));
		intent.putExtra(IntentExtras.get("lockType"), lockType);
		intent.putExtra(IntentExtras.get("section"), AppSections.VIDEOS);
	}
	
	/**
	 * Play brightcove video.
	 *
	 * @param bcToken the brightcove access token
	 * @param bcVideoId the brightcove video id
	 */
	private void playBCVideo(final String bcToken, final String bcVideoId) {
		// Runs off the UI thread because it performs a network request; results go back through
		// the handler.
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					final String bcServiceUrl = StringHelper.build(
							"http://api.brightcove.com/services/library?command=find_video_by_id&video_id=", bcVideoId, 
							"&video_fields=renditions,length,name,flvurl&media_delivery=http&token=", bcToken);					
					JSONObject bcJSON = HttpClient.readJsonFromUrl(bcServiceUrl);
					// Any failure, including a missing FLVURL key or a failed request, falls to
					// the error toast.
					bcUrl = (String) bcJSON.get("FLVURL");
					// The URL is stored in a field before posting; a second play started before
					// this runs can replace it.
					handler.post(bcVideoReady);
				} catch (Exception e) {
					Logger.loge(TAG, e.toString());
					handler.post(errorVideoPlay);
				} 				
			}						
		}, StringHelper.build(TAG,"->","logVideoPlay()")).start();
	}
	
	/** The bc url. */
	private String bcUrl;
	
	/** The error video play. */
	private Runnable errorVideoPlay = new Runnable(){
		public void run() {
			MoroToast.makeText(R.string.error_cannot_play_video,Toast.LENGTH_SHORT);
		}
	};
	
	/** The bc video ready. */
	private Runnable bcVideoReady = new Runnable(){
		public void run() {
			Intent videoPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bcUrl));
			videoPlayerIntent.setDataAndType(Uri.parse(bcUrl), "video/*");
			AppContext.currentActivity().startActivity(videoPlayerIntent);
			pauseMusic(); 
		}
	};
	
	/**
	 * Play video->
	 *
	 * @param position the position
	 */
	protected void playVideo(int position) {
		final DataRow video = items.get(position);
		
		final String bcToken = video.getValue(R.string.K_BC_TOKEN);
		final String bcVideoId = video.getValue(R.string.K_BC_VIDEO_ID);
		final String url = video.getValue(R.string.K_URL);
		try {
			// Token and video id together take priority over a plain URL.
			if (!Utils.isEmpty(bcToken) && !Utils.isEmpty(bcVideoId)) {
				logVideoPlay(position);
				playBCVideo(bcToken, bcVideoId);
			} else if (!Utils.isEmpty(url) && Utils.isIntentAvailable(context, Intent.ACTION_VIEW, Uri.parse(url))) {
				Intent videoPlayerIntent;
				// These URLs get an explicit video MIME type so a video player handles them
				// instead of, for example, a browser.
				if (url.contains(".m4v") || url.contains("videoMime")) {
					videoPlayerIntent = new Intent(Intent.ACTION_VIEW);
					videoPlayerIntent.setDataAndType(Uri.parse(url), "video/*");
				} else {
					videoPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}
				AppContext.currentActivity().startActivity(videoPlayerIntent);
				pauseMusic(); 
				// Here the play is logged only after the player starts; on the token path it is
				// logged before lookup, even if lookup then fails.
				logVideoPlay(position);
			} else {
				showPlayError();
			}
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
			showPlayError();
		} 				
	}
	
	/**
	 * Show play error.
	 */
	private void showPlayError() {
		MoroToast.makeText(R.string.error_cannot_play_video,Toast.LENGTH_SHORT);
	}

	/**
	 * Log video play.
	 *
	 * @param position the position
	 */
	private void logVideoPlay(final int position) {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {				
				// Reads the item when the thread runs, so a list replaced in the meantime can
				// yield a different item or an index error.
				String url = confMan.getVideoPlaysUrl(items.get(position).getValue(R.string.K_ID));
				HttpClient httpClient = HttpClient.getInstance(context);
				httpClient.makeHttpGetRequestGetString(url);
			}						
		}, StringHelper.build(TAG,"->","logVideoPlay()")).start();
	}
	
	/**
	 * Pause music.
	 */
	private void pauseMusic() {
		// Music is paused only if set to play at startup and the streamer is bound.
		if (confMan.isMusicAtStartUp() && AbstractHome.isMediaStreamerBound()) {
			AbstractHome.getMediaStreamer().pause();
		}
	}
	
	/**
	 * The Class CommentBubbleRunnable.
	 */
	protected class CommentBubbleRunnable implements Runnable {
		
		/** The position. */
		private int position;
		
		/**
		 * Instantiates a new comment bubble runnable.
		 *
		 * @param position the position
		 */
		public CommentBubbleRunnable(int position) {			
			this.position = position;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// In a playlist the bubble opens comments; otherwise it opens the preview.
			if (groupId != null) {
				openComments(position);
			} else {
				openPreview(position);
			}
		}
	}
	
	/**
	 * Open preview.
	 *
	 * @param position the position
	 */
	protected void openPreview(int position) {
		Intent intent = new Intent(context, VideosPreview.class);
		String videoGUID = items.get(position).getValue(R.string.K_GUID);
	    intent.putExtra(IntentExtras.get("guid"), videoGUID);
	    AppContext.currentActivity().startActivity(intent);
	}

	/**
	 * Open comments.
	 *
	 * @param position the position
	 */
	private void openComments(int position) {
		Intent intent = new Intent(context, Comments.class);
		String videoGUID = items.get(position).getValue(R.string.K_GUID);
		intent.putExtra(IntentExtras.get("comment_type"), "video");
	    intent.putExtra(IntentExtras.get("guid"), videoGUID);
	    intent.putExtra(IntentExtras.get("displayHeader"), true);
	    AppContext.currentActivity().startActivity(intent);
	}

	/**
	 * The Class BuyVideoRunnable.
	 */
	protected class BuyVideoRunnable implements Runnable {
		
		/** The curr pos. */
		private int currPos;
		
		/**
		 * Instantiates a new buy video runnable.
		 *
		 * @param currPos the curr pos
		 */
		public BuyVideoRunnable(int currPos) {			
			this.currPos = currPos;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {			
			// Without a network a toast is shown instead of opening the buy link.
			if (!Utils.isNetworkUp()) {
		    	MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
			} else {
				Uri uri = Uri.parse(items.get(currPos).getValue(R.string.K_BUY_URL));
				if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					AppContext.currentActivity().startActivity(intent);
				} else {
					MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position) {
		long id = 0;
		try {
			// A missing or non-numeric id gives 0, so several rows can share id 0.
			id = Long.parseLong(items.get(position).getValue(R.string.K_ID));
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
		return id;
	}
	
	/**
	 * Sets the group id.
	 *
	 * @param groupId the new group id
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
}

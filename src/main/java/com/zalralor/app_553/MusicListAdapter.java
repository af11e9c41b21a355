/*
 * Binds music track rows to list item views and wires each row's play, buy and click actions.
 * getView reuses a ViewHolder kept as the view's tag, asks getState for the row's lock state and
 * styles the row from it. Play touches and row clicks both re-check the state when they fire:
 * locked rows go to handleLockedItem, which starts an unlock screen through the Music activity,
 * and other rows stream in the shared MediaPlayerLayout or open a preview. The buy button opens
 * the row's buy URL when the network is up.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;

/***
 * Our Adapter. Runs a ListView
 */
public class MusicListAdapter extends AbstractListAdapter {
	public static final String TAG = MusicListAdapter.class.getName();
	
	/**
	 * Host activity, used to start every activity this adapter launches and to read the action bar
	 * title.
	 */
	private Music list;
	/**
	 * Player shared with the host screen; PlayRunnable may open its UI before streaming starts.
	 */
	private MediaPlayerLayout mediaPlayer;
	private PreferenceManager prefMan = new PreferenceManager();

	
	public MusicListAdapter (Context context, MediaPlayerLayout mediaPlayer, Music list){
		super(context);
		this.mediaPlayer = mediaPlayer;		
		this.list = list;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		
		if(view == null){
			holder = new ViewHolder();
			view = makeView(parent, holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		ViewBuilder.infoText (holder.lockStatusMsg, "", true);
				
		final DataRow dataRow = items.get(position);

		// The state is computed again on every bind, so a row unlocked elsewhere shows its new
		// state the next time it is drawn.
		final int state = getState(dataRow);
		
		// 0: not lockable, 1: locked, 2: unlocked
		switch (state) {
			case 0:
					holder.playIcon.setImageResource(R.drawable.blackplaycircle);
					holder.lockStatusContainer.setVisibility(View.GONE);
					holder.lockStatusIcon.setVisibility(View.GONE);
					break;
					
			case 1:
					holder.playIcon.setImageResource(R.drawable.lock_icon);
					holder.lockStatusContainer.setVisibility(View.VISIBLE);
					// A locked row shows only the message, so the icon stays hidden and the text
					// gets no left padding.
					holder.lockStatusIcon.setVisibility(View.GONE);
					holder.lockStatusMsg.setText(context.getString(R.string.track_locked));
					holder.lockStatusMsg.setPadding(0, 0, 0, 0);	
					break;
					
			case 2:
					holder.playIcon.setImageResource(R.drawable.blackplaycircle);
					holder.lockStatusContainer.setVisibility(View.VISIBLE);
					holder.lockStatusIcon.setBackgroundResource(R.drawable.qriconsmall);
					holder.lockStatusIcon.setVisibility(View.VISIBLE);
					holder.lockStatusMsg.setText(context.getString(R.string.track_unlocked));
					// The 5-pixel left padding separates the message from the icon, which is
					// visible only in this state.
					holder.lockStatusMsg.setPadding(5, 0, 0, 0);	
					break;
		}

		// The listener is set again on every bind because a recycled view must act on its new
		// position, not the one it was built for.
		holder.playIcon.setOnTouchListener(ViewBuilder.onTouchListener(new PlayRunnable(position)));

		final String buyUrl = dataRow.getValue("7digital_url");
		
		// The button shows only when the row has a buy URL and is not locked. It is hidden
		// explicitly otherwise, because a recycled view may still have it visible from an earlier
		// row.
		if(!Utils.isEmpty(buyUrl) && state != 1){
			ViewBuilder.button(holder.buyBtn, context.getString(R.string.BUY), new BuySongRunnable(position));
			holder.buyBtn.setVisibility(View.VISIBLE);
		} else
			holder.buyBtn.setVisibility(View.GONE);

		ViewBuilder.titleText(holder.title, dataRow.getValue("title"));
		ViewBuilder.listViewRow(view, position, listHasBackground, holder.rightArrow);
			
		return view;
	}
		
		
	private View makeView(ViewGroup parent, ViewHolder holder ) {
		final View view = mInflater.inflate(R.layout.music_item_row, parent, false);

		holder.playIcon= (ImageView) view.findViewById(R.id.play_icon);
		holder.lockStatusMsg = (TextView) view.findViewById(R.id.lock_status_text);
		holder.lockStatusIcon = (ImageView) view.findViewById(R.id.lock_status_image);
		holder.lockStatusContainer = (RelativeLayout) view.findViewById(R.id.lock_status_container);
		holder.title = (TextView) view.findViewById(R.id.song_title);	
		holder.buyBtn = (TextView) view.findViewById(R.id.music_list_buy_button);
		holder.rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
		
		// Storing the holder as the tag lets getView skip the findViewById lookups when it gets a
		// recycled view.
		view.setTag(holder);

		return view;
	}


	private static class ViewHolder {
		ImageView playIcon;
		ImageView rightArrow;
		RelativeLayout lockStatusContainer;
		TextView lockStatusMsg;
		ImageView lockStatusIcon;
		TextView title;
		TextView buyBtn;
	}
	
	
	/**
	 * Returns 0 without asking LockedContentManager when the hidden value is empty or "0". A guid
	 * that is not numeric is passed as "0", so guid "abc" with hidden "1" queries the manager for
	 * item "0".
	 */
	private int getState (DataRow dataRow) {
		String itemGuid = "0"; 
		String guid = dataRow.getValue("guid");
		if (Utils.isNumeric(guid)) itemGuid = guid;

		String hidden = dataRow.getValue("hidden");
		int state = ((Utils.isEmpty(hidden) || "0".equals(hidden))) ? 0 :
			LockedContentManager.getInstance().getItemState(itemGuid, dataRow.getValue("unlock_group_id"), AppSections.MUSIC, hidden);

		return state;
	}
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){
		// The state is read at click time, so a locked row opens the unlock flow instead of the
		// preview.
		final DataRow dataRow = (DataRow) getItem(position);		
		final int state = getState(dataRow);
		if(state == 1) 
			handleLockedItem(dataRow);
		else 
			openMusicPreview(dataRow.getValue("guid"));				
	}


	
	private void handleLockedItem(DataRow dataRow) {
		// An empty unlock method is treated as QR. Any value that is not one of the four handled
		// types does nothing.
		String lockType = dataRow.getValue("unlock_method");
		if(Utils.isEmpty(lockType))
			lockType = "qr";
		// QR uses startActivity with no request code; each other type uses startActivityForResult
		// with its own code, 202, 203 or 204, and also passes the whole row.
		if("qr".equals(lockType)){ 
		// qr activity
		Intent intent = new Intent(context, QRLaunch.class);
		populateIntent(intent, dataRow, lockType);
		list.startActivity(intent);
		} else if ("e4m".equals(lockType)){
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, dataRow, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), dataRow);
			list.startActivityForResult(intent, 202);
		}	else if ("share".equals(lockType)){
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, dataRow, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), dataRow);
			list.startActivityForResult(intent, 203);
		} else if ("e4m_share".equals(lockType)){
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, dataRow, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), dataRow);
			list.startActivityForResult(intent, 204);
		}
	}


	/**
	 * The artist goes in the title extra, the track title in the subtitle extra and the album in
	 * the description extra.
	 */
	private void populateIntent(final Intent intent, final DataRow dataRow, final String lockType) {
		intent.putExtra(IntentExtras.get("guid"), dataRow.getValue("guid"));		
		intent.putExtra(IntentExtras.get("title"), dataRow.getValue("artist"));
		intent.putExtra(IntentExtras.get("subTitle"), dataRow.getValue("title"));
		intent.putExtra(IntentExtras.get("description"), dataRow.getValue("album"));
		intent.putExtra(IntentExtras.get("image"), dataRow.getValue("thumbnail"));
		intent.putExtra(IntentExtras.get("groupId"), dataRow.getValue("unlock_group_id"));
		intent.putExtra(IntentExtras.get("lockType"), lockType);
		intent.putExtra(IntentExtras.get("section"), AppSections.MUSIC);
	}


	private void openMusicPreview(String guid) {
		final Intent intent = new Intent(context, MusicPreview.class);
		intent.putExtra(IntentExtras.get("guid"), guid);

		// The action bar title is forwarded only when the host activity has an action bar.
		ActionBar ab = list.getSupportActionBar();
		if(ab != null)
			intent.putExtra(IntentExtras.get("title"), ab.getTitle());

		list.startActivity(intent);
	}


	private void startPlayingSelection(final int position){
		final DataRow dataRow = items.get(position);		
		mediaPlayer.startStreaming(dataRow);
	}

	
	private class PlayRunnable implements Runnable {
		private int position;

		public PlayRunnable(final int position) {
			this.position = position;
		}

		@Override
		public void run() {
			// The row and its state are read when the touch fires, not when the listener was
			// created.
			final DataRow dataRow = items.get(position);		
			final int state = getState(dataRow);
			
			if(state == 1)
				handleLockedItem(dataRow);
			
			else {		
				// Open the player UI if it isn't open yet
				if(! prefMan.getBooleanPreference("is_player_open"))
					mediaPlayer.setPlayerUiState(2);
					
				// Streaming starts after the player UI is requested, so a closed player is opened
				// first.
				startPlayingSelection(position);				
			}
		}
	}


	private class BuySongRunnable implements Runnable {
		private int currPos; 

		public BuySongRunnable (int currPos){
			super();
			this.currPos = currPos;
		}

		@Override
		public void run() {
			// Offline, only a toast is shown and the URL is never parsed.
			if(!Utils.isNetworkUp())
				MoroToast.makeText(R.string.not_available_offline, 0);
			else {
				final String url = items.get(currPos).getValue("7digital_url");
				final Uri uri = Uri.parse(url);
				// The browse intent starts only when this check passes for the URI; otherwise the
				// dead-link toast is shown.
				if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					list.startActivity(intent);
				} else {
					MoroToast.makeText(R.string.link_dead, 0);
				}
			}
		}
	}
	
}

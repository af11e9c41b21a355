package com.zalralor.app_553;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

/** 
 * Provides layout functionality for videos list items.
 * 
 *
 */
public class VideosListAdapter extends VideosListAdapterAbstract {

	/** The Constant TAG. */
	public static final String TAG_CLASSIC = VideosListAdapter.class.getName();

	/** The play icon. */
	private BitmapDrawable playIcon;
	
	/** The lock icon. */
	private BitmapDrawable lockIcon;
	
	/** The avatar frame. */
	private Drawable avatarFrame;
	
	public VideosListAdapter(Context context, VideosList videos) {
		super(context, videos);
		initDrawables();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;	
		ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		} else  {
			holder = (ViewHolder) rowView.getTag();
			// A reused row hides its old image and shows the spinner until the new thumbnail
			// loads.
			holder.avatar.setImageVisible(View.INVISIBLE);
			holder.avatar.setProgressVisibility(View.VISIBLE);
		}

		final DataRow row = items.get(position);		

		// set the lock status of the item
		int state = getState(row);		

		// The message is reset first so a reused row keeps no earlier lock text.
		ViewBuilder.infoText(holder.lockStatusMsg, "", true);		
		switch (state) {			
			case 0: // unlocked
				holder.avatar.setChildImage(playIcon.getBitmap());
				holder.lockStatusContainer.setVisibility(View.GONE);
				break;

			case 1: // locked
				holder.avatar.setChildImage(lockIcon.getBitmap());
				holder.lockStatusContainer.setVisibility(View.VISIBLE);				
				holder.lockStatusMsg.setText(context.getString(R.string.video_locked));
				// Locked rows show text with no padding; just-unlocked rows indent it by 5 to make
				// room for the icon.
				holder.lockStatusMsg.setPadding(0, 0, 0, 0);
				break;

			case 2: // just unlocked
				holder.avatar.setChildImage(playIcon.getBitmap());
				holder.lockStatusContainer.setVisibility(View.VISIBLE);
				holder.lockStatusIcon.setBackgroundResource(R.drawable.qriconsmall);
				holder.lockStatusMsg.setText(context.getString(R.string.video_unlocked));
				holder.lockStatusMsg.setPadding(5, 0, 0, 0);
				break;
		}

		// set the avatar (image or video thumb)  
		String val = row.getValue(R.string.K_THUMBNAIL);
		holder.avatar.setImageUrl(val);
		// The position is bound at bind time; the avatar always plays rather than previews unless
		// locked.
		holder.avatar.setOnClickListener(new OnAvatarClickListener(position, false));

		// set the comment icon
		val = row.getValue(R.string.K_TOTAL_COMMENTS);
		ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(position));
		
		// set the title
		ViewBuilder.titleText(holder.title, row.getValue(R.string.K_TITLE));	

		// set the buy button 
		String buyUrl = row.getValue(R.string.K_BUY_URL);
		// The buy button is hidden for locked items even when a buy URL exists.
		if (!Utils.isEmpty(buyUrl) && state != 1) {
			ViewBuilder.button(holder.buyBtn, context.getString(R.string.BUY), new BuyVideoRunnable(position));
			holder.buyBtn.setVisibility(View.VISIBLE);
		} else {
			holder.buyBtn.setVisibility(View.GONE);
		}
		// Applied last so the row styling depends on the position and whether the list has a
		// background.
		ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
		
		return rowView;
	}

	/**
	 * Make view.
	 *
	 * @param parent the parent
	 * @param holder the holder
	 * @return the view
	 */
	private View makeView(final ViewGroup parent, final ViewHolder holder) {
		final View rowView = mInflater.inflate(R.layout.videos_item_row, parent, false);

		// Cache views for fast layout change		
		holder.title = (TextView) rowView.findViewById(R.id.title);		
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.avatar.setChildImageSize(35, 35);
		// The thumbnail target size is 95 by 63, with the overlay icon at 35 by 35.
		holder.avatar.init(null, null, 95, 63);
		holder.frame = (ImageView) rowView.findViewById(R.id.avatar_frame);
		holder.frame.setBackgroundDrawable(avatarFrame);

		// setup comment icon
		holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);		

		// setup buy button
		holder.buyBtn = (Button) rowView.findViewById(R.id.video_buy_button);

		// setup the container, icon, and text for the lock status display 
		holder.lockStatusContainer = (RelativeLayout) rowView.findViewById(R.id.lock_status_container);
		holder.lockStatusMsg = (TextView) rowView.findViewById(R.id.lock_status_text);
		holder.lockStatusIcon = (ImageView) rowView.findViewById(R.id.lock_status_image);

		rowView.setTag(holder);
		// Every inflated row is kept so recycle() can reach its avatar even after it scrolls away.
		views.add(rowView);
		return rowView;
	}

	/**
	 * Recycles the avatar images of all created rows.
	 */
	public void recycle() {
		for (View view : views) {
			ViewHolder vh = (ViewHolder)view.getTag();
			// Relies on each stored row carrying a ViewHolder tag, set in makeView.
			vh.avatar.recycle(true);
		}
	}

	/**
	 * Inits the drawables.
	 */
	private void initDrawables() {
		Resources rez = context.getResources();
		avatarFrame = rez.getDrawable(R.drawable.frame_overlay_with_gloss2x);
		// These casts assume both resources decode to bitmaps, since their bitmaps are drawn as
		// overlay images.
		playIcon = (BitmapDrawable) rez.getDrawable(R.drawable.play_circle_icon);	
		lockIcon = (BitmapDrawable) rez.getDrawable(R.drawable.lock_icon);

	}

	/**
	 * The Class OnAvatarClickListener.
	 */
	private class OnAvatarClickListener implements View.OnClickListener {

		/** The position. */
		private int position;
		
		/** The preview. */
		private boolean preview;

		/**
		 * Instantiates a new on avatar click listener.
		 *
		 * @param position the position
		 * @param openPreviewScreen the open preview screen
		 */
		public OnAvatarClickListener(int position, boolean openPreviewScreen) {
			this.position = position;
			this.preview = openPreviewScreen;
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			final DataRow row = items.get(position);
			if (getState(row) == 1) {
				handleLockedItem(row);
			} else if (preview) {
				openPreview(position);
			} else {
				playVideo(position);
			}
		}
	}

	/**
	 * The Class ViewHolder.
	 */
	private static class ViewHolder {
		
		/** The avatar. */
		ThreadedImageView avatar;
		
		/** The frame. */
		ImageView frame;
		
		/** The title. */
		TextView title;
		
		/** The comment control. */
		RelativeLayout commentControl;
		
		/** The buy button. */
		Button buyBtn;
		
		
		/** The lock status container. */
		RelativeLayout lockStatusContainer;
		
		/** The lock status msg. */
		TextView lockStatusMsg;
		
		/** The lock status icon. */
		ImageView lockStatusIcon;
	}
}

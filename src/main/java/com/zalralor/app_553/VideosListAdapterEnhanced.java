/*
 * Builds the rows of a video list, each showing a large cropped image, a title with an optional
 * locked or unlocked subtitle, and play, like and comment counts. The constructor decodes the
 * shared drawables once, and makeView applies them to each newly inflated row and saves its
 * widgets in a holder stored as the row's tag. getView reuses a recycled row through that holder,
 * resets its image to a loading state, fills the text fields, and asks the bitmap manager, fetched
 * lazily from the Videos group, to load the full size image. When a load finishes, a weak
 * reference to the bitmap is added to the inherited bitmaps list.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.EnhancedMediaViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;

/**
 * Adapter for the videos list that shows each video as a large image row
 * with play, like and comment counts.
 */
public class VideosListAdapterEnhanced extends VideosListAdapterAbstract {

	/**
	 * Convenience constant used for logcat tag.
	 */
	public static final String TAG_ENHANCED =
		VideosListAdapterEnhanced.class.getName();

	/**
	 * Decoded once in initDrawables, so every row built by makeView shares the same drawable
	 * instances.
	 */
	private BitmapDrawable playIcon;
	private BitmapDrawable likeIcon;
	private BitmapDrawable commentsIcon;
	private BitmapDrawable statsBg;
	private BitmapDrawable diagonalGlossOverlay;
	private BitmapDrawable transparentTitleBg;
	/**
	 * Stays null until a getView call finds it, and while it is null no row image is requested.
	 */
	private BitmapManager bitmapMgr;

	/**
	 * @param context
	 *            Needed to create views.
	 * @param mediaList
	 *            Reference to parent.
	 */
	public VideosListAdapterEnhanced(final Context context,
			final VideosList mediaList) {
		super(context, mediaList);
		// Runs before any row can be made, because makeView hands these drawables to each new row.
		initDrawables();
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View rowView = convertView;

		// Lazily fetch the bitmap manager from the Videos group
		try {
			// The lookup is retried on every getView call until it succeeds.
			if (bitmapMgr == null) {
				final Videos videos = 
					((Videos) Videos.GROUP.get(Videos.TAG));
				bitmapMgr = videos.getBitmapManager();
			}
		} catch (final NullPointerException e) {
			Logger.loge(TAG_ENHANCED, e.toString());
		}

		final DataRow row = items.get(position);
		final int state = getState(row);
		
		EnhancedMediaViewHolder vh;

		// When no view, inflate a new one from our row layout
		if (rowView == null) {
			vh = new EnhancedMediaViewHolder();
			rowView = makeView(parent, vh);

		} else {
			// View recycled. Get viewHolder,
			// but make image invisible while working
			vh = (EnhancedMediaViewHolder) rowView.getTag();
			// Hides the previous row's image and child icon and shows progress, so the old picture
			// is not seen while the new one loads.
			vh.mediaImage.setImageVisible(View.INVISIBLE);
			vh.mediaImage.setChildImageVisible(View.INVISIBLE);
			vh.mediaImage.setProgressVisibility(View.VISIBLE);
		}

		// Check for locked content (1 = locked, 2 = unlocked).
		if ((state == 1) || (state == 2)) {
			// Remove vertical centering to allow for 2 lines text
			((RelativeLayout.LayoutParams) vh.title.getLayoutParams())
					.addRule(RelativeLayout.CENTER_VERTICAL, 0);

			// Drop the subtitle left over from a recycled row
			if (vh.subtitle != null) {
				// Each locked or unlocked pass creates a fresh subtitle. Removing the old one
				// first keeps a recycled row from stacking several subtitles in the wrapper.
				vh.titleWrapper.removeView(vh.subtitle);
			}
			vh.subtitle = new TextView(context);
			vh.subtitle.setTextSize(10);
			vh.subtitle.setPadding(15, 0, 0, 0);

			if (state == 1) {
				vh.mediaImage.setChildImage(R.drawable.lock_icon);
				vh.subtitle.setText(context
						.getString(R.string.video_locked));
				vh.subtitle.setTextColor(Color.RED);

			} else {
				vh.mediaImage.setChildImage(-1);
				vh.subtitle.setText(context
						.getString(R.string.video_unlocked));
				vh.subtitle.setTextColor(Color.WHITE);
			}
			final RelativeLayout.LayoutParams lp =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Places the subtitle under the title inside the same wrapper, giving the two-line
			// layout.
			lp.addRule(RelativeLayout.BELOW, R.id.title);
			vh.subtitle.setLayoutParams(lp);
			vh.subtitle.setVisibility(View.VISIBLE);
			vh.titleWrapper.addView(vh.subtitle);
		} else {
			vh.mediaImage.setChildImage(-1);
			if (vh.subtitle != null) {
				// Rows in any other state keep the subtitle view but hide it.
				vh.subtitle.setVisibility(View.GONE);
			}
		}
		// Runs after every branch has chosen the child image, so the chosen icon is applied
		// whichever state the row has.
		vh.mediaImage.processChildImage();
		
		String val = row.getValue(R.string.K_FULL_SIZE);
		// A value whose scale type is "ca" is rewritten to "c" before loading. Any other scale
		// type passes through unchanged.
		if (Utils.getScaleType(val).equals("ca")) {
			val = Utils.changeScaleType(val, "c");
		}

		// Load the image using bitmap params
		final BitmapManager.Parameters params = 						
			new BitmapManager.Parameters(val, vh.mediaImage.getImageView());
		params.scaleType = ImageView.ScaleType.CENTER_CROP;
		
		// Keep a weak reference to each loaded bitmap
		if (bitmapMgr != null) {
			final EnhancedMediaViewHolder holder = vh;
			// Captures the holder through a final local so the callback can reach it. The weak
			// reference lets the list track the bitmap without keeping it alive.
			params.imageFinished = new Runnable() {
				@Override
				public void run() {
					bitmaps.add(new WeakReference<>(holder.mediaImage
							.getBitmap()));
				}
			};
			// Not called when the manager is still null, which leaves the row showing its progress
			// state.
			bitmapMgr.loadBitmap(params);
		}

		// Set text fields and buttons
		vh.title.setText(row.getValue(R.string.K_TITLE));
		vh.title.setPadding(10, 0, 35, 0);
		// Raw count strings go through StringHelper.formatCount before display.
		vh.playCountTxt.setText(StringHelper.formatCount(row
				.getValue(R.string.K_PLAYS)));
		vh.likeCountTxt.setText(StringHelper.formatCount(row
				.getValue(R.string.K_LIKES)));
		vh.commentCountTxt
				.setText(StringHelper.formatCount(row
						.getValue(R.string.K_TOTAL_COMMENTS)));

		ViewBuilder.listViewRow(rowView, position, false, vh.rightArrow,
				false);

		return rowView;
	}
	
	private View makeView(final ViewGroup parent, 
			final EnhancedMediaViewHolder vh) {
		
		// The parent is passed but attachToRoot is false, so the row gets layout params from the
		// parent and the list view attaches it itself.
		final View rowView = mInflater.inflate(
				R.layout.media_item_row_threaded, parent, false);

		// Locate and save references to widgets using
		// the viewHolder
		vh.title = (TextView) rowView.findViewById(R.id.title);
		vh.titleWrapper = (RelativeLayout) rowView
				.findViewById(R.id.title_wrapper);
		vh.titleWrapper.setBackgroundDrawable(transparentTitleBg);

		vh.mediaImage = (ThreadedImageView) rowView
				.findViewById(R.id.media_image);
		vh.mediaImage.setSkipRetries(true);
		vh.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		vh.mediaImage.initFillHorizontal(null, null, 250);

		vh.avatarGloss = (ImageView) rowView.findViewById(R.id.avatar_gloss);
		vh.avatarGloss.setBackgroundDrawable(diagonalGlossOverlay);

		vh.statsContainer = (RelativeLayout) rowView
				.findViewById(R.id.stats_container);
		vh.statsContainer.setBackgroundDrawable(statsBg);

		vh.playImage = (ImageView) rowView.findViewById(R.id.play_image);
		vh.playImage.setImageDrawable(playIcon);
		vh.playCountTxt = (TextView) rowView.findViewById(R.id.play_count_text);

		vh.likeImage = (ImageView) rowView.findViewById(R.id.like_image);
		vh.likeImage.setImageDrawable(likeIcon);
		vh.likeCountTxt = (TextView) rowView.findViewById(R.id.like_count_text);

		vh.commentsImage = (ImageView) rowView
				.findViewById(R.id.comments_image);
		vh.commentsImage.setImageDrawable(commentsIcon);
		vh.commentCountTxt = (TextView) rowView
				.findViewById(R.id.comments_count_text);
		
		vh.rightArrow = (ImageView) rowView
				.findViewById(R.id.right_arrow);
		
		// getView casts this tag back to EnhancedMediaViewHolder when it reuses the row, so every
		// row must come from here.
		rowView.setTag(vh);
		return rowView;
	
	}

	/**
	 * Each resource is cast to BitmapDrawable, so a resource of another drawable type would throw
	 * ClassCastException. The title background comes from ThemeManager rather than from the
	 * resources.
	 */
	private void initDrawables() {
		final Resources rez = context.getResources();

		playIcon = (BitmapDrawable) rez
				.getDrawable(R.drawable.stats_play_icon);

		likeIcon = (BitmapDrawable) rez
				.getDrawable(R.drawable.like_icon_gray);

		commentsIcon = (BitmapDrawable) rez
				.getDrawable(R.drawable.comments_icon_gray);

		statsBg = (BitmapDrawable) rez
				.getDrawable(R.drawable.stats_background);

		diagonalGlossOverlay = (BitmapDrawable) rez
				.getDrawable(R.drawable.diagonal_gloss);

		transparentTitleBg = ThemeManager.getTransparentTitleBackground();
	}

}

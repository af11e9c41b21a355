/*
 * Holds a media row's views between list redraws: a title area with arrow, a threaded image with
 * an overlay, and a stats strip with play, comment and like icons and their counts.
 */
package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

public class EnhancedMediaViewHolder {

	public RelativeLayout titleWrapper;
	public ImageView rightArrow;
	public ThreadedImageView mediaImage;
	public ImageView avatarGloss;
	public TextView title, subtitle;
	public RelativeLayout statsContainer;
	public ImageView playImage, commentsImage, likeImage;
	public TextView playCountTxt, commentCountTxt, likeCountTxt;

}

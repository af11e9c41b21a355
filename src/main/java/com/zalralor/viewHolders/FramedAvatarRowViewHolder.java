/*
 * Holds the views of an avatar row with a frame image, arrow, title and subtitle.
 */
package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

public class FramedAvatarRowViewHolder {

	public ThreadedImageView avatar;
	public ImageView frame;
	public ImageView rightArrow;
	public TextView title, subTitle;
	
}

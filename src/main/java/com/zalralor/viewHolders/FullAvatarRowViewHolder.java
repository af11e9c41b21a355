/*
 * Holds the views of a row with an avatar, a text block of title, time-ago and body, and a comment
 * control with a bubble icon and its text, so the row can be refilled without new lookups.
 */
package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

public class FullAvatarRowViewHolder {

	public RelativeLayout rowContainer;
	public ImageView rightArrow;
	public ThreadedImageView avatar;
	public LinearLayout textWrapper;
	public TextView title, timeago, body;
	public RelativeLayout commentControl;
	public ImageView commentBubble;
	public TextView commentBubbleTxt;
	
}

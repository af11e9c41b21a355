/*
 * Holds the views of a simple row: container, arrow, an avatar inside its own wrapper, and a
 * title.
 */
package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

public class SimpleAvatarRowViewHolder {

	public RelativeLayout rowContainer;
	public ImageView rightArrow;
	public RelativeLayout avatarWrapper;
	public ThreadedImageView avatar;
	public TextView title;
	
}

/*
 * Holds the views of an action row between list redraws, plus a flag on whether the row's parent
 * has a background.
 */
package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActionRowViewHolder {

	public RelativeLayout contentWrapper;
	public ImageView rightArrow;
	public ImageView actionIcon;
	public TextView actionText, actionDesc;
	public boolean parentHasBackground;
	
}

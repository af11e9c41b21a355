/*
 * Builds the list rows for playlist entries, each showing a thumbnail in a framed avatar and a
 * title taken from a DataRow. getView reuses a row the list passes back and otherwise builds one
 * with makeView, which finds the child views, stores them in a holder and keeps that holder as the
 * row's tag. The frame drawable is loaded once by the constructor and set on every new row.
 * setItems replaces the backing list and redraws, and getCount and getItem treat a list that was
 * never set as empty.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FramedAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistListAdapter extends AbstractListAdapter {
	
public static final String TAG = PlaylistListAdapter.class.getName();
	
	private List<DataRow> playlist;
	private Drawable avatarFrame;

	public PlaylistListAdapter(Context c) {
		super(c);
		
		initDrawables();
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		FramedAvatarRowViewHolder viewHolder;
		// A new row gets a fresh holder, while a recycled row gives back the holder that makeView
		// stored as its tag.
		if(view == null){
			viewHolder = new FramedAvatarRowViewHolder();
			view = makeView(parent, viewHolder);
		}else{
			viewHolder = (FramedAvatarRowViewHolder) view.getTag();
			// The recycled row still shows the image from its earlier position, so that image is
			// hidden before the new thumbnail URL is assigned.
			viewHolder.avatar.setImageVisible(View.INVISIBLE);
		}
		
		// This needs no null check: getCount is 0 while playlist is unset, so the list asks for no
		// positions.
		DataRow row = playlist.get(i);
		String imageUrl = row.getValue("thumbnail");
		viewHolder.avatar.setImageUrl(imageUrl);
		String title = row.getValue("playlist_title");
		ViewBuilder.titleText(viewHolder.title, title);
		
		ViewBuilder.listViewRow(view, i, listHasBackground, viewHolder.rightArrow);
		
		
		return (view);
	}
	
	private View makeView(ViewGroup parent, FramedAvatarRowViewHolder viewHolder) {
		View view = mInflater.inflate(R.layout.framed_avatar_row, parent, false);
		
		viewHolder.title = (TextView) view.findViewById(R.id.title);
		
		viewHolder.avatar = (ThreadedImageView) view.findViewById(R.id.avatar);
		viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		viewHolder.avatar.setChildImageSize(35, 35);
		viewHolder.avatar.init(null, null, 100, 88);
		
		viewHolder.frame = (ImageView) view.findViewById(R.id.avatar_frame);
		// Every row shares the single avatarFrame drawable that initDrawables loaded in the
		// constructor.
		viewHolder.frame.setBackgroundDrawable(avatarFrame);

		viewHolder.rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
		// The tag is what lets getView recover this holder when the row is recycled.
		view.setTag(viewHolder);
		
		return (view);
	}
	
	private void initDrawables(){
		avatarFrame = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x);
	}
	
	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.get(position);
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}
	
	/**
	 * This stores the caller's list object itself, so later changes to that list appear at the
	 * next redraw.
	 */
	public void setItems(ArrayList<DataRow> list){
		this.playlist = list;
		notifyDataSetChanged();
	}

}

/*
 * Builds the rows of the album list. Each row shows a title and a thumbnail, which is loaded in
 * the background through the BitmapManager of the DiscographyList registered in GROUP. Rows are
 * reused through a view holder kept in the row's tag. Each loaded bitmap is added to the base
 * class's bitmaps collection as a weak reference, so recycleBitmaps can free it.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FramedAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class DiscographyListAdapter extends AbstractListAdapter {

	public static final String TAG = DiscographyListAdapter.class.getName();

	/**
	 * Looked up lazily on the first getView and kept afterwards.
	 */
	private BitmapManager bitmapMgr;

	public DiscographyListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// If GROUP holds no DiscographyList, the NullPointerException is logged and bitmapMgr
		// stays null, so the lookup is retried on the next call.
		try {
			if(bitmapMgr == null) {
				bitmapMgr = ((DiscographyList)DiscographyList.GROUP.get(DiscographyList.TAG)).getBitmapManager();
			}
		}
		catch(NullPointerException e) {
			Logger.loge(TAG, e.toString());
		}
		View rowView = convertView;
		FramedAvatarRowViewHolder holder;
		if (rowView == null) {
			holder = new FramedAvatarRowViewHolder();
			rowView = makeView(parent, holder);
		}
		else {
			holder = (FramedAvatarRowViewHolder) rowView.getTag(); 
			// A reused row still shows the previous album's image, so the image is hidden and the
			// spinner shown until the new load finishes.
			holder.avatar.setImageVisible(View.INVISIBLE);//hide the recycled image until the new one is loaded
			holder.avatar.setProgressVisibility(View.VISIBLE);//show threaded progress while the image loads
		}

		DataRow row = items.get(position);
		
		String val = row.getValue("cfimage");	
		final BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.avatar.getImageView());						
		params.scaleType = ImageView.ScaleType.CENTER_CROP;			
		// Without a manager the row still gets its title, but no image is loaded and the spinner
		// stays on reused rows.
		if(bitmapMgr != null) {
			final FramedAvatarRowViewHolder holder2 = holder;
			params.imageFinished = new Runnable(){
				public void run() {
					// Runs when the load completes; it records the new bitmap for later recycling
					// and hides the row's spinner.
					bitmaps.add(new WeakReference<>(holder2.avatar.getBitmap()));//KEEP NEW THREAD-LOADED BITMAP REF IN WEAK COLL TO RECYCLE AS NEEDED
					holder2.avatar.setProgressVisibility(View.INVISIBLE);
				}			
			};
			bitmapMgr.loadBitmap(params);
		}
	
		ViewBuilder.titleText(holder.title, row.getValue("title"));		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
		// Matches the 100 by 100 size that makeView gives the avatar.
		rowView.setMinimumHeight(100);
		return rowView;
	}

	private View makeView(ViewGroup parent, FramedAvatarRowViewHolder holder) {		
		View rowView = mInflater.inflate(R.layout.framed_avatar_row, parent, false);
		holder.title = (TextView) rowView.findViewById(R.id.title);		
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		// Sets the avatar to 100 by 100.
		holder.avatar.init(null, null, 100, 100);
		// Hides the avatar frame in every row this adapter builds.
		rowView.findViewById(R.id.avatar_frame).setVisibility(View.GONE);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		rowView.setTag(holder);
		return rowView;
	}

	@Override
	public void setItems(List<DataRow> newItems) {
		// Replaces the adapter's rows with the new list and then notifies the list view so that
		// every visible row is bound again.
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}
}

/*
 * Turns favorite rows into list rows with a thumbnail, a title and a right arrow, reusing row
 * views through a holder kept in each view's tag.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

public class FavoritesListAdapter extends AbstractListAdapter {

	public static final String TAG = FavoritesListAdapter.class.getName();

	private static class ViewHolder {
		public TextView body;
		public ThreadedImageView thumb;
		public ImageView rightArrow;
	}

	public FavoritesListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View rowView = v;
		ViewHolder holder;

		// New rows are inflated with a fresh holder; recycled rows keep their holder, and their
		// thumbnail is reset to hidden with progress showing so the previous row's image is not
		// left up while the new URL loads.
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
			holder.thumb.setImageVisible(ImageView.INVISIBLE);
			holder.thumb.setProgressVisibility(View.VISIBLE);
		}

		DataRow row = items.get(position);
		holder.thumb.setImageUrl(row.getValue("imgurl"));
		
		String title = row.getValue("body");
		// Rows with no body text fall back to the photo label when their type is photos or
		// showphotos; other types keep the empty title.
		if (Utils.isEmpty(title)) {
			String type = row.getValue("type");
			if (type.equals("photos") || type.equals("showphotos"))
				title = context.getString(R.string.photo);
		}
		
		ViewBuilder.titleText(holder.body, title);
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

		return rowView;
	}
	
	private View makeView(ViewGroup parent, ViewHolder holder) {
		View rowView = mInflater.inflate(R.layout.favorites_item_row, parent, false);

		holder.body = (TextView) rowView.findViewById(R.id.favorite_body);
		holder.thumb = (ThreadedImageView) rowView.findViewById(R.id.thumb);
		holder.thumb.init(null, null, 72, 72);
		holder.thumb.setRoundedCorner(12f);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
		rowView.setTag(holder);

		return rowView;
	}
	
	@Override
	public void setItems(List<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}

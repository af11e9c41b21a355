/*
 * Renders category rows, each with a name, an optional rounded thumbnail and a right arrow. Row
 * views are reused through a ViewHolder stored as the view's tag. setItems replaces the whole list
 * and redraws.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

public class CategoriesListAdapter extends AbstractListAdapter {
	public static final String TAG = CategoriesListAdapter.class.getName();
	
	public CategoriesListAdapter(Context context) {
		super(context);
	}

	private static class ViewHolder {
		TextView name;
		ThreadedImageView image;
		ImageView rightArrow;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			// The layout is inflated and the 42 by 42 thumbnail, with a corner radius of 7.0, is
			// configured only for a new view.
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.categories_item_row, parent, false);
			holder.name = (TextView) v.findViewById(R.id.name);		
			holder.rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
			holder.image = (ThreadedImageView) v.findViewById(R.id.category_image);
			holder.image.setScaleType(ScaleType.CENTER_CROP);
			holder.image.init(null, null, 42, 42);
			holder.image.setRoundedCorner(7.0f);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
			// For a reused view, the previous image is hidden and progress is shown while the new
			// URL loads.
			holder.image.setImageVisible(View.INVISIBLE);
			holder.image.setProgressVisibility(View.VISIBLE);
		}
		
		DataRow row = items.get(position);
		String val = row.getValue("row_image");
		
		// An empty row_image hides the thumbnail with GONE, so it takes no space in the row.
		if (!Utils.isEmpty(val)) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageUrl(val);
		}
		else {
			holder.image.setVisibility(View.GONE);
		}
		
		ViewBuilder.titleText(holder.name, row.getValue("name"));
		// listViewRow styles the row from its position and the list-background flag.
		ViewBuilder.listViewRow(v, position, listHasBackground, holder.rightArrow);
		
		return v;
	}
	
	@Override
	public void setItems(List<DataRow> listItems) {
		// The caller's elements are copied into the adapter's own items list before the redraw.
		items.clear();
		items.addAll(listItems);
		notifyDataSetChanged();
	}

	
}

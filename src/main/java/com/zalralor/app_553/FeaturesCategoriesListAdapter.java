/*
 * Adapter for feature categories: each map item becomes a row with an optional rounded thumbnail,
 * a name and a right arrow, and tapping a row launches the item's url through LaunchActionHelper.
 * Row views are reused through a holder kept in each view's tag.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturesCategoriesListAdapter extends AbstractListAdapterHashMap {

	public static final String TAG = FeaturesCategoriesListAdapter.class.getName();

	private static class ViewHolder {
		public ThreadedImageView image;
		public TextView name;
		public ImageView rightArrow;
	}

	public FeaturesCategoriesListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View rowView = v;
		ViewHolder holder;

		HashMap<String, Object> item = items.get(position);

		// Fresh rows start with the image hidden and set to 42 by 42 with rounded corners;
		// recycled rows reset the image to hidden with progress showing before the new URL is set.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.categories_item_row, parent, false);

			holder = new ViewHolder();
			rowView.setTag(holder);
		    
			holder.image = (ThreadedImageView) rowView.findViewById(R.id.category_image);
			holder.image.setVisibility(View.GONE);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.init(null, null, 42, 42);
			holder.image.setRoundedCorner(7f);
			
			holder.name = (TextView) rowView.findViewById(R.id.name);
			
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		} else {
			holder = (ViewHolder) rowView.getTag();
			holder.image.setImageVisible(ImageView.INVISIBLE);
			holder.image.setProgressVisibility(View.VISIBLE);
		}
		
		String imgUrl = (String) item.get("imgurl");
		// The image is shown only for items with an image URL; otherwise GONE hides it, including
		// on a recycled row that last showed one.
		if (!Utils.isEmpty(imgUrl)) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageUrl(imgUrl);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		ViewBuilder.titleText(holder.name, (String) item.get("name"));
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

		return rowView;
	}

	/**
	 * Copies the rows into the adapter's own list and refreshes the view, so the caller's list can
	 * be reused afterwards.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> item = items.get(position);
		// Items without a url, or with an empty one, do nothing; otherwise a LaunchActionHelper is
		// created with the url, the FEATURES section and the item name as title, and is not kept.
		if (item.get("url") != null) {
			String url = (String) item.get("url");
			String title = (String) item.get("name");
			if (!Utils.isEmpty(url))
				new LaunchActionHelper(context, url, AppSections.FEATURES, title);
		}
	}
}

/*
 * Binds a list of feature items, each a map with string keys, to image rows with a title overlay,
 * and opens an item's "url" when it is tapped. setItems replaces the backing list and triggers a
 * redraw. getView reads "img_height", "title" and "imgurl" from the item, then either builds a new
 * row through makeView or reuses a recycled row through its ViewHolder tag. onItemClick passes
 * "url" and "title" to LaunchActionHelper under the features section. The title background is
 * fetched once at construction and shared by every row.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturesListAdapter extends AbstractListAdapterHashMap {

	public static final String TAG = FeaturesListAdapter.class.getName();

	/**
	 * Fetched once by initDrawables from ThemeManager and set as the background of every row's
	 * title wrapper.
	 */
	private BitmapDrawable transparentTitleBg;

	public FeaturesListAdapter(Context context) {
		super(context);
		// Loads the shared title background before any row is bound.
		initDrawables();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> item = items.get(position);

		// Scale height appropriately for device
		String imgHeight = (String)item.get("img_height");
		
		// Default height when the item has no usable "img_height". For example, "180" gives 180
		// before scaling, while any text that Utils.isNumeric rejects keeps 250.
		int rowHeight = 250;
		if(Utils.isNumeric(imgHeight)){			
			rowHeight = Integer.parseInt(imgHeight);
		}
		// The raw value is scaled by GraphicsHelper according to screen density before it is
		// applied to the image.
		rowHeight = GraphicsHelper.getScaledSizeBasedOnDensity(rowHeight, context);

		ViewHolder holder;
		View rowView = convertView;

		// A new row gets its height when it is built in makeView. A recycled row has its height
		// reset in the branch below.
		if (rowView == null) {
			holder = new ViewHolder();

			rowView = makeView(parent, holder, rowHeight);
		} else {
			holder = (ViewHolder) rowView.getTag();
			// A recycled row takes the height of its new item's "img_height".
			holder.mediaImage.getChildAt(0).getLayoutParams().height = rowHeight;
			// Without a new layout pass, the changed height param would not take effect, and the
			// reused row could keep the previous item's height.
			holder.mediaImage.requestLayout();
		}

		// Assign data to Views
		holder.title.setText((String) item.get("title"));
		// Set on every bind, including recycled rows.
		holder.titleWrapper.setBackgroundDrawable(transparentTitleBg);
		// The URL is set on every bind so that a recycled row shows its new item's image.
		holder.mediaImage.setImageUrl((String) item.get("imgurl"));

		ViewBuilder.listViewRow(rowView, position, false, holder.rightArrow, false);

		return rowView;
	}

	private View makeView(ViewGroup parent, ViewHolder holder, int rowHeight) {
		View rowView = mInflater.inflate(R.layout.media_item_row_threaded, parent, false);
		// This layout is shared, and its stats area is hidden for feature rows.
		rowView.findViewById(R.id.stats_container).setVisibility(View.GONE);

		// Find image View element in layout
		holder.mediaImage = (ThreadedImageView) rowView.findViewById(R.id.media_image);

		holder.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image is cropped to fill its bounds. The height given here is the density-scaled row
		// height from getView.
		holder.mediaImage.initFillHorizontal(null, null, rowHeight);

		// Find the titleWrapper View
		holder.titleWrapper = (RelativeLayout) rowView.findViewById(R.id.title_wrapper);

		// Find title TextView
		holder.title = (TextView) rowView.findViewById(R.id.title);

		// Find the right arrow view
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

		// store references to each View so that while recycling rows we do not have to findViewById() again and again
		rowView.setTag(holder);
		return rowView;
	}

	/**
	 * View Holder to save view lookups and help with recycling views
	 */
	private static class ViewHolder {

		ThreadedImageView mediaImage;
		RelativeLayout titleWrapper;
		TextView title;
		ImageView rightArrow;
	}
	
	/**
	 * Copies the given items into the adapter's own list, replacing all earlier ones, then asks
	 * attached views to redraw.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items){
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> item = items.get(position);
		// Items without a "url" are ignored on tap. The title may be null and is passed on as it
		// is.
		if (item.get("url") != null) {
			String url = (String) item.get("url");
			String title = (String) item.get("title");
			// The helper is created only for its constructor's effect, and the instance is not
			// kept.
			new LaunchActionHelper(context, url, AppSections.FEATURES, title);
		}
	}

	private void initDrawables() {
		transparentTitleBg = ThemeManager.getTransparentTitleBackground();		
	}

}

/*
 * Lists the items of one menu section; each row shows a thumbnail, name, optional caption and
 * price. setItems replaces all rows from a MenusSectionModel. Row views are reused through
 * convertView, with a ViewHolder as the tag. Tapping a row that has a guid opens MenusItemPreview
 * with its guid and name; tapping a row without one does nothing.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MenusSectionModel;
import com.zalralor.views.ThreadedImageView;

public class MenusSectionListAdapter extends AbstractListAdapter {
	public static final String TAG = MenusSectionListAdapter.class.getName();
	
	public MenusSectionListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.menus_section_row, parent, false);
			
			holder = new ViewHolder();
			
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
			holder.price = (TextView) rowView.findViewById(R.id.price);
			
			holder.image = (ThreadedImageView) rowView.findViewById(R.id.image);
			// These image settings are applied only when a row is first inflated; recycled rows
			// keep them.
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.init(null, null, 50, 50);
			holder.image.setRoundedCorner(5f);
			
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
			// A recycled row still holds the previous row's image. The image is hidden and the
			// progress indicator shown before the new URL is set.
			holder.image.setImageVisible(View.INVISIBLE);
			holder.image.setProgressVisibility(View.VISIBLE);
		}
		
		DataRow row = items.get(position);
		
		String imageUrl = row.getValue("thumbnail");
		// A row with no thumbnail URL removes the image from the layout. A row with a URL sets the
		// image visible again, which a recycled row needs if it was hidden.
		if (!Utils.isEmpty(imageUrl)) {
			holder.image.setImageUrl(imageUrl);
			holder.image.setVisibility(View.VISIBLE);
		}
		else
			holder.image.setVisibility(View.GONE);
		
		ViewBuilder.titleText(holder.title, row.getValue("name"));
		
		String subtitle = row.getValue("caption");
		// An empty caption hides the caption view. Otherwise the caption is filled in and the view
		// shown again, which recycled rows need.
		if (!Utils.isEmpty(subtitle)) {
			ViewBuilder.infoText(holder.subtitle, subtitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		}	
		else
			holder.subtitle.setVisibility(View.GONE);
		
		// The price is always shown, formatted by Utils.getCurrencyDisplay, and set bold on every
		// bind.
		ViewBuilder.infoText(holder.price, Utils.getCurrencyDisplay(row.getValue("price")));
		holder.price.setTypeface(Typeface.DEFAULT_BOLD);
		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
		return rowView;
	}
	
	public void setItems(MenusSectionModel data) {
		items.clear();
		items.addAll(data.getData());
		
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		showPreview(position);		
	}
	
	private void showPreview(int position) {
		DataRow row = items.get(position);
		String val = row.getValue("guid");
		if (!Utils.isEmpty(val)) {
			final Intent intent = new Intent(context, MenusItemPreview.class);
			intent.putExtra(IntentExtras.get("guid"), val);
			intent.putExtra(IntentExtras.get("title"), row.getValue("name"));
			AppContext.currentActivity().startActivity(intent);
		}
	}
	
	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView price;
		ThreadedImageView image;
		ImageView rightArrow;
	}
}

/*
 * Lists the menus as rows, each with a title and an optional subtitle. setItems replaces all rows
 * from a MenusModel and refreshes the list. Tapping a row opens MenusSection with the row's guid
 * and title, or shows a toast when the row has no guid.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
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
import com.zalralor.models.MenusModel;
import com.zalralor.views.MoroToast;

public class MenusListAdapter extends AbstractListAdapter {
	public static final String TAG = MenusListAdapter.class.getName();
	
	public MenusListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		
		// Row views are inflated once and reused through convertView. Their child views are cached
		// in a ViewHolder stored as the row's tag.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.menus_list_row, parent, false);
			
			holder = new ViewHolder();
			
			holder.title = (TextView) rowView.findViewById(R.id.title);
			ViewBuilder.titleText(holder.title, "");
			
			holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
			ViewBuilder.infoText(holder.subtitle, "");
			
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			
			rowView.setTag(holder);
		}
		else
			holder = (ViewHolder) rowView.getTag();
		
		DataRow row = items.get(position);
		
		holder.title.setText(row.getValue("title"));
		
		String subtitle = row.getValue("subtitle");
		// With a subtitle, the title has no top padding. Without one, the subtitle is hidden and
		// the title gets 7 pixels of top padding, which shifts it down in the row.
		if (!Utils.isEmpty(subtitle)) {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitle);
			holder.title.setPadding(0, 0, 0, 0);
		}
		else {
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setPadding(0, 7, 0, 0);
		}
		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
		return rowView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		showPreview(position);		
	}
	
	public void setItems(MenusModel data) {
		// The list is cleared before adding, so a second call replaces the rows rather than
		// appending to them.
		items.clear();
		items.addAll(data.getData());
		
		notifyDataSetChanged();
	}

	public void showPreview(int position) {
		DataRow row = items.get(position);
		String val = row.getValue("guid");
		// A row without a guid cannot open a section, so a toast is shown instead.
		if (!Utils.isEmpty(val)) {
			final Intent intent = new Intent(context, MenusSection.class);
			intent.putExtra(IntentExtras.get("guid"), val);
			intent.putExtra(IntentExtras.get("title"), row.getValue("title"));
			AppContext.currentActivity().startActivity(intent);
		}
		else
			MoroToast.makeText(R.string.no_preview_available, 0);
	}

	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView rightArrow;
	}
}

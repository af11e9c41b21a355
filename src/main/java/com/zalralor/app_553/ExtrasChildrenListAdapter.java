/*
 * Adapter for the extras child rows, where each item is a string Hashtable with "title", "id" and
 * "url" entries. getView reuses action_row views through a holder kept in the view's tag and sets
 * the row's title through ViewBuilder. A tap on a row without a URL opens ExtrasProxy for that
 * child id, so nested extras drill down; a row with a URL is handed to LaunchActionHelper.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExtrasChildrenListAdapter extends AbstractListAdapterHashtable {

    @SuppressWarnings("unused")
    public final static String TAG = ExtrasChildrenListAdapter.class.getName();
    
    public ExtrasChildrenListAdapter(Context context) {
        super(context);
    }

    /**
     * The holder fields are set only when a view is first inflated; each call then sets the title
     * for the given position through ViewBuilder.actionRow.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionRowViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.action_row, parent, false);
            // create a new "Holder" with subviews
            holder = new ActionRowViewHolder();
            holder.actionText = (TextView) view.findViewById(R.id.action_text);
            holder.actionText.setPadding(0, 0, 20, 0);
            holder.actionIcon =  (ImageView) view.findViewById(R.id.action_icon);
            holder.rightArrow =  (ImageView) view.findViewById(R.id.right_arrow);
            // The background flag is copied when the view is inflated, so recycled rows keep the
            // value that was current at that time.
            holder.parentHasBackground = listHasBackground;
            // hang onto this holder for future recycling
            view.setTag(holder);
        } else {
            // skip all the expensive inflation/findViewById and just get the holder
            holder = (ActionRowViewHolder) view.getTag();
        }

        String title;  
        title = items.get(position).get("title");
        ViewBuilder.actionRow(view, title, -1, position);
        return view;
    }
    
    /**
     * Replaces the current rows with a copy of the given list and redraws the list.
     */
    public void setItems(ArrayList<Hashtable<String, String>> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Hashtable<String, String> row = items.get(position); 
        String extraId = row.get("id");
        String url = row.get("url");
        String title = row.get("title");
        if (Utils.isEmpty(url)) {
        	Intent intent = new Intent(context, ExtrasProxy.class);
            intent.putExtra(IntentExtras.get("extraId"), extraId);
            AppContext.currentActivity().startActivity(intent);
        } else {
        	new LaunchActionHelper(context, url, AppSections.EXTRAS_CHILDREN_LIST, title);
        }
	}
}

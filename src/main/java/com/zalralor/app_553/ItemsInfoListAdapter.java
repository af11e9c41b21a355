/*
 * Renders ItemsInfo rows. A row with a description is shown as formatted HTML in a WebView. A row
 * with only a title is shown as text with an arrow. Each inflated row gets its own WebView, which
 * is also kept in webViews so destroyWebViews can release them all when the activity ends.
 * Clicking a row that has an id opens ExtrasProxy from the current activity.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ItemsInfoListAdapter extends AbstractListAdapterHashtable {
    public static final String TAG = ItemsInfoListAdapter.class.getName();
    
    private static class ViewHolder {
        ImageView rightArrow;
        RelativeLayout textContainer;
        RelativeLayout webviewContainer;
        TextView title;
        WebView webview;
    }

    /**
     * Grows by one WebView for each newly inflated row and is never trimmed; destroyWebViews walks
     * the whole list.
     */
    private List<WebView> webViews;
    
    public ItemsInfoListAdapter(Context context) {
        super(context);
        webViews = new ArrayList<WebView>();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;

        if(rowView == null){
            rowView = mInflater.inflate(R.layout.items_info_item_row, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.title);
            // The WebView is built in code and added to webviewContainer below, filling it in both
            // directions.
            holder.webview = new WebView(context);
            holder.webview.setWebViewClient(new MoroWebViewClient());

            // setLayerType exists only from API level 11, hence the version check.
            if (Versions.minHoneycomb()) {
                holder.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }          
            // Tracked so the WebView can be destroyed even after its row view is dropped.
            webViews.add(holder.webview);
            holder.textContainer = (RelativeLayout) rowView.findViewById(R.id.text_container);
            holder.webviewContainer = (RelativeLayout) rowView.findViewById(R.id.webview_container);
            holder.webviewContainer.addView(holder.webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The description takes precedence over the title. A row with neither leaves a recycled
        // view showing whatever it held before.
        Hashtable<String, String> row = items.get(position);
        String description = row.get("description");
        String extraTitle = row.get("title");
        if (!Utils.isEmpty(description)) {
            String formattedContent = WebHelper.constructWebDetail(context, description, confMan);
            // The page is loaded only when formatting yields content; otherwise the WebView keeps
            // its previous page.
            if (!Utils.isEmpty(formattedContent)) {
                WebHelper.loadWebPage(holder.webview, formattedContent);
            }
            holder.textContainer.setVisibility(View.GONE);
            holder.webview.setVisibility(View.VISIBLE);
            holder.webviewContainer.setVisibility(View.VISIBLE);
            // A fully transparent background lets the list row background show behind the HTML.
            holder.webview.setBackgroundColor(0x00000000);
            // Description rows get no arrow, unlike title rows.
            ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
        } else if(!Utils.isEmpty(extraTitle)){
            holder.webviewContainer.setVisibility(View.GONE);
            holder.webview.setVisibility(View.GONE);
            holder.textContainer.setVisibility(View.VISIBLE);
            ViewBuilder.titleText(holder.title, extraTitle);
            ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
        }
        return rowView;
    }
    
    public void setItems(ArrayList<Hashtable<String, String>> items){
        // Replaces the adapter's rows with the given ones and refreshes the list.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
    
    public void destroyWebViews(){
    	for(WebView webView : webViews){
    		webView.destroy();
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Hashtable<String, String> row = items.get(position);
		String val = row.get("id");
		// Rows without an id, such as the description row, ignore clicks.
		if(!Utils.isEmpty(val)){
			Intent intent = new Intent(context, ExtrasProxy.class);
			intent.putExtra(IntentExtras.get("extraId"), val);
			intent.putExtra(IntentExtras.get("title"), row.get("title"));
			// The activity is started from AppContext.currentActivity() rather than from the
			// adapter's context.
			AppContext.currentActivity().startActivity(intent);
		}
	}
}

/*
 * Shows one tour date's details as a list of action rows, with an HTML body in a web view footer,
 * inside a parent TourPreview. onCreate copies the body, coordinates, link and caption from the
 * launch extras into fields. TourInfoListAdapter later reads them back through the getters to
 * choose and run its rows. Background styling comes from the parent. Check-in results coming back
 * to this activity go to the adapter, and all other results go to the parent.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;

/**
 * Displays further information about a tour date
 * after the selection is made.
 */
@SuppressWarnings("deprecation")
public class TourInfo extends AbstractListActivity {
	
	public static final String TAG = TourInfo.class.getName();
	
	private String body;
	private String lat;
	private String lon;
	private String link;
	private String mapCaption;
	private WebView webView;
	
	private TourInfoListAdapter listAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_simple);
		// These fields must be set before the adapter is built below, because its constructor
		// picks rows from getLink, getLatitude and getLongitude.
		body = extras.getString(IntentExtras.get("body"));
		lon = extras.getString(IntentExtras.get("lon"));
		lat = extras.getString(IntentExtras.get("lat"));
		link = extras.getString(IntentExtras.get("link"));
		mapCaption = extras.getString(IntentExtras.get("caption"));

		webView = new WebView(context);
		webView.setWebViewClient(new MoroWebViewClient());
		if (Versions.minHoneycomb()) {
			// The version check guards setLayerType, which only exists from Honeycomb on.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// With an empty body the web view stays in the footer but is set to GONE, so only the
		// action rows show.
		if (!Utils.isEmpty(body)) {
			if (hasBackgroundImage()) {
				// Alpha 170 of 255 leaves the odd-row color about two-thirds opaque, so the
				// background image shows through.
				webView.setBackgroundColor(GraphicsHelper.changeAlpha(confMan.getListColorOdd(), 170));	
			}
			else {
				webView.setBackgroundColor(confMan.getListColorOdd());
			}
			String formattedContent = WebHelper.constructWebDetail(context, body, confMan);
			if (!Utils.isEmpty(formattedContent)) {
				WebHelper.loadWebPage(webView, formattedContent);
			}
		} 
		else {
			webView.setVisibility(View.GONE);
		}
		
		listAdapter = new TourInfoListAdapter(context, this);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listViewWithFooter(getListView(), listAdapter, webView, true);
		
	}
	
	@Override
	public boolean hasBackgroundImage() {
		// The parent must be a TourPreview; any other parent makes this cast throw
		// ClassCastException.
		TourPreview parent = ((TourPreview) getParent());
		return parent.hasBackgroundImage();
	}
	
	@Override
	protected void onDestroy() {
		// The web view is destroyed before super.onDestroy, and the reference is cleared so the
		// activity no longer holds it.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}
	
	public String getLatitude() {
		return lat;
	}
	
	public String getLongitude() {
		return lon;
	}
		
	/**
	 * @return the mapCaption
	 */
	public String getMapCaption() {
		if (mapCaption == null) {
			return "";
		}
		// Spaces and newlines become plus signs for the map query, e.g. "Town Hall\nCenter" gives
		// "Town+Hall+Center"; a null caption gives "".
		return mapCaption.replace(" ", "+").replace("\n", "+");
	}
		
	/**
	 * @return the link
	 */
	public String getLink() {
		if (link == null) {
			return "";
		}
		return link;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		// Request code 208 carries a check-in account type back to the adapter; every other code
		// is forwarded to the parent TourPreview.
		switch(requestCode) {
			case 208:
				if (data != null && data.hasExtra(IntentExtras.get("accountType"))) {
					String type = data.getStringExtra(IntentExtras.get("accountType"));
					listAdapter.checkin(type);
				}
			break;
			default: {
				((TourPreview) getParent()).onActivityResult(requestCode, resultCode, data);
			}
			
		}
	}
	
}

/*
 * Shows the sports schedule in a web view and turns taps on game links into a SportsGameDetail
 * screen instead of navigating.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractWebContainer;

public class SportsSchedule extends AbstractWebContainer {

	public static final String TAG = SportsSchedule.class.getName();
	
	@Override
	protected WebViewClient createWebViewClient() {
		WebViewClient client = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
				// The text after the last "game-" up to the end of the URL becomes the id, so a
				// link ending in game-42 opens the detail for "42". The id is also stored in the
				// inherited id field.
				if (requestUrl.contains("game-")) {
					int i = requestUrl.lastIndexOf("game-");
					id = requestUrl.substring(i + 5, requestUrl.length());
					Intent intent = new Intent(context, SportsGameDetail.class);
					if (id != null) {
						intent.putExtra(IntentExtras.get("id"), id);
					}
					intent.putExtra(IntentExtras.get("title"), title);
					startActivity(intent);
				}
				// Every link, game or not, is kept from loading in this view.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String requestUrl) {
				handler.post(webViewReady);
			}
		};
		return client;
	}

	@Override
	protected void loadWebView() {
		url = confMan.getSportsScheduleUrl();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}

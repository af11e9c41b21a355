/*
 * Shows the sports standings page in a web view with JavaScript enabled. Links are not followed,
 * and a finished load posts webViewReady.
 */
package com.zalralor.app_553;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.framework.AbstractWebContainer;

public class SportsStandings extends AbstractWebContainer {

	public static final String TAG = SportsStandings.class.getName();
	
	@Override
	protected WebViewClient createWebViewClient() {
		WebViewClient client = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
				// True cancels navigation, so the standings page stays loaded.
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
		url = confMan.getSportsStandingsUrl();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}

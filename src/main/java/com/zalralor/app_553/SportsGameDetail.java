/*
 * Shows a game detail page, built from the id field, in a web view with JavaScript enabled. Link
 * clicks are swallowed, and a finished page load posts webViewReady to the handler.
 */
package com.zalralor.app_553;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.framework.AbstractWebContainer;

public class SportsGameDetail extends AbstractWebContainer {

	public static final String TAG = SportsGameDetail.class.getName();
	
	@Override
	protected WebViewClient createWebViewClient() {
		WebViewClient client = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
				// True blocks navigation to any clicked link.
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
		url = confMan.getSportsGameDetailUrl(id);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}

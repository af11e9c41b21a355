/*
 * Shows an athlete profile page in a web view, with a like action in the options menu. Links
 * inside the page do not navigate.
 */
package com.zalralor.app_553;

import android.support.v4.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractWebContainer;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnLikeClickListener;

public class SportsAthleteDetail extends AbstractWebContainer  {
	
	public static final String TAG = SportsAthleteDetail.class.getName();

	// Options menu
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The like target id comes from the launching intent's extras, while loadWebView builds
		// the page URL from the inherited id field.
		String mId = extras.getString(IntentExtras.get("id"));
		
		// Clearing first drops any items already in the menu before the like option is added.
		menu.clear();
		String controller = "MRSPlayerViewController";
		OnLikeClickListener likeListener = new OnLikeClickListener(mId, controller, null);
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.like),
				R.drawable.ab_like_icon, likeListener);

		// The helper gets the same listener and controller name as the menu item and supplies the
		// view the item displays.
		LikeActionHelper likeActionHelper = new LikeActionHelper(mId, controller, likeListener);
		moroMenuItem.setView(likeActionHelper.getView());
		
		menuHelper.addMenuOption(menu, moroMenuItem);
		
		return super.onCreateOptionsMenu(menu);
	}

	
	// Abstract WebView methods
	//
	
	@Override
	protected WebViewClient createWebViewClient() {
		
		WebViewClient client = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
				// Returning true cancels every link the page tries to open, so the profile page
				// stays put.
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
		url = confMan.getAthleteProfileUrl(id);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}

/*
 * Shows a social profile page in a full-screen WebView created in code. If Utils.isEmpty(userId)
 * is false, it loads a URL built from the "userId" and "type" extras. Otherwise, if a "username"
 * extra is present, it loads a Twitter URL for that name. With neither, the page stays blank. The
 * WebView is destroyed in onDestroy.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.views.MoroWebViewClient;

public class SocialProfile extends AbstractFragmentActivity  {
	public static final String TAG = SocialProfile.class.getName();
	private String userId;
	private String type;
	private String userName;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_web_view);
		userId = extras.getString(IntentExtras.get("userId"));
		userName = extras.getString(IntentExtras.get("username"));
		type = extras.getString(IntentExtras.get("type"));

		configActionBar();
		
		webView =  new WebView(context);
		// The view uses a custom client, so page navigation is handled by MoroWebViewClient and
		// not by the default WebView behaviour.
		webView.setWebViewClient(new MoroWebViewClient(this));
		if (Versions.minHoneycomb()) {
			// setLayerType exists only from API level 11. The guard keeps this call from running
			// where Versions.minHoneycomb() is false.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		final RelativeLayout webviewWrapper = (RelativeLayout) findViewById(R.id.webview_wrapper);
		// Adding the view in code with MATCH_PARENT makes it fill the wrapper declared in the
		// full_web_view layout.
		webviewWrapper.addView(webView, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT));
		
		String url;
		if (!Utils.isEmpty(userId)) {
			url = confMan.getSocialAccountUrl(userId, type);
			webView.loadUrl(url);
		} else if (userName != null) {
			url = confMan.getTwitterAccountUrlByUsername(userName);
			webView.loadUrl(url);
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the WebView this activity created, then drops the reference.
		webView.destroy();
		webView = null;
	}
}

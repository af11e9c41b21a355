/*
 * Runs a web login in a WebView, then confirms it with a verify request. The page client checks
 * every page that starts loading. A redirect on the www-prefixed host is reloaded without the
 * prefix, and the connect path shows progress. When a URL carries "access_token=", the client
 * stores the token and a logged-in flag, clears WebView cookies and calls login. login fetches the
 * verify URL for the stored token on a background thread, then posts handleLoginResult to the
 * handler. If the response is non-empty, handleLoginResult closes the screen with result code 109.
 */
package com.zalralor.app_553;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

public class FoursquareLogin extends AbstractWebLogin {

    public static final String TAG = FoursquareLogin.class.getName();
    
    @Override
    protected String getLoginUrl() {
	return confMan.getFoursquareLoginUrl();
    }
    
    @Override
    protected void login() {
	// Runs the network request off the UI thread. The thread name is built from TAG and the method
	// name.
	ThreadFactory.newThread(new Runnable() {
	    @Override
	    public void run() {
		HttpClient httpClient = HttpClient.getInstance(context);
		String url = confMan.getFoursquareVerifyUrl(prefMan.getStringPreference("token"));
		loginResult = httpClient.makeHttpGetRequestGetString(url);			
		// loginResult is written on the worker thread and read in handleLoginResult only after
		// this post runs.
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			handleLoginResult();
		    }
		});
	    }
	}, StringHelper.build(TAG,"->", "loginFoursquare()")).start();
    }	
    
    @Override
    protected void handleLoginResult() {
	// An empty response leaves the screen open and the progress view as it was.
	if (!Utils.isEmpty(loginResult)) {
	    progress.setVisibility(View.GONE);
	    MoroToast.makeText(R.string.logged_in_msg, 0, 215132);
	    setResult(109, getIntent());
	    finish();
	}
    }    
    
    @Override
    protected WebViewClient getWebClient() {
	return new WebViewClientImpl();
    }

    private final class WebViewClientImpl extends WebViewClient {    	  
    	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning false lets the WebView load every URL itself.
	    return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {    		
	    // Reload the redirect without the www. prefix on the host
	    if(url.contains("redirect_uri=https://www.vendor.example") && url.contains("www.vendor.example")){
		String redirectUrl = url.replace("www.vendor.example", "vendor.example");
		// The reloaded URL comes back through onPageStarted. Every www occurrence is gone from it,
		// so it no longer matches this branch.
		view.loadUrl(redirectUrl);
	    }else{    	

		if (url.contains("/services/foursquareconnect")) {
		    progress.setVisibility(View.VISIBLE);
		}

		if(didLogin(url)){
		    try {			
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().removeSessionCookie();
									
		    }catch (Exception e) { Logger.logd(TAG, "Unable to remove FOURSQUARE webView cookies"); }
		    
		    // didLogin has just set this flag, so login runs for each URL that carries a token.
		    if(prefMan.getBooleanPreference("isLoggedInFoursquare")){
			login();    				
		    }
		}
		// Only URLs that were not reloaded reach the base class here.
		super.onPageStarted(view, url, favicon);
	    }
	}
	
	/**
	 * Stores the access token if the URL carries one.
	 * @param url The URL
	 * @return whether an access token was found
	 */
	public boolean didLogin(String url){
	    boolean loggedIn = false;    	
	    
	    String accessTag = "access_token=";		
	    int startPos = url.indexOf(accessTag);				
	    if(startPos > -1){
		// Takes everything after the tag up to the end of the URL, including any later parameters.
		// For example, "...#access_token=abc&x=1" stores "abc&x=1".
		String accessToken = url.substring(startPos + accessTag.length(), url.length());    				
		prefMan.setBooleanPreference("isLoggedInFoursquare", true);
		prefMan.setStringPreference("token", accessToken);
		loggedIn = true;
	    }
	    
	    return loggedIn;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    // Hides progress after each page finishes, including the progress shown for the connect
	    // path.
	    progress.setVisibility(View.GONE);
	}	
    }
}

/*
 * Sends every link the WebView tries to load to whichever app handles an ACTION_VIEW intent for
 * it, and finishes the hosting Activity first when one was given.
 */
package com.zalralor.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;

// simple WebViewClient that allows external links to be opened
// within the built in browser
public class MoroWebViewClient extends WebViewClient {
	
	private Activity activity;
	public static final String TAG = MoroWebViewClient.class.getName();
	
	
	public MoroWebViewClient() {
		super();
	}
	
    
    public MoroWebViewClient(Activity activity) {
    	super();
        this.activity = activity;
    }
    
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; on any exception, false
        // lets it load in place.
        try {
        	Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Required because the intent is started from the application context rather than from
			// an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (activity != null) activity.finish();
	    	AppContext.get().startActivity(intent);
	    	return true;
        } catch (Exception e) {
        	Logger.loge(TAG, e.getMessage());
        	return false;
        }        
    }
    
    
}

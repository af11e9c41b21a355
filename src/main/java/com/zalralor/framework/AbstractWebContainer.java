/*
 * Base activity that shows a page in a WebView built in code and inserted into the web_container
 * layout. onCreate reads id, title and url from the extras, configures the action bar and applies
 * the window and background styling. It then creates the WebView, which attaches the subclass's
 * client and calls loadWebView. Running webViewReady hides the progress view and shows the wrapper
 * and the WebView.
 */
package com.zalralor.framework;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.ViewBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWebContainer extends AbstractFragmentActivity {

	public static final String TAG_ABS_WEB = AbstractWebContainer.class.getName();
		
	protected String url;
	protected String id;
	protected WebView webView;
	protected RelativeLayout progress;
	protected List<View> views = new ArrayList<View>();
	protected WebViewClient mWebViewClient = null;
		
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.web_container );
		
		if ( extras != null ) {
			id = extras.getString( IntentExtras.get( "id" ) );
			// Read before configActionBar is called, so the title from the extras is already in
			// place for it.
			title = extras.getString( IntentExtras.get( "title" ) );
			url = extras.getString( IntentExtras.get( "url" ) );
		}

		configActionBar();
		ViewBuilder.windowBackground( findViewById( R.id.container ) );
		super.initBackground();
		progress = (RelativeLayout) findViewById( R.id.progress_component_large );
		createWebView();		
	}

	private void createWebView() {
		webView = new WebView( context );
		// The client is attached before loadWebView is called, so it sees the first page load.
		mWebViewClient = createWebViewClient();
		webView.setWebViewClient( mWebViewClient );
		webView.setBackgroundColor( Color.TRANSPARENT );

		RelativeLayout webviewWrapper = (RelativeLayout) findViewById( R.id.webview_wrapper );
		webviewWrapper.addView( webView, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT ) );

		ViewBuilder.rowColorNoHighlight( webviewWrapper, Color.TRANSPARENT, hasBackgroundImage() );

		views.add( webviewWrapper );
		views.add( webView );

		loadWebView();
	}

	protected abstract WebViewClient createWebViewClient();
	protected abstract void loadWebView();	
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Forces portrait on every configuration change, with no tier check.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	/**
	 * Always hides progress and shows every listed view except the WebView. The WebView is shown
	 * only when showWebView is true and is otherwise left unchanged.
	 */
	protected void setControlState( boolean showWebView ) {
		progress.setVisibility( View.GONE );
		for ( View view : views ) {
			if ( view.equals( webView ) ) {
				if ( showWebView ) {
					view.setVisibility( View.VISIBLE );
				}
			} else {
				view.setVisibility( View.VISIBLE );
			}
		}
	}
	
	protected Runnable webViewReady = new Runnable() { 
        @Override
		public void run() {
        	setControlState( true );
        }
    };
    
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	@Override
	protected void onDestroy() {
		// Destroyed and cleared before super.onDestroy runs.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}
}

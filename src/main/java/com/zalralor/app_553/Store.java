/*
 * Fetches a store link through DataAccess when created and shows it in a web view. If the fetch
 * fails or returns an empty link, an error toast is shown and the activity finishes. The options
 * menu opens the same link outside the app. This web client does not override link handling, so
 * link taps load inside the web view.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractWebContainer;
import com.zalralor.helpers.Utils;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.StoreModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MoroToast;

public class Store extends AbstractWebContainer {
	
	public static final String TAG = Store.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getStoreData();
	}

	private void getStoreData() {
		progress.setVisibility(View.VISIBLE);
		DataAccess.getInstance().getData(confMan.getStoreUrl(), false, AppSections.STORE, this);
	}
	
	// Abstract BaseRecieverImpl implementation
	//
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		StoreModel dataModel = (StoreModel)data;
		// url is shared: loadWebView and the info menu action both act only once it holds a
		// non-empty link.
		url = dataModel.getLink();
		if (Utils.isEmpty(url))
			handler.post(error);
		else 
			handler.post(new Runnable() {

				public void run() {
					loadWebView();
				}
			});
	}
	
	// Abstract WebView methods
	//
	
	@Override
	protected WebViewClient createWebViewClient() {
		
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String requestUrl) {
				handler.post(webViewReady);
			}
		};
		return client;
	}

	@Override
	protected void loadWebView() {
		// Does nothing while url is empty, so a call made before the store link arrives loads no
		// page.
		if (!Utils.isEmpty(url)) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
		}
	}
	
	// Options menu
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem item = new MoroMenuItem(getString(R.string.info),
				R.drawable.ab_web_icon, new OnWebClickListener());
		menuHelper.addMenuOption(menu, item);
		
		return super.onCreateOptionsMenu(menu);
	}

	private class OnWebClickListener extends MoroActionListener {
		
		@Override
		public void execute() {
			if (!Utils.isEmpty(url)) {
				// ACTION_VIEW hands the link to whatever app handles it, such as a browser.
				Intent goWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(goWeb);
			}
		}
	}
	
	private Runnable error = new Runnable() {
		
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.error_msg_no_app_data, Toast.LENGTH_SHORT);
			// Finishing closes the store screen, since there is no link to show.
			finish();
		}
	};
}

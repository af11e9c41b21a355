/*
 * Hosts a store web page and a cart button whose counter lives in the "commerce_cart" integer
 * preference. Every link the page follows opens a new Commerce activity instead of loading in
 * place. OnCartClickListener, used both as the action-bar menu action and as the button's click
 * listener, rereads the stored count, then adds one or resets it. getCartButton builds the button
 * once and shares it between the menu and onResume.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractWebContainer;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Versions;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;

public class Commerce extends AbstractWebContainer {
	
	public static final String TAG = Commerce.class.getName();
	/**
	 * Cached text of the stored count. Both the inner listener and the outer activity read and
	 * write it.
	 */
	private String cartCount = "0";
	private View cartButton;
	private TextView countView;
	private OnCartClickListener cartListener;
	
	
	/**
	 * Its own countView field hides the activity's field of the same name, and points at whichever
	 * view was last passed to getView.
	 */
	public class OnCartClickListener extends MoroActionListener
	{
		private TextView countView;
		
		@Override
		public void onClick(View v) {
			getView(v);
			super.onClick(v);
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			View v = item.getActionView();
			getView(v);
			return super.onMenuItemClick(item);
		}

		public void getView(View v)
		{
			countView = (TextView) v.findViewById(R.id.count);
			// Rereads the stored count each time, so a value changed elsewhere is picked up before
			// execute acts on it.
			cartCount = Integer.toString(prefMan.getIntPreference("commerce_cart"));
		}
		
		@Override
		public void execute() {
			// Counts up to 10, then the next action resets. From 9 a tap gives 10, and the
			// following tap clears to 0.
			if(Integer.parseInt(cartCount) >= 10) clearCart();
			else addToCart();
		}
		
		private void addToCart()
		{
			// get the count
			int count = prefMan.getIntPreference("commerce_cart");

			// increment by 1 and save it
			prefMan.setIntPreference("commerce_cart", count+1);  

			// Get and display the new total
			cartCount = Integer.toString(prefMan.getIntPreference("commerce_cart"));
			countView.setText(StringHelper.formatCount(cartCount));
		}
	
		private void clearCart()
		{
			prefMan.setIntPreference("commerce_cart", 0);
			cartCount = "0";
			countView.setText(StringHelper.formatCount(cartCount));
		}
	}
	
	@Override
	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
				// The new activity gets the tapped URL, so loadWebView skips the default commerce
				// URL there. The current title is carried over.
				Intent intent = new Intent(context, Commerce.class);
				intent.putExtra(IntentExtras.get("url"), newUrl);
				intent.putExtra(IntentExtras.get("title"), title);
				startActivity(intent);
				return true; //false will load all external links within webview
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				handler.post(webViewReady);
			}
		};
	}
	
	@Override
	protected void loadWebView() {	
		// The configured commerce URL is only a fallback when the extras gave no URL.
		if(url == null) url = confMan.getCommerceUrl();			
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate because getCartButton and onCreateOptionsMenu both use it
		// and may run during the inherited setup.
		cartListener = new OnCartClickListener();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes cartCount from the preference, so the badge catches up with changes made while
		// the activity was away.
		cartListener.getView(getCartButton());
		countView.setText(cartCount);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MoroMenuItem item = new MoroMenuItem(getString(R.string.store), R.drawable.store, cartListener);
		item.setView(getCartButton());
		menuHelper.addMenuOption(menu, item);
		return super.onCreateOptionsMenu(menu);
	}
	
	private View getCartButton()
	{
		// Built lazily once. The same view serves as the menu item's action view and as the target
		// of onResume.
		if(cartButton == null)
		{
			cartButton = LayoutInflater.from(AppContext.get()).inflate(R.layout.action_bar_like_button, null);	
			((ImageView)cartButton.findViewById(R.id.image)).setImageResource(R.drawable.store);
			
			RelativeLayout v = (RelativeLayout) cartButton.findViewById(R.id.count_container);
			v.setVisibility(View.VISIBLE);
			
			countView = (TextView)cartButton.findViewById(R.id.count);
			cartListener.getView(cartButton);
			countView.setText(cartCount);
			countView.setTextColor(Color.BLACK);
			countView.setBackgroundDrawable(ThemeManager.getRoundedBackgroundWithColorAndBorder(Color.WHITE, Color.WHITE, 5f, null));
			countView.setVisibility(View.VISIBLE);
			
			// The view gets a direct click listener only on Honeycomb or newer.
			if(Versions.minHoneycomb()) cartButton.setOnClickListener(cartListener);
		}

		return cartButton;
	}
}

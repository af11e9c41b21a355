/*
 * Runs a web-based Renren sign-in and finishes the activity once the server confirms the token.
 * The web client inspects every URL the page tries to load; when one carries an access_token,
 * didLogin saves the token and an expiry time to preferences, the cookies are cleared, and login()
 * is called. login() posts the saved token to the verify URL on a worker thread, stores the reply
 * in the inherited loginResult field, and posts handleLoginResult to the UI thread through
 * handler. The token must be saved before login() runs, because login() reads it back from
 * preferences rather than receiving it as an argument.
 */
package com.zalralor.app_553;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RenrenLogin extends AbstractWebLogin {
	
	public static final String TAG = RenrenLogin.class.getName();
	
	@Override
	protected String getLoginUrl() {		
		return confMan.getRenrenLoginUrl();
	}
	
	@Override
	protected void login() {
		ThreadFactory.
			newThread(new Runnable() {				
				public void run() {
					HttpClient client = HttpClient.getInstance(context);
					String url = confMan.getRenrenVerifyUrl();
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The token is read back from the "renren_token" preference, so this only
					// works after didLogin has stored it.
					params.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
					
					// The network call runs on the worker thread. loginResult is shared with the
					// UI thread, which reads it only after the post below.
					loginResult = client.postRequest(url, params);
					handler.post(new Runnable() {
						public void run() {
							handleLoginResult();
						}
					});					
				}
			}, StringHelper.build(TAG, "->", "loginRenren()")).start();
		
	}

	@Override
	protected void handleLoginResult() {
		// If the reply is empty, nothing happens here: the spinner stays up, no toast is shown and
		// the activity stays open.
		if ( !Utils.isEmpty(loginResult) ) {
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.logged_in_msg, 0, 215132);
			// Result code 114 is sent back to the caller along with the intent that started this
			// activity.
			setResult(114, getIntent());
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
			// This returns true only for a URL that carries a token, which stops the WebView from
			// loading that redirect. Every other URL loads as usual.
			boolean handled = false;
			
			if ( didLogin(url) ) {				
				// prevent future attempts from retrieving the session cookie
				try {
					CookieManager.getInstance().removeAllCookie();	
					CookieManager.getInstance().removeSessionCookie();
				} catch(Exception e){
					Logger.loge(TAG, "Unable to remove RENREN webView cookies; " + e.toString());
				}
				
				login();				
				handled = true;
			}
			
			return handled;
		}		
					
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			Logger.loge(TAG, description);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
			// Cancelling stops any page with a certificate error from loading, so the login cannot
			// go on over it.
			sslErrorHandler.cancel();
		}		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// The spinner is shown only for pages whose URL contains the login URL string, but
			// onPageFinished hides it after every page.
			if ( url.contains( getString(R.string.renren_login_url) ) ) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		
		public boolean didLogin(String url) {
			String fragmentMarker = "#";
			url = url.replace(fragmentMarker, "?");
			boolean logged_in = false;
			
			Uri uri = Uri.parse(url);
			String token = uri.getQueryParameter("access_token");
			String exp = uri.getQueryParameter("expires_in");
			
			if ( !Utils.isEmpty(token) ) {
				
				logged_in = true;
				prefMan.setStringPreference("renren_token", token);
								
				if ( Utils.isEmpty(exp) ) {
					// "0" is stored when the redirect has no expires_in.
					prefMan.setStringPreference("renren_exp", "0");
				}
				else {
					Date now = new Date();
					// The expiry is an absolute time in milliseconds: now plus the seconds times
					// 1000. At now=1,000,000 with exp "3600", 1,000,000 + 3,600,000 = 4,600,000. A
					// value that is not a number makes parseLong throw, after the token has
					// already been saved.
					Long expTimestamp = now.getTime() + ( Long.parseLong(exp) * 1000l );
					prefMan.setStringPreference("renren_exp", Long.toString( expTimestamp) );
				}
			}
			
			return logged_in;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}
	}
	
}

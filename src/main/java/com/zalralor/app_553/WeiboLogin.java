/*
 * Runs Weibo sign-in in a WebView and closes the screen with a result once the token is verified.
 * The WebView client inspects each URL it is asked to load. When a URL carries an access token in
 * its fragment, the token and its expiry time are saved to preferences, cookies are cleared and
 * login starts. login calls a verify URL with the saved token on a worker thread and posts the
 * response back through the handler to handleLoginResult, which finishes the activity on any
 * non-empty reply.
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

import java.util.Date;

public class WeiboLogin extends AbstractWebLogin 
{	
	public static final String TAG = WeiboLogin.class.getName();

	@Override
	protected WebViewClient getWebClient()
	{
		return new WebViewClientImpl();
	}
	
	@Override
	protected String getLoginUrl()
	{
		return confMan.getWeiboLoginUrl();
	}
	
	@Override
	protected void login()
	{
		// The network call runs off the calling thread; the response passes through the shared
		// loginResult field and is read only when the task posted to the handler runs.
		ThreadFactory.newThread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpClient client = HttpClient.getInstance(context);
				String query = confMan.getWeiboVerifyUrl(prefMan.getStringPreference("weibo_token"));
				loginResult = client.makeHttpGetRequestGetString(query);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						handleLoginResult();
					}
				});
			}

		}, StringHelper.build(TAG, "->", "loginWeibo()")).start();
	}
	
	@Override
	protected void handleLoginResult()
	{
		// An empty or failed reply leaves the screen open with no message, so the user stays on
		// the web page.
		if(!Utils.isEmpty(loginResult))
		{
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.logged_in_msg, 0, 215132);			
			setResult(111, getIntent());
			finish();
		}
	}
	
	
	private final class WebViewClientImpl extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (didLogin(url))
			{
				try
				{
					// remove all stored cookies so we don't pre login to Weibo in later login.
					CookieManager.getInstance().removeAllCookie();
					CookieManager.getInstance().removeSessionCookie();		        
				}
				catch(Exception ex)
				{
					// cookie removal failed; ignore.
					Logger.logd(TAG,"Unable to remove WEIBO webView cookies");
				} 

				login();
				// Returning true stops the WebView from loading the redirect URL once the token
				// has been taken from it.
				return true;
			}
			return false;
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Logger.loge(TAG, description) ;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			// Any certificate error cancels the page load instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			// The spinner shows only for pages whose URL contains the configured login address,
			// but onPageFinished hides it for every page.
			if (url.contains(getString(R.string.weibo_login_url)))
			{
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}


		public boolean didLogin(String url)
		{
			try
			{
				final String ACCESS_TOKEN = "access_token";
				final String EXPIRES_IN = "expires_in";
				// The token arrives in the URL fragment; replacing '#' with '?' lets
				// getQueryParameter read it, so cb#access_token=abc&expires_in=3600 becomes
				// cb?access_token=abc&expires_in=3600.
				Uri uri = Uri.parse(url.replace("#", "?"));
				String accessToken = uri.getQueryParameter(ACCESS_TOKEN);
				String expires = uri.getQueryParameter(EXPIRES_IN);

				if(!Utils.isEmpty(accessToken))
				{
					prefMan.setStringPreference("weibo_token", accessToken);
					if (Utils.isEmpty(expires)) //We need to find out when the user has to reauthorize
						prefMan.setStringPreference("weibo_exp", "0"); //No expiry given, store 0
					else
					{
						Date expiredDate = new Date();
						// expires_in is given in seconds from now, so 3600 yields the current
						// epoch milliseconds plus 3,600,000.
						Long expTS = expiredDate.getTime() + (Long.parseLong(expires) * 1000);
						prefMan.setStringPreference("weibo_exp", Long.toString(expTS));
					}
					return true;
				}
			}
			catch (Exception e)
			{
				// A non-numeric expires_in ends up here after the token has already been saved,
				// and the method still returns false.
				Logger.loge(TAG,e.toString());
			}
			return false;
		}
	}
}

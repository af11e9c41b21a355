package com.zalralor.app_553;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

/**
 * Web login for Facebook: the connect page redirects with the user's fbuid and session, which are
 * stored and then checked against the verify URL.
 */
public class FacebookLogin extends AbstractWebLogin {

	public static final String TAG = FacebookLogin.class.getName();

	@Override
	protected String getLoginUrl() {
		return confMan.getFacebookLoginUrl();
	}

	@Override
	protected void login() {
		// The verify request runs off the UI thread; the result comes back through the handler.
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				HttpClient httpClient = HttpClient.getInstance(context);
				// The fbuid was stored by didLogin before login ran.
				String url = confMan.getFacebookVerifyUrl(prefMan.getStringPreference(PreferenceManager.PREFERENCE_FACEBOOK_FBUID));
				// Written on this thread and read in handleLoginResult, which the handler post
				// orders after it.
				loginResult = httpClient.makeHttpGetRequestGetString(url);
				handler.post(new Runnable() {
					public void run() {
						handleLoginResult();
					}
				});
			}
		}, StringHelper.build(TAG, "->", "loginFacebook()")).start();
	}

	@Override
	protected void handleLoginResult() {
		// Only a non-empty answer of the verify URL logs the user in; otherwise the page stays open.
		if (!Utils.isEmpty(loginResult)) {
			prefMan.setBooleanPreference(PreferenceManager.IS_LOGGEDIN_FACEBOOK, true);
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.logged_in_msg, 0, 215132);
			setResult(106, getIntent());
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
			// The redirect that carries the session is consumed here and not loaded.
			if (didLogin(url)) {
				// A failure to clear cookies is only logged; the login still proceeds.
				try {
					// Forget the Facebook session so the next login shows the form again.
					CookieManager.getInstance().removeAllCookie();
					CookieManager.getInstance().removeSessionCookie();
				} catch (Exception e) {
					Logger.logd(TAG, "Unable to remove FACEBOOK webView cookies");
				}

				// Runs after didLogin has stored fbuid and session.
				login();
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner shows only for the login page; any finished page hides it.
			if (url.contains(getString(R.string.facebook_login_url))) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}

		/**
		 * Stores fbuid and session when the URL carries both, in its query or its fragment.
		 */
		public boolean didLogin(String url) {
			// The fragment is made part of the query so getQueryParameter sees it:
			// "a?x=1#fbuid=2&session=3" becomes "a?x=1&fbuid=2&session=3", "a#fbuid=2&session=3"
			// becomes "a?fbuid=2&session=3".
			int queryStart = url.indexOf('?');
			// Without '#' this is -1, the else branch applies and the URL stays as it is.
			int fragmentStart = url.indexOf('#');
			Uri uri = Uri.parse((queryStart >= 0 && queryStart < fragmentStart) ? url.replace("#", "&") : url.replace("#", "?"));
			// getQueryParameter throws on opaque URIs such as "about:blank", so those are skipped.
			if (!uri.isHierarchical()) {
				return false;
			}
			String fbuid = uri.getQueryParameter("fbuid");
			String session = uri.getQueryParameter("session");

			// Both values are needed; nothing is stored unless both are present.
			if (Utils.isEmpty(fbuid) || Utils.isEmpty(session)) {
				return false;
			}
			prefMan.setStringPreference(PreferenceManager.PREFERENCE_FACEBOOK_FBUID, fbuid);
			prefMan.setStringPreference(PreferenceManager.PREFERENCE_FACEBOOK_SESSION, session);
			return true;
		}
	}
}

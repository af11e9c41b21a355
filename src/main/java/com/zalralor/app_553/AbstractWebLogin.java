/*
 * Base screen for web-based login. It shows a progress view, puts a JavaScript-enabled web view
 * into the wrapper and loads the URL the subclass supplies, with the subclass's WebViewClient
 * handling page events. Subclasses also supply login and handleLoginResult, and may use prefMan
 * and loginResult as shared state.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.PreferenceManager;

public abstract class AbstractWebLogin extends AbstractFragmentActivity
{
    public static final String ABSTRACT_WEB_LOGIN_TAG = AbstractWebLogin.class.getName();

    protected RelativeLayout progress;
    protected WebView webView;
    protected PreferenceManager prefMan;
    protected String loginResult;

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_web_view);

        prefMan = new PreferenceManager();
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        progress.setVisibility(View.VISIBLE);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);

        // getWebClient and getLoginUrl are called inside onCreate, so anything they rely on must
        // be ready before super.onCreate returns in a subclass.
        webView.setWebViewClient(getWebClient());

        webView.loadUrl(getLoginUrl());
        webView.requestFocus();

        RelativeLayout webviewWrapper = (RelativeLayout) findViewById(R.id.webview_wrapper);
        webviewWrapper.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT
        ));

        configActionBar(getString(R.string.login_btn));
    }

    protected abstract String getLoginUrl ();

    protected abstract WebViewClient getWebClient ();

    protected abstract void login ( );

    protected abstract void handleLoginResult ( );

    @Override
    protected void onDestroy ( )
    {
        // The web view is destroyed and cleared before the base teardown runs.
        webView.destroy();
        webView = null;

        super.onDestroy();
    }
}

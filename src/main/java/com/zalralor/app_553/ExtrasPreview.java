/*
 * Shows one extras page using a title, an HTML body and a header image URL read from intent extras
 * under keys of the form "com.zalralor.application.<name>". The body is rewritten for the screen
 * width and loaded into a WebView created in code. The header image is shown or hidden by
 * orientation and screen height, and this is rechecked on every configuration change. onDestroy
 * destroys the WebView.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.ThreadedImageView;

public class ExtrasPreview extends AbstractFragmentActivity {

    @SuppressWarnings("unused")
    public final static String TAG = ExtrasPreview.class.getName();
    private WebView webView;
    private String headerImageUrl;
    private ThreadedImageView headerImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extras_preview);
        // The resulting key is "com.zalralor.application.title"; the body and header_img keys
        // below are built the same way.
        String titleKey = StringHelper.build("com.zalralor.application.", "title");
        configActionBar(extras.getString(titleKey));
        ViewBuilder.windowBackground(findViewById(R.id.window_container));

        // The WebView is created in code and added to the wrapper so that it fills it completely.
        webView = new WebView(context);
        webView.setWebViewClient(new MoroWebViewClient());
        // View.setLayerType exists only from API 11, hence the version check before forcing
        // software rendering.
        if (Versions.minHoneycomb()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        RelativeLayout webViewWrapper = (RelativeLayout) findViewById(R.id.webview_wrapper);
        webViewWrapper.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        String bodyKey = StringHelper.build("com.zalralor.application.", "body");
        String body = extras.getString(bodyKey);
        if (!Utils.isEmpty(body)) {
            // Widens content written for a fixed width, e.g. "width: 320px" becomes "width: 100%"
            // and a viewport "width=320" becomes "width=device-width". Each "width: 260px;" is
            // removed. An empty body hides the web view wrapper.
            body = body.replaceAll("320px", "100%");
            body = body.replaceAll("width: 260px;", "");
            body = body.replaceAll("width=320", "width=device-width");
            WebHelper.loadWebPage(webView, body);
        } else {
            webViewWrapper.setVisibility(View.GONE);
        }

        String headerImgKey = StringHelper.build("com.zalralor.application.", "header_img");
        headerImageUrl = extras.getString(headerImgKey);
        headerImageView = (ThreadedImageView) findViewById(R.id.header_image);
        headerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setHeaderImage();
    }

    @Override
    protected void handleConfigurationChange() {
        setHeaderImage();
    }

    /**
     * Clears the view's children first, because this runs again on each configuration change.
     * Portrait stretches the image with FIT_XY; landscape shows it center-cropped only when the
     * device height is over 600, e.g. a height of 480 hides it. A missing URL also hides it.
     */
    private void setHeaderImage() {
        headerImageView.removeAllViews();
        int deviceHeight = Utils.getDeviceHeight(context);
        boolean landscape   = Utils.isLandscapeMode(context);
        boolean portrait    = !landscape;
        boolean showHeader  = true;
        
        if (portrait) {
            headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (landscape && deviceHeight > 600) {
            headerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            showHeader = false;
        }

        if (showHeader && !Utils.isEmpty(headerImageUrl)) {
            headerImageView.initFillHorizontal(null, null, 
                    Utils.getPreviewAvatarHeight(0.28f));
            headerImageView.setImageUrl(headerImageUrl);
            headerImageView.setVisibility(View.VISIBLE);
        } else {
            headerImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        webView = null;
        super.onDestroy();
    }
}

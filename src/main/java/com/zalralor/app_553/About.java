package com.zalralor.app_553;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.ProgressView;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class About extends AbstractFragmentActivity
{
	public static final String TAG = About.class.getName();
    /**
     * Pixel size requested for the app image URL on this screen; the full-size preview opened on
     * tap asks for 400 by 400 instead.
     */
    public static int IMG_WIDTH = 80;
    public static int IMG_HEIGHT = 80;

    /**
     * Views revealed together by setControlState once loading ends; each create method appends to
     * it, and the web view itself is handled specially there.
     */
    private List<View> views = new ArrayList<View>();

    /**
     * HTML built on the loader thread and read back by webViewReady after the post, so it only
     * holds content once loadWebView has finished.
     */
    private String formattedContent;
    private ProgressView progress;

    private WebView webView;

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        progress = (ProgressView) findViewById(R.id.progress_component_large);

        // Order matters here: createWebView starts the loader thread, so every other section must
        // already have added its views to the list before it runs.
        configActionBar();
        createInfoSection();
        createDividers();
        createPoweredByView();
        createWebView();
    }

    private void createInfoSection ()
    {
        RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_container);
        ViewBuilder.rowColorNoHighlight(topContainer, 1, hasBackgroundImage());
        views.add(topContainer);

        DataRow bandData = confMan.getBandData();

        LinearLayout imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
        imageWrapper.setBackgroundResource(R.drawable.shadow_bottom);

        ThreadedImageView appImage = (ThreadedImageView) findViewById(R.id.app_image);
        appImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        appImage.init(2, -1, 80, 80);
        appImage.setImageUrl(confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT));
        // Tapping the image opens ImagePreview with a 400 by 400 URL and empty id and title
        // extras.
        appImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImagePreview.class);
                intent.putExtra(IntentExtras.get("thumbnail"), confMan.getApplicationImageUrl(400, 400));
                intent.putExtra(IntentExtras.get("id"), "");
                intent.putExtra(IntentExtras.get("title"), "");
                startActivity(intent);
            }
        });

        ViewBuilder.titleTextLarge((TextView) findViewById(R.id.app_name), confMan.getAppName());

        // The active-since line is only filled when the band data has a value, which is formatted
        // into the active_since string; otherwise the view is left as the layout defines it.
        String val = bandData.getValue("active_since");
        if (!Utils.isEmpty(val))
        {
            val = String.format(getString(R.string.active_since), val);
            ViewBuilder.infoText((TextView) findViewById(R.id.app_live_since), val, true);
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        val = "";
        // The version name comes from the package manager; any failure leaves val empty, which
        // hides the version view below instead of showing an empty label.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            val = packageInfo.versionName;
        }
        catch (Exception e)
        {
        }
        if (!Utils.isEmpty(val))
        {
            ViewBuilder.infoText(appVersion, String.format(getString(R.string.version), val), true);
        }
        else
        {
            appVersion.setVisibility(View.GONE);
        }
    }

    private void createDividers ()
    {
        View rowDiv1 = findViewById(R.id.row_divider1);
        rowDiv1.setBackgroundDrawable(listDivider);
        views.add(rowDiv1);

        View rowDiv2 = findViewById(R.id.row_divider2);
        rowDiv2.setBackgroundDrawable(listDivider);
        views.add(rowDiv2);
    }

    private void createWebView ()
    {
        webView = new WebView(context);
        webView.setWebViewClient(new MoroWebViewClient());
        webView.setBackgroundColor(0x00000000); // transparent
        // setLayerType exists from Honeycomb on, so older devices skip the software layer.
        if(Versions.minHoneycomb())
        {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        RelativeLayout webviewWrapper = (RelativeLayout) findViewById(R.id.webview_wrapper);
        webviewWrapper.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT
        ));

        ViewBuilder.rowColorNoHighlight(webviewWrapper, 0, hasBackgroundImage());
        views.add(webviewWrapper);
        views.add(webView);

        // The HTML is built off the main thread under a name built from TAG; the collected views
        // are only revealed once it posts back.
        ThreadFactory.newThread(
                loadWebView,
                StringHelper.build(TAG, "->loadWebView()")
        ).start();
    }

    @Override
    protected String getBackgroundImageUrl ()
    {
        return confMan.getTopuserBackgroundUrl();
    }

    @Override
    public void onDestroy ( )
    {
        super.onDestroy();
        // Releases the web view after the base teardown; the field is cleared so the destroyed
        // instance is not reused.
        webView.destroy();
        webView = null;
    }

    private Runnable loadWebView = new Runnable()
    {
        @Override
        public void run ( )
        {
            String aboutText = confMan.getBandData().getValue("copyright");
            formattedContent = WebHelper.constructWebDetail(context, aboutText, confMan);
            if(!Utils.isEmpty(formattedContent))
            {
                handler.post(webViewReady);
            }
            else
            {
                handler.post(error);
            }
        }
    };

    private Runnable error = new Runnable()
    {
        @Override
        public void run ( )
        {
            // Passing false reveals every collected view except the web view, whose visibility is
            // left as it was.
            setControlState(false);
            MoroToast.makeText(R.string.error_loading_about, Toast.LENGTH_SHORT);
        }
    };

    private Runnable webViewReady = new Runnable()
    {
        @Override
        public void run ( )
        {
            // Loads the content built by loadWebView before the views are revealed.
            WebHelper.loadWebPage(webView, formattedContent);
            setControlState(true);
        }
    };

    /**
     * Hides the progress view and sets each collected view to VISIBLE; the web view is only made
     * visible when showWebView is true.
     */
    private void setControlState ( boolean showWebView )
    {
        progress.setVisibility(View.GONE);
        for (View view : views)
        {
            if (view.equals(webView))
            {
                if(showWebView)
                {
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void createPoweredByView ()
    {
        // The certificate type comes from preferences and falls back to the cert_type string
        // resource when empty.
        String certType = new PreferenceManager(). getStringPreference("certType");
        if(Utils.isEmpty(certType))
        {
            certType = getString(R.string.cert_type);
        }

        RelativeLayout poweredByContainer = (RelativeLayout) findViewById(R.id.app_powered_by_container);
        views.add(poweredByContainer);

        // For whitelabel the row stays in the views list but is shrunk to zero width and height,
        // so it takes no space when revealed.
        if ("whitelabel".equals(certType))
        {
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) poweredByContainer.getLayoutParams();
            params.height = 0;
            params.width = 0;
            poweredByContainer.setLayoutParams( params );
        }
        else
        {
            ImageView rightArrow = (ImageView) findViewById(R.id.right_arrow);
            TextView poweredBy = (TextView) findViewById(R.id.app_powered_by_label);
            ViewBuilder.infoText(poweredBy, getString(R.string.app_powered_by), true);

            // Opens the base URL with an ACTION_VIEW intent when the network is up; offline it
            // shows a not-available toast instead.
            Runnable moro = new Runnable()
            {
                @Override
                public void run ( )
                {
                    if( Utils.isNetworkUp() )
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(confMan.getBaseUrl()));
                        startActivity(intent);
                    }
                    else
                    {
                        MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
                    }
                }
            };

            // Styles the row as clickable with moro as its action, passing the arrow and the label
            // along with it.
            ViewBuilder.rowColorHighlight(
                    poweredByContainer,
                    1,
                    hasBackgroundImage(),
                    moro,
                    rightArrow,
                    Arrays.asList(new View[]{
                            poweredBy,
                    })
            );
        }
    }
}

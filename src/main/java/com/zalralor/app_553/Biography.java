/*
 * Shows a band biography screen: an optional header image above the row's "bio" text, which is
 * rendered in a WebView, plus a like action in the menu. onCreate reads the band row from confMan,
 * sets up the header, action bar, share listener and WebView, then calls getBiography.
 * getBiography posts bioReady to the handler, and bioReady loads the formatted page and hides the
 * progress view. setBioImage runs at creation and again on every configuration change to decide
 * whether the header shows. A successful like runs the share listener's "like" action.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.ThreadedImageView;

public class Biography extends AbstractFragmentActivity implements OnUserActionLiked {
	public static final String TAG = Biography.class.getName();
	private ThreadedImageView bioImage;
	private DataRow row;
	private OnShareClickListener shareClickListener;
	private RelativeLayout progress;
	private WebView webView;
	private RelativeLayout webViewWrapper;
	/**
	 * Raw "bio" value, stored by getBiography and read later by bioReady.
	 */
	private String bioText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.biography);
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		row = confMan.getBandData();
		bioImage = (ThreadedImageView) findViewById(R.id.bio_logo);
		bioImage.setScaleType(ScaleType.CENTER_CROP);
		// Must come after row is assigned, because setBioImage reads the row's "bio_img" value.
		setBioImage();
		configActionBar();
		// serviceUrl is inherited; here it becomes the band id and device id joined by a colon.
		serviceUrl = StringHelper.build(confMan.getBandId(), ":", confMan.getDeviceId());
		shareClickListener = new OnShareClickListener(confMan.getBandId());
		shareClickListener.setItemTitle(confMan.getAppName());
		shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
		// createWebView has to run before getBiography, since bioReady loads content into webView.
		createWebView();
		getBiography();
	}

	private void getBiography() {
		bioText = row.getValue("bio");
		
		// Rendering is deferred to the handler's queue instead of running inline.
		handler.post(bioReady);
	}
	
	/**
	 * Portrait always shows the header, stretched with FIT_XY. Landscape shows it with CENTER_CROP
	 * only when the device height is over 600; for example, landscape at 480 hides it with GONE.
	 * Old child views are removed first, so repeated calls on rotation start from an empty image
	 * view.
	 */
	private void setBioImage() {
		bioImage.removeAllViews();
		boolean showHeader = false;
		int height = Utils.getDeviceHeight(context);
		boolean isPortrait = !Utils.isLandscapeMode(context);
		
		if (isPortrait) {
			bioImage.setScaleType(ScaleType.FIT_XY);
			showHeader = true;
		}
		else if (!isPortrait && height > 600) {
			showHeader = true;
			bioImage.setScaleType(ScaleType.CENTER_CROP);
		}		
	
		if (showHeader) {
			// The header fills the width, and its height comes from getPreviewAvatarHeight with a
			// 0.28 factor.
			bioImage.initFillHorizontal(null, null, Utils.getPreviewAvatarHeight(0.28f));
			bioImage.setImageUrl(row.getValue("bio_img"));
			bioImage.setVisibility(View.VISIBLE);
		}		
		else {
			bioImage.setVisibility(View.GONE);
		}
	}
	
	private void createWebView() {
		webView = new WebView(context);
		webView.setWebViewClient(new MoroWebViewClient());
		if (Versions.minHoneycomb()) {
			// On Honeycomb and later this view is drawn with a software layer instead of hardware
			// acceleration.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		
		webViewWrapper = (RelativeLayout) findViewById(R.id.webview_wrapper);
		// With a background image, the wrapper uses the window background colour passed through
		// changeAlpha with 170. Otherwise it uses the plain colour.
		if (hasBackgroundImage()) {
			webViewWrapper.setBackgroundColor(GraphicsHelper.changeAlpha(confMan.getWindowBackground(),170));
		}
		else {
			webViewWrapper.setBackgroundColor(confMan.getWindowBackground());
		}
		// Transparent so that the wrapper's colour is what shows behind the page text.
		webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		webViewWrapper.addView(webView,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	private Runnable bioReady = new Runnable() {
		
		@Override
		public void run() {
			// An empty bio hides the WebView. A non-empty bio whose formatted result is empty
			// leaves the WebView visible but unloaded. The progress view is hidden in both cases.
			if (!Utils.isEmpty(bioText)) {
				String formattedContent = WebHelper.constructWebDetail(context, bioText, confMan);
				if (!Utils.isEmpty(formattedContent)) {
					WebHelper.loadWebPage(webView, formattedContent);
				}
			}
			else {
				webView.setVisibility(View.GONE);
			}
			progress.setVisibility(View.GONE);
		}
	};	
	
	@Override
	public void onLikedSuccess(String serverResponse) {
		// Invoked as the OnUserActionLiked callback; this activity is passed to
		// OnLikeClickListener in onCreateOptionsMenu.
		shareClickListener.execute("like");	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The like item is keyed on the band id with the fixed controller name
		// "BioViewController". The same listener drives both the menu item and the custom view
		// built by LikeActionHelper.
		String itemId = confMan.getBandId();
		String controller ="BioViewController";
		OnLikeClickListener likeClickListener = new OnLikeClickListener(itemId, controller, this);
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeClickListener);
		LikeActionHelper likeActionHelper = new LikeActionHelper(itemId, controller, likeClickListener);
		moroMenuItem.setView(likeActionHelper.getView());
		menuHelper.addMenuOption(menu, moroMenuItem);

		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	protected void handleConfigurationChange() {
		// Re-evaluates header visibility and scale type for the new orientation.
		setBioImage();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the WebView's resources before the base class tears down the activity.
		webView.destroy();
		webView = null;
    	super.onDestroy();
	}
	
}

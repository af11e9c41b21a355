/*
 * Shows a video's description inside the description tab of VideosPreview. WebHelper turns the
 * text from the intent into a page, which a WebView shows as the footer of a list whose adapter
 * receives the buy URL. When the description is empty the WebView is hidden and only the list
 * remains; background choices come from the parent activity.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;

public class VideosPreviewDescription extends AbstractListActivity {

	public static final String TAG = VideosPreviewDescription.class.getName();

	private WebView webView;

	// register to the group
	{
		Videos.GROUP.add( TAG, this );
	}
	
	
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.list );
		findViewById( R.id.progress_component_large ).setVisibility( View.GONE );

		String description = extras.getString( IntentExtras.get("description") );

		webView = new WebView( context );

		webView.setWebViewClient( new MoroWebViewClient() );
		// setLayerType exists only from Honeycomb on, so the call is guarded by version.
		if( Versions.minHoneycomb() ) {
			webView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
		if( !Utils.isEmpty( description )) {
			if( hasBackgroundImage() ) {
				// Over a background image, the odd-row list color is used with alpha 170, so it is
				// partly transparent.
				webView.setBackgroundColor( GraphicsHelper.changeAlpha( confMan.getListColorOdd(), 170 ));
			} else {
				webView.setBackgroundColor( confMan.getListColorOdd() );
			}
			description = WebHelper.constructWebDetail( context, description, confMan );
			// The built page is loaded only if it is non-empty.
			if( !Utils.isEmpty( description ) ) {
				WebHelper.loadWebPage( webView, description );
			}
		} else {
			webView.setVisibility( View.GONE );
		}



		VideosPreviewDescriptionListAdapter adapter = new VideosPreviewDescriptionListAdapter( context );
		adapter.setListHasBackground( hasBackgroundImage() );
		adapter.setBuyUrl( extras.getString(IntentExtras.get("buyUrl")) );
		
		ViewBuilder.listViewWithFooter( getListView(), adapter, webView, true );

	}

	
	// for backgrounds
	@Override
	public boolean hasBackgroundImage() {
		// Requires being hosted as a tab of VideosPreview, since getParent returns the hosting
		// activity and the cast fails otherwise.
		return ((VideosPreview) getParent() ).hasBackgroundImage();
	}

	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy and the field is cleared, so the
		// activity no longer holds it.
		webView.destroy();
		webView = null;

		super.onDestroy();
	}
	
}

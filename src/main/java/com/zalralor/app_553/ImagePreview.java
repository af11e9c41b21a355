/*
 * Shows one zoomable image, whose URL comes from the thumbnail extra, with an optional caption
 * made from the title and play count extras. The bitmap is fetched on a worker thread through
 * ImageAccess and stored in imageBitmap. imageReady, posted to handler, hands it to the view and
 * hides the progress spinner, and onDestroy recycles the bitmap.
 */
package com.zalralor.app_553;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.TouchImageView;

public class ImagePreview extends AbstractFragmentActivity {

	public static final String TAG = ImagePreview.class.getName();	
	
	private RelativeLayout progress;			
	
	private String imageUrl;
	private TouchImageView imageView;
	private Bitmap imageBitmap;
	private String title;
	private String playCount;
	private TextView caption;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gallery_image_view_container);
		imageUrl = extras.getString(IntentExtras.get("thumbnail"));
		// The URL is rewritten with changeScaleType only when the network is up and the initiator
		// extra is not COMMENTS_REPLIES.
		if (Utils.isNetworkUp() &&			 
			!Utils.hasExtra(extras, IntentExtras.get("initiator"), AppSections.COMMENTS_REPLIES))
			imageUrl = Utils.changeScaleType(imageUrl, "ca");
		
		title = extras.getString(IntentExtras.get("title"));
		playCount = extras.getString(IntentExtras.get("count"));
		hideActionBar();
		
		imageView = (TouchImageView) findViewById(R.id.imageView);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		imageView.setZoomEnabled(true);		
			
		setImage();
		
		caption = (TextView)findViewById(R.id.image_caption);
		if (!Utils.isEmpty(title)) {
			caption.setText(title);
			caption.setVisibility(View.VISIBLE);
		}
		// The count is appended after a newline, so with only a count the caption starts with a
		// blank line, e.g. no title and count "12" gives "\n" plus plays formatted with "12".
		if (!Utils.isEmpty(playCount)) {
			caption.append(StringHelper.build("\n", 
					String.format(getString(R.string.plays), playCount)));
			caption.setVisibility(View.VISIBLE);
		}
	}
	
	private void setImage() {
		ThreadFactory.newThread(new Runnable() {
            public void run() {
            	// A null result from getImage leaves imageBitmap null, and imageReady then hides
            	// the spinner without setting an image.
            	imageBitmap = null;            		
            	imageBitmap = ImageAccess.getInstance().getImage(imageUrl, AppContext.get());				
				handler.post(imageReady);
            }
        }, StringHelper.build(TAG, "->", "setImage()")).start();
	}
	
	@Override
	public void onDestroy() {	
		// A null check is needed because the activity may close before the fetch stores a bitmap.
		if (imageBitmap != null)
			imageBitmap.recycle();		
		super.onDestroy();
	}
	
	private Runnable imageReady = new Runnable() {
		@Override
		public void run() {
			if (imageBitmap != null)
				imageView.setImageBitmap(imageBitmap);			
			progress.setVisibility(View.GONE);
		}
	};
}

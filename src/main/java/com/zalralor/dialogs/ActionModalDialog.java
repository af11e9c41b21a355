/*
 * Modal dialog that shows one item from a DataRow: a themed frame, an image, a title, detail text,
 * and close and action buttons. init must run before the dialog is shown. The image is loaded on a
 * worker thread and handed to the UI through the shared handler. Both buttons end in
 * logViewingAndClose, which marks the item viewed off the UI thread and then posts close. close
 * tracks the dismissal, dismisses the dialog and schedules recycle two seconds later; the action
 * button first launches the item's URL and tracks the tap.
 */
package com.zalralor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

public class ActionModalDialog extends Dialog {
	public static final String TAG = ActionModalDialog.class.getName();
	private LockedContentManager contentMan= LockedContentManager.getInstance();
	private DataRow modal;
	private Button actionButton;
	private Button closeButton;
	private ImageView image;
	private LayerDrawable frameDrawable;
	private Bitmap bitmap;
	/**
	 * Created on the constructing thread, so posted runnables such as imageReady and close run on
	 * that thread's looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Runs two seconds after dismiss and frees the bitmaps the modal made; the nulled fields
	 * make close or the action button unusable afterwards.
	 */
	private Runnable recycle = new Runnable() {
		public void run() {
			try {
				Bitmap bm = ((BitmapDrawable)image.getDrawable()).getBitmap();
				bm.recycle();
				
				// Only the colour layer was made for this modal; the other frame layers share their
				// bitmaps with the Resources drawable cache, so later frames still draw them.
				bm = ((BitmapDrawable)frameDrawable.getDrawable(1)).getBitmap();
				bm.recycle();
				
				frameDrawable = null;
				
				closeButton.setBackgroundDrawable(null);
				closeButton = null;
				actionButton.setBackgroundDrawable(null);
				actionButton = null;
				modal = null;
				System.gc();
			} catch (Exception e) {
				Logger.loge(TAG, StringHelper.build("ERROR on ActionModalDialog recycle(): ", e.getMessage()));
			}
		};
	};
	
	/**
	 * Runs via the handler because the bitmap field is filled on a worker thread; a null result
	 * leaves the image view as the layout set it.
	 */
	private Runnable imageReady = new Runnable() {
		@Override
		public void run() {
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
	};
	
	private Runnable close = new Runnable() {
		public void run() {
			// The dismissal is tracked even after an action tap, so a tap reports both
			// Popup-Tapped and Popup-Dismissed.
			trackAction("Popup-Dismissed", modal.getValue(R.string.K_ID));
			dismiss();
			handler.postDelayed(recycle, 2000);
		}
	};

	public ActionModalDialog(Context context) {
		super(context);
	}

	public ActionModalDialog(Context context, int theme) {
		super(context, theme);
	}

	public boolean init(DataRow m) {
		setContentView(R.layout.action_modal);
		ViewBuilder.dialogDimBehind(this);
		
		// The content view is already set when this returns false for a null row, but no fields
		// are filled.
		if (m == null) {
			return false;
		}
		
		modal = m;
		createFrameAndImage();
		createTextViews();
		createButtons();
		
		findViewById(R.id.divider).setBackgroundDrawable(ThemeManager.getWhiteHighlightLine());
		setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.y = -20;
		return true;
	}
	
	
	private void createFrameAndImage() {
		ImageView frame = (ImageView) findViewById(R.id.avatar_frame);
		frameDrawable = ThemeManager.makeActionModalFrame();
		frame.setBackgroundDrawable(frameDrawable);
		image = (ImageView) findViewById(R.id.avatar);
		
		final String url = modal.getValue(R.string.K_ONE_X);
		// The load runs off the UI thread; only the bitmap field is shared, and it is applied
		// through the handler.
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				bitmap = ImageAccess.getInstance().getImage(url, AppContext.get());
				handler.post(imageReady);
			}
			
		}, StringHelper.build(TAG,"createFrameAndImage()")).start();
	}
	
	
	private void createTextViews(){
		TextView title = (TextView) findViewById(R.id.title_text);
		ViewBuilder.titleText(title, modal.getValue(R.string.K_TITLE));
		title.setTextColor(ThemeManager.getInfoColor());
		
		TextView detail = (TextView) findViewById(R.id.detail_text);
		ViewBuilder.infoText(detail, modal.getValue(R.string.K_DETAIL_TEXT), true);
		detail.setTextColor(ThemeManager.getTitleColor());
	}
	
	private void createButtons(){
		closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setBackgroundDrawable(ThemeManager.Button.closeButton());
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing goes through the viewed-marking path first, so the dialog disappears
				// only after markViewed returns.
				logViewingAndClose(modal.getValue(R.string.K_ID));
			}
		});
		
		actionButton = (Button) findViewById(R.id.action_button);
		ViewBuilder.button(actionButton, modal.getValue(R.string.K_ACTION_TITLE),
				new Runnable() {
					public void run() {
						// The action starts 100 ms after the press, through the handler, rather
						// than inside the click.
						handler.postDelayed(executeAction, 100);
					}
				});
	}
	
	
	private Runnable executeAction = new Runnable() {
		public void run() {
			String actionUrl = modal.getValue(R.string.K_ACTION_URL);
			// The action helper is created before viewing is logged; the logging and tracking run
			// on separate new threads, so their order relative to each other is not fixed.
			new LaunchActionHelper(AppContext.get(), actionUrl, AppSections.HOME);
			
			String id = modal.getValue(R.string.K_ID);
			logViewingAndClose(id);
			trackAction("Popup-Tapped", id);
		}
	};
	
	

	/**
	 * Builds the tracking URL from the configuration and issues a GET on a new thread; the
	 * response string is ignored.
	 */
	private void trackAction(final String src, final String modalId){
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
				String url = confMan.getTrackUrl(src, modalId);
				HttpClient hc = HttpClient.getInstance(AppContext.get());
				hc.makeHttpGetRequestGetString(url);
			}
		}, StringHelper.build(TAG,"->","trackAction()")).start();
	}
	
	
	/**
	 * markViewed runs off the UI thread, and close is posted back to the handler so dismiss
	 * happens on the UI thread.
	 */
	private void logViewingAndClose(final String modalId){
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				contentMan.markViewed(modalId);	
				handler.post(close);
			}
		}, StringHelper.build(TAG,"->logViewing()")).start();
	}
	
}

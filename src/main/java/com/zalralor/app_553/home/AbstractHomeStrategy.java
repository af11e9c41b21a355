package com.zalralor.app_553.home;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zalralor.app_553.R;
import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.AppSections;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.List;

public abstract class AbstractHomeStrategy implements IHomeStrategy, AdapterView.OnItemClickListener {
	
	/** Tag for logging. */
	public static final String TAG_ABSTRACT_HOME_STRATEGY = AbstractHomeStrategy.class.getName();
	
	protected Context context;
	protected AbstractHome home;
	protected BitmapManager bitmapMgr = new BitmapManager();
	protected List<DataRow> data;
	protected Handler handler = new Handler();
	protected ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	protected ConfigurationManager confMan;
	
	/**
	 * Shared constructor to take care of common operations.
	 * @param context The context of the Activity, any will do.
	 * @param home The home activity using this strategy.
	 * @param data A list of content rows for the image-gallery.
	 */
	public AbstractHomeStrategy(Context context, AbstractHome home, List<DataRow> data) {
		// The data list is shared with the home activity, not copied.
		this.context = context;
		this.home = home;
		this.data = data;
		
		this.confMan = ConfigurationManager.getConfig(AppContext.get());
		String style = confMan.getHomeGalleryStyle();
		
		// Styles other than bottom, top or center keep the CENTER_CROP default.
		if(style.equals("bottom")) {
			scaleType = ImageView.ScaleType.FIT_END;		
		} else if(style.equals("top")) {	
			scaleType = ImageView.ScaleType.FIT_START;
		} else if(style.equals("center")) {
			scaleType = ImageView.ScaleType.FIT_CENTER;
		}		
	}
	
	/**
	 * Shuts down the bitmap manager.
	 */
	public void shutdownBitmapManager() {
		if(bitmapMgr != null) {
			bitmapMgr.destroy();
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {
		// A position past the list end, or a row without a URL, is logged rather than thrown.
		try {
			launchURL(data.get(position).getValue(R.string.K_URL));
		} catch (Exception e) {
    		Logger.loge(TAG_ABSTRACT_HOME_STRATEGY, "Error starting home link activity " + e.toString());
    	}		
	}
	
	/**
	 * For any onClick() event of a view with a reference to a URL, 
	 * uses a LaunchActionHelper to open the new context to handle 
	 * the native or web-based action.
	 * 
	 * @param url The value to either open navigate to or use to retrieve 
	 * static content.
	 */
	private void launchURL(String url) {
		try {
    		// An empty URL does nothing; constructing the helper performs the launch.
    		if(!Utils.isEmpty(url)) {        		
        		new LaunchActionHelper(context, url, AppSections.HOME);		
        	}
    	} catch (Exception e) {
    		Logger.loge(TAG_ABSTRACT_HOME_STRATEGY, "Error starting home link activity " + e.toString());
    	}		
	}
	
	/**
	 * A simple OnClickListener that launches its url.
	 *
	 */
	protected class OnImageClickListener implements View.OnClickListener {
		
		private String url;
		
		/**
		 * Constructor, takes the url to launch on click.
		 * @param url The external or internal url to open.
		 */
		public OnImageClickListener(String url) {
			this.url = url;
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 * @see View.OnClickListener#onClick(View)
		 */
		@Override
		public void onClick(View v) {
			launchURL(url);
		}	
	}
}

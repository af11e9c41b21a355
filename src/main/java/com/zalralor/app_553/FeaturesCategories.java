/*
 * Shows one feature, picked by the guid passed in the intent extras, as a header with image and
 * title above a list of its categories. onCreate binds the views and prepares the empty message,
 * kept hidden, then asks DataAccess for the feature detail; onDataReady stores the model and its
 * categories and posts dataReady, which fills the header and list, while onDataError posts error,
 * which only hides progress. dataReady depends on featuresModel and items having been set by
 * onDataReady before it runs.
 */
package com.zalralor.app_553;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.FeaturesModel;
import com.zalralor.views.HeaderTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturesCategories extends AbstractFragmentListActivity {

	public static final String TAG = Features.class.getName();

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	private ImageView featureImage;
	private HeaderTextView featureTitle, sectionsTitle;
	private RelativeLayout featureHeader, emptyView, progress;
	
	private FeaturesModel featuresModel;
	private FeaturesCategoriesListAdapter listAdapter;
	private String guid;
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Reads the image URL, image height and title from the model's single item, then builds the
	 * header before filling the list.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			HashMap<String, Object> item = featuresModel.getItem();
			String imgUrl = (String) item.get("imgurl");
			String imgHeight = (String) item.get("img_height");
			
			sectionsTitle.setText(R.string.sections);
			sectionsTitle.setVisibility(View.VISIBLE);

			featureTitle.setText((String) item.get("title"));
			featureTitle.setVisibility(View.VISIBLE);
			
			if (!Utils.isEmpty(imgUrl)) {
				// The bitmap is fetched synchronously from ImageAccess; if it comes back null the
				// image view keeps whatever visibility it already had.
				Bitmap featureBitmap = ImageAccess.getInstance().getImage(imgUrl, context);
				if (featureBitmap != null) {
					// Height defaults to the bitmap's own pixel height, and a numeric img_height
					// overrides it; e.g. img_height 120 gives 120, which is then scaled for screen
					// density before becoming the view height, while a non-numeric value keeps the
					// bitmap height.
					int rowHeight = featureBitmap.getHeight();
					
					if (Utils.isNumeric(imgHeight))
						rowHeight = Integer.parseInt(imgHeight);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, GraphicsHelper.getScaledSizeBasedOnDensity(rowHeight, context));
					featureImage.setLayoutParams(lp);
					featureImage.setImageBitmap(featureBitmap);
					featureImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					featureImage.setVisibility(View.VISIBLE);
				}
			} else {
				featureImage.setVisibility(View.GONE);
			}
			
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			
			// With no categories the empty message replaces the header, so only the message
			// remains visible.
			if (Utils.isEmpty(items)) {
				emptyView.setVisibility(View.VISIBLE);
				featureHeader.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.features_categories);
	    configActionBar();
	    
	    ViewBuilder.windowBackground(findViewById(R.id.window_container));
	    super.initBackground();

	    progress = (RelativeLayout) findViewById(R.id.progress_component_large);
	    
	    featureImage = (ImageView) findViewById(R.id.feature_image);
	    featureTitle = (HeaderTextView) findViewById(R.id.feature_title);
	    sectionsTitle = (HeaderTextView) findViewById(R.id.sections_title);
	    featureHeader = (RelativeLayout) findViewById(R.id.feature_header);
	    
	    // Without extras guid stays null and is handed as null to the detail URL builder.
	    if (extras != null)
	    	guid = extras.getString(IntentExtras.get("guid"));
	    
	    listAdapter = new FeaturesCategoriesListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);

		// The empty view is styled once here and hidden; dataReady only toggles its visibility.
		emptyView = (RelativeLayout) findViewById(R.id.container);
		emptyView.setVisibility(View.GONE);
		
		if (hasBackgroundImage())
			emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));
		else
			emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());

		TextView emptyTitle = (TextView) findViewById(R.id.title);
		emptyTitle.setText(getString(R.string.empty_content_title));
		emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
	
		TextView emptyBody = (TextView) findViewById(R.id.body);
		emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
		emptyBody.setText(getString(R.string.empty_content_body));
		
		ImageView emptyIcon = (ImageView) findViewById(R.id.icon);
		emptyIcon.setImageResource(R.drawable.icon);
		
		getFeaturesCategories();
	}
	
	private void getFeaturesCategories() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getFeaturesDetailUrl(guid);
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.FEATURE_PREVIEW, this, 60000L);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCategoriesBackgroundUrl();
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		featuresModel = (FeaturesModel) data;
		// Categories are copied into items before the post, since dataReady hands items to the
		// adapter.
		items.clear();
		items.addAll(featuresModel.getCategories());
		handler.post(dataReady);
	}
}

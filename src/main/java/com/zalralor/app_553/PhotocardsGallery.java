/*
 * Shows a grid of photocards for the current category and opens Photocards for the tapped card.
 * getPhotocards requests the data through DataAccess with this activity as the listener.
 * onDataReady stores the model and the card list, then posts either the grid update or the empty
 * view to the handler. The same card list backs both the adapter and item clicks, so a grid
 * position maps to the same card in both. The action bar entry leads to the Photos screen for the
 * same category.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.PhotocardsModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.EmptyView;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotocardsGallery extends AbstractFragmentActivity implements AdapterView.OnItemClickListener {

	public static final String TAG = PhotocardsGallery.class.getName();

	private GridView gridView;
	private RelativeLayout progress;
	private PhotocardsModel dataModel;
	/**
	 * Starts empty and is replaced by the card list in onDataReady; onItemClick reads positions
	 * from it.
	 */
	private ArrayList<HashMap<String, Object>> photos = new ArrayList<HashMap<String, Object>>();
	private PhotocardsGridAdapter gridAdapter;
	private MediaPlayerLayout mediaPlayer;
	private EmptyView emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photocards_gallery);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground(); 
		
		findViewById(R.id.background_image_overlay).setBackgroundDrawable(
				ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		gridView = (GridView) findViewById(R.id.photos_grid);
		gridView.setHorizontalSpacing(25);
		gridView.setVerticalSpacing(35);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setPadding(0, 12, 0, 12);
		gridView.setOnItemClickListener(this);
		// The adapter starts with no items; photosReady fills it.
		gridAdapter = new PhotocardsGridAdapter(this, null, progress);
		gridView.setAdapter(gridAdapter);
		setNumColumns();
		
		getPhotocards();
	}
	
	private void getPhotocards() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getPhotocardsUrl(categoryId);
		// The false flag and 60000L are passed to DataAccess as given. Results come back through
		// onDataReady or onDataError.
		DataAccess.getInstance().getData(serviceUrl, false,
				AppSections.PHOTOCARDS, this, 60000L);
	}

	private void setNumColumns() {
		if (gridView != null)  {
			// Three columns in landscape and two in portrait. handleConfigurationChange reruns
			// this after rotation.
			if (Utils.isLandscapeMode(context)) 
				gridView.setNumColumns(3);
			else 
				gridView.setNumColumns(2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null)
			mediaPlayer.reattach();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.cleanup();
	}
	
	@Override
	protected void handleConfigurationChange() {
		setNumColumns();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the card's image URL and the model's postcard id as the url and id extras that
		// Photocards reads.
		HashMap<String, Object> photo =  photos.get(position);
		Intent intent = new Intent(context, Photocards.class);
		intent.putExtra(IntentExtras.get("url"), (String)photo.get("image"));
		intent.putExtra(IntentExtras.get("id"), (String)dataModel.getPostcard().get("id"));
		startActivity(intent);
	}

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			showEmptyView();
		}
	};

	private void showEmptyView() {
		// Built once and reused; later calls only make it visible again.
		if (emptyView == null) {
			emptyView = new EmptyView(this);
			emptyView.setTitle(getString(R.string.empty_photocards_title));
			emptyView.setBody(getString(R.string.empty_photocards_desc));
			emptyView.setIcon(R.drawable.photo_icon_white);
			emptyView.init();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Fills the container and is aligned to the top of the background image.
			lp.addRule(RelativeLayout.ALIGN_TOP, R.id.background_image);
			((RelativeLayout)findViewById(R.id.empty_view_container)).addView(emptyView, lp);
		}
		emptyView.setVisibility(View.VISIBLE);
	}	
	
	private Runnable photosReady = new Runnable() {
		public void run() {
			gridAdapter.setItems(photos);
		}
	};

	public void onDataError(Exception e) {
		// Hands off to the handler so the view changes run on its thread.
		handler.post(error);
	}
	
	
	public void onDataReady(Object data) {
		dataModel = (PhotocardsModel)data;
		photos = dataModel.getCards();
		// An empty card list shows the empty view, the same as a load error.
		if (!Utils.isEmpty(photos)) 
			handler.post(photosReady);
		else
			handler.post(error);
	}
	
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroActionListener listener = new OnToggleClickListener();
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_info_icon, listener);
		TextView textView = new TextView(context);
		textView = ViewBuilder.actionBarText(textView);
		textView.setText(R.string.gallery);
		textView.setPadding(0, 0, 10, 0);
		// The text view gets the click listener only on Honeycomb or later.
		if (Versions.minHoneycomb())
			textView.setOnClickListener(listener);
		moroMenuItem.setView(textView);
		menuHelper.addMenuOption(menu, moroMenuItem);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	private class OnToggleClickListener extends MoroActionListener {
		@Override
		public void execute() {
			Intent intent = new Intent(context, Photos.class);
			// CLEAR_TOP brings an existing Photos instance forward and drops the activities above
			// it. The extras carry the category, the title, and this section as initiator.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent.putExtra(IntentExtras.get("initiator"), AppSections.PHOTOCARDS);
			intent.putExtra(IntentExtras.get("title"), title);
			startActivity(intent);
		}
	}
}

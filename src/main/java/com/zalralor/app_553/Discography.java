/*
 * Shows a category's albums in a cover-flow carousel with no group strip. onCreate wires the
 * carousel and requests the discography. onDataReady stores the rows and posts albumsReady, which
 * fills the carousel, restores lastPosition, hides progress and sets initialized. Selecting an
 * album shows its title, a click opens the album preview by guid, and a long press opens a
 * full-size image preview. The options menu switches to DiscographyList, passing the same category
 * and title.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.framework.AbstractSimpleCoverflowActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.DiscographyModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;

public class Discography extends AbstractSimpleCoverflowActivity  {
	
	public static final String TAG = Discography.class.getName();
	
	//-*-*-*-*-*-*-*-*-*-*-*  INIT  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.simple_coverflow);

		configActionBar();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		//no gallery used
		findViewById(R.id.gallery).setVisibility(View.GONE);

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		// The adapter reads each carousel image from the "cfimage" value returned by getImageKey.
		listAdapter = new SimpleCoverFlowAdapter(context, getImageKey());

		ViewBuilder.coverFlow(coverFlow, listAdapter, new OnItemClick(), new OnItemSelected());
		registerForContextMenu(coverFlow);

		coverflowTitle = (TextView) findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(coverflowTitle, "");

		// Runs last, after progress, coverFlow and listAdapter exist, because the result runnable
		// uses all three.
		getAlbums();
	}

	private void getAlbums() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getDiscographyUrl(categoryId);
		// Passes this activity as the callback, so the result comes back through onDataReady.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.DISCOGRAPHY, this, 60000L);
	}
	
	@Override
	protected String getImageKey() {
		return "cfimage";
	}
	
	

	//-*-*-*-*-*-*-*-*-*-*-*  DATA RETURNED  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onDataReady(Object data) {
		DiscographyModel dataModel = (DiscographyModel) data; 
		items = dataModel.getData();
		// Posts to the handler instead of touching the views directly inside the callback.
		handler.post(albumsReady);
	}
	
	private Runnable albumsReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);
			// Keeps the carousel on lastPosition whenever the items are reloaded.
			coverFlow.setSelection(lastPosition);
			progress.setVisibility(View.GONE);
			initialized = true;
		}
	};
	


	//-*-*-*-*-*-*-*-*-*-*-*  ACTIONS -*-*-*-*-*-*-*-*-*-*-*
	private void showPreview(int position) {
		DataRow row = items.get(position);
		Intent intent = new Intent(context, DiscographyPreview.class);
		intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
		intent.putExtra(IntentExtras.get("title"), title);
		startActivity(intent);
	}
	
	private class OnItemSelected extends OnItemSelectedAdapter {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			coverflowTitle.setText(items.get(arg2).getValue("title"));			
		}
	}
	
	private class OnItemClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			showPreview(arg2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(initialized) {
			// Replays the stored rows without a new request; unlike Directory, progress is not
			// shown again first.
			handler.post(albumsReady);
		}
	}
	
	//-*-*-*-*-*-*-*-*-*-*-*  ON LONG PRESS => IMAGE PREVIEW -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent(context, ImagePreview.class);
		// Casts the selected item id to an index into items. The preview uses the album's
		// "fullsize" value rather than the carousel image key, and the screen title rather than
		// the album title.
		DataRow row = items.get((int)coverFlow.getSelectedItemId());
		intent.putExtra(IntentExtras.get("thumbnail"), row.getValue("fullsize"));
		intent.putExtra(IntentExtras.get("id"), "");
		intent.putExtra(IntentExtras.get("title"), title);
		startActivity(intent);
	}
	
	

	//-*-*-*-*-*-*-*-*-*-*-*  OPTIONS MENU: LIST TOGGLE -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.list), R.drawable.ab_list_icon, new OnToggleClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);
		return super.onCreateOptionsMenu(menu);
	}

	private class OnToggleClickListener extends MoroActionListener {
		@Override
		public void execute() {
			Intent intent = new Intent(context, DiscographyList.class);
			intent.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent.putExtra(IntentExtras.get("title"), title);
			// CLEAR_TOP removes any activities above an existing DiscographyList in the task
			// rather than stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}

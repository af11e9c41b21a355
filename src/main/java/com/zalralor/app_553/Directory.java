/*
 * Shows a category's items in a cover-flow carousel, with a strip of group tabs above it when the
 * data has more than one group. onCreate wires the views and ends by requesting the data.
 * onDataReady stores the model and posts two runnables to the handler: the first fills the group
 * strip, the second fills the carousel. The gallery and carousel keep each other in step: tapping
 * a group can jump the carousel to that group's first item, and selecting a carousel item
 * highlights its group. A click opens the detail screen, a long press opens an image preview, and
 * a menu option switches to the list screen.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.framework.AbstractSimpleCoverflowActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.ItemsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;

import java.util.List;

public class Directory extends AbstractSimpleCoverflowActivity {

	public static final String TAG = Directory.class.getName();
	
	//views	
	private Gallery gallery;
	private CategoryGalleryAdapter galleryAdapter;
	//model data
	private ItemsModel dataModel;
	
	/**
	 * Group names taken from the model; a gallery position indexes this list directly because the
	 * gallery adapter is filled from it starting at 0.
	 */
	private List<String> groups;
	
	/**
	 * Set in initMembers and sent both in the request URL and in the detail and list intents.
	 */
	private int itemType;

	//-*-*-*-*-*-*-*-*-*-*-*  INIT  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.simple_coverflow);

		// Must run before getItems, because getItems builds the URL from itemType.
		initMembers();
		configActionBar();

		// Must be assigned before getItems at the end of onCreate, which makes this view visible.
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setBackgroundDrawable(ThemeManager.getWindowBackground());	
		galleryAdapter = new CategoryGalleryAdapter(context);
		gallery.setAdapter(galleryAdapter);		
		// With this off, the gallery reports a selection only after a fling settles, not at each
		// item it passes.
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemClickListener(new OnGalleryItemClickListener());
		gallery.setAnimationCacheEnabled(false);
		// A zero duration makes setSelection jumps on the gallery immediate.
		gallery.setAnimationDuration(0);

		listAdapter = new SimpleCoverFlowAdapter(context, getImageKey());

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);		
		ViewBuilder.coverFlow(coverFlow, listAdapter, new OnCoverFlowItemClick(), new OnCoverFlowItemSelected());
		// A long press on the carousel calls onCreateContextMenu, which opens the image preview
		// instead of building a menu.
		registerForContextMenu(coverFlow);

		coverflowTitle = (TextView) findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(coverflowTitle, "");

		// Runs last so that every view and adapter used by the result runnables already exists.
		getItems();
	}
	
	
	private void initMembers() {
		itemType = 6;
	}

	private void getItems() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getItemsUrl(itemType, categoryId);
		// Passes this activity as the callback, so the result comes back through onDataReady.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS, this, 60000L);
	}
	
	@Override
	protected String getImageKey() {
		return "img";
	}
	

	//-*-*-*-*-*-*-*-*-*-*-*  DATA RETURNED  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onDataReady(Object data) {
		dataModel = (ItemsModel) data;
		items = dataModel.getData();
		groups = dataModel.getGroups();
		// The handler runs the two runnables in posting order, so the group strip is filled before
		// the carousel selection can call galleryAdapter.setSelection.
		handler.post(groupsReady);
		handler.post(itemsReady);
	}
	
	private Runnable groupsReady = new Runnable() {
		public void run() {
			// With zero or one group the strip is hidden, and both listeners check the same
			// condition before touching the gallery.
			if(groups.size() > 1) {
				gallery.setVisibility(View.VISIBLE);				
				galleryAdapter.setItems(groups, 0);				
			} 
			else {
				gallery.setVisibility(View.GONE);
			}
		}
	};
	
	private Runnable itemsReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);
			// Restores the carousel to lastPosition after the items are reloaded.
			coverFlow.setSelection(lastPosition);
			progress.setVisibility(View.GONE); 
			// Lets onResume replay both runnables with the stored data instead of sending a new
			// request.
			initialized = true;
		}
	};
		
	
	//-*-*-*-*-*-*-*-*-*-*-*  ACTIONS -*-*-*-*-*-*-*-*-*-*-*
	private void showDetail(int position) {
		Intent intent = new Intent(context, ItemsPreview.class);
		DataRow item = items.get(position);
		intent.putExtra(IntentExtras.get("guid"), item.getValue("id"));
		intent.putExtra(IntentExtras.get("itemType"), itemType);
		intent.putExtra(IntentExtras.get("title"), title);
		startActivity(intent);
	}
	
	private class OnGalleryItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			int idx = position;
			// arg3 is the clicked row's id. When it is above 0, the gallery position is mapped to
			// an item index; for example, a click at position 2 with id 5 jumps to
			// getFirstItemPositionForGroup(groups.get(2)). Otherwise the gallery position itself
			// is used as the carousel index.
			if(arg3 > 0) {
				idx = dataModel.getFirstItemPositionForGroup(groups.get(position));
			}
			coverFlow.setSelection(idx, false);
			if(groups.size() > 1) {
				galleryAdapter.setSelection(position);
			}
		}
	}
	
	
	private class OnCoverFlowItemSelected extends OnItemSelectedAdapter {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			coverflowTitle.setText(items.get(position).getValue("title"));
			if(groups.size() > 1) {		
				// Converts the item index to its group index, and then both highlights that group
				// and scrolls the gallery to it.
				int galItemIndex = dataModel.getGroupPositionForItem(position);
				galleryAdapter.setSelection(galItemIndex);
				gallery.setSelection(galItemIndex);
			}		
		}
	}
	
	private class OnCoverFlowItemClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			showDetail(arg2);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs only after the first load. It shows progress and re-posts both runnables, which
		// redraws the last loaded model without fetching again.
		if(initialized) {
			progress.setVisibility(View.VISIBLE);
			handler.post(groupsReady);
			handler.post(itemsReady);
		}
	}
	
	//-*-*-*-*-*-*-*-*-*-*-*  ON LONG PRESS => IMAGE PREVIEW -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent(context, ImagePreview.class);
		// Casts the selected item id to an index into items.
		DataRow row = items.get((int)coverFlow.getSelectedItemId());
		intent.putExtra(IntentExtras.get("thumbnail"), row.getValue(getImageKey()));
		intent.putExtra(IntentExtras.get("id"), "");
		intent.putExtra(IntentExtras.get("title"), row.getValue("title"));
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
				Intent intent = new Intent(context, ItemsList.class);
				// CLEAR_TOP removes any activities above an existing ItemsList in the task rather
				// than stacking a new copy on top of them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(IntentExtras.get("section"), AppSections.DIRECTORY);
				// Passes a controller name and this screen's itemType, so the list screen shows
				// the same data that is shown here.
				intent.putExtra(IntentExtras.get("controller"), "DirectoryViewController");	
				intent.putExtra(IntentExtras.get("categoryId"), categoryId);
				intent.putExtra(IntentExtras.get("title"), title);
				intent.putExtra(IntentExtras.get("itemType"), itemType);
				startActivity(intent);
			}
		}
}

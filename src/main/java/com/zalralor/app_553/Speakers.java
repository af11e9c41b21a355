/*
 * Shows a list of items fetched through DataAccess in a cover flow, with a gallery of group names
 * above it that appears only when there is more than one group. onCreate wires both widgets and
 * requests the data. onDataReady stores the model, items and groups, then posts groupsReady and
 * itemsReady to the handler in that order. Selecting a cover flow item moves the gallery to that
 * item's group, and tapping a gallery entry jumps the cover flow to that group's first item.
 * Tapping an item opens its detail, a long press opens an image preview, and the options menu
 * switches to a list view.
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

public class Speakers extends AbstractSimpleCoverflowActivity {
	
	public static final String TAG = Speakers.class.getName();
	
	/**
	 * Group names from the latest ItemsModel; null until onDataReady runs.
	 */
	private List<String> groups;
	private ItemsModel dataModel;
	/**
	 * Fixed at 5 in onCreate and sent both in the items request and in the extras for the detail
	 * and list screens.
	 */
	private int itemType;
	private Gallery gallery;
	private CategoryGalleryAdapter galleryAdapter;
	
	// Listeners
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_coverflow);
		itemType = 5;
		
		configActionBar();
		
		progress = (RelativeLayout)findViewById(R.id.progress_component_large);
		gallery = (Gallery)findViewById(R.id.gallery);
		gallery.setBackgroundDrawable(ThemeManager.getWindowBackground());
		galleryAdapter = new CategoryGalleryAdapter(context);
		gallery.setAdapter(galleryAdapter);
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemClickListener(new OnGalleryItemClickListener());
		gallery.setAnimationCacheEnabled(false);
		// A zero duration makes gallery selection changes take effect without a transition
		// animation.
		gallery.setAnimationDuration(0);
		
		listAdapter = new SimpleCoverFlowAdapter(context, getImageKey());
		coverFlow = (CoverFlow)findViewById(R.id.coverflow);
		// Registering the cover flow routes a long press on it to onCreateContextMenu.
		registerForContextMenu(coverFlow);
		ViewBuilder.coverFlow(coverFlow, listAdapter, new OnCoverFlowItemClick(), new OnCoverFlowItemSelected());
		
		coverflowTitle = (TextView)findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(coverflowTitle, "");
		
		getItems();
	}
	
	private class OnCoverFlowItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			showDetail(position);
		}
	}
	
	private class OnCoverFlowItemSelected extends OnItemSelectedAdapter {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Keeps the gallery in step with the cover flow: the item's group index becomes both
			// the adapter's highlighted entry and the gallery's selection. This is skipped when
			// there is only one group and the gallery is hidden.
			coverflowTitle.setText(items.get(position).getValue("title"));
			
			if (groups.size() > 1) {
				int galItemIndex = dataModel.getGroupPositionForItem(position);
				galleryAdapter.setSelection(galItemIndex);
				gallery.setSelection(galItemIndex);
			}
		}
	}
	
	private class OnGalleryItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int idx = position;
			// A positive id maps the gallery entry to its group's first item. Otherwise the
			// gallery position is used as the item index directly, so position 2 with id 0 selects
			// item 2.
			if (id > 0) {
				idx = dataModel.getFirstItemPositionForGroup(groups.get(position));
			}
			coverFlow.setSelection(idx, false);
			if (groups.size() > 1)
				galleryAdapter.setSelection(position);
		}
	}
	
	private void getItems() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getItemsUrl(itemType, categoryId);
		// The result is delivered to this activity's onDataReady, since the activity is passed as
		// the receiver.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS, this, 60000L);
	}

	private Runnable itemsReady = new Runnable() {
		public void run() {
			// Restores lastPosition only after the adapter has its items. The screen is then
			// marked initialized, so onResume can replay both runnables.
			listAdapter.setItems(items);
			coverFlow.setSelection(lastPosition);
			initialized = true;
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable groupsReady = new Runnable() {
		@Override
		public void run() {
			if (groups.size() > 1) {
				gallery.setVisibility(View.VISIBLE);
				galleryAdapter.setItems(groups, 0);
			} else {
				gallery.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent(context, ImagePreview.class);

		// Uses the selected item id as an index into items, so the cover flow adapter's ids must
		// equal positions. Instead of filling the menu, a long press starts ImagePreview with the
		// item's image and title.
		DataRow row = items.get((int)coverFlow.getSelectedItemId());
		intent.putExtra(IntentExtras.get("thumbnail"), row.getValue(getImageKey()));
		intent.putExtra(IntentExtras.get("id"), "");
		intent.putExtra(IntentExtras.get("title"), row.getValue("title"));
		startActivity(intent);
	}
	
	@Override
	protected String getImageKey() {
		return "img";
	}
	
	private void showDetail(int position) {
		Intent intent = new Intent(context, ItemsPreview.class);

		DataRow item = items.get(position);
		intent.putExtra(IntentExtras.get("guid"), item.getValue("id"));
		intent.putExtra(IntentExtras.get("itemType"), itemType);
		// Passes the activity's title, not the item's.
		intent.putExtra(IntentExtras.get("title"), title);
		startActivity(intent);
	}

	// Options menu
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.list),
				R.drawable.ab_list_icon, new OnToggleClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);
		return super.onCreateOptionsMenu(menu);
	}
	
	private class OnToggleClickListener extends MoroActionListener {
		@Override
		public void execute() {
			Intent intent = new Intent(context, ItemsList.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an ItemsList already in the task and finishes the
			// activities above it, rather than stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(IntentExtras.get("section"), AppSections.SPEAKERS);
			intent.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent.putExtra(IntentExtras.get("controller"), "SpeakersViewController");
			intent.putExtra(IntentExtras.get("title"), title);
			intent.putExtra(IntentExtras.get("itemType"), itemType);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume initialized is still false, and onDataReady does the work. Later
		// resumes redraw from the stored items and groups without a new request, showing progress
		// until itemsReady hides it.
		if (initialized) {
			progress.setVisibility(View.VISIBLE);
			handler.post(groupsReady);
			handler.post(itemsReady);
		}
	}
	
	// Abstract BaseReceiver implementation
    //
	
	@Override
	public void onDataReady(final Object data) {
		dataModel = (ItemsModel)data;
		items = dataModel.getData();
		groups = dataModel.getGroups();

		// groupsReady goes first so the gallery holds the groups before itemsReady moves the cover
		// flow selection, whose listener selects a gallery entry.
		handler.post(groupsReady);
		handler.post(itemsReady);
	}
}

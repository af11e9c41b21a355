/*
 * Shows the user's saved favorites as a list, opens one in its module's detail screen on tap, and
 * deletes one from a long-press menu. onCreate wires the adapter and calls getFavorites, which
 * asks DataAccess for the favorites index with this activity as the callback; onDataReady or
 * onDataError then post the dataReady or error runnable through handler to update the views.
 * Deletion runs a server request and a preference update on a separate thread, then posts
 * itemDeleted, which starts the same load again. The items list is shared by the load callback,
 * the click handlers and the delete thread, and list positions index into it.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FavoritesModel;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;
import java.util.List;

public class Favorites extends AbstractFragmentListActivity {

	public static final String TAG = Favorites.class.getName();
	
	/**
	 * Latest rows from the favorites model, in list order; positions from taps and from the
	 * context menu are looked up here, while the adapter keeps its own copy.
	 */
	private List<DataRow> items = new ArrayList<DataRow>();

	private RelativeLayout emptyView, progress;
	private MediaPlayerLayout mediaPlayer;
	private FavoritesModel favoritesModel;
	private FavoritesListAdapter listAdapter;
	private PreferenceManager prefMan;
	
	/**
	 * Runs after each successful load: the empty view is shown when there are no rows, the adapter
	 * gets the rows, progress is hidden, and initialized is set so later loads use the small
	 * title-bar spinner instead of the full-screen one.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			if (Utils.isEmpty(items))
				showEmptyView();

			listAdapter.setItems(items);
			progressOn(false);
			
			initialized = true;
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			progressOn(false);
			showEmptyView();
		}
	};
	
	/**
	 * Posted by the delete thread once the server call and preference update finish, so the list
	 * is reloaded rather than edited in place.
	 */
	private Runnable itemDeleted = new Runnable() {
		public void run() {
			getFavorites();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature must be requested before setContentView, or the
		// window cannot show the title-bar spinner that progressOn uses on reloads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.list_empty_view);
	    configActionBar();
	    
	    ViewBuilder.windowBackground(findViewById(R.id.content));
	    super.initBackground();

	    prefMan = new PreferenceManager();
	    
	    setProgressBarIndeterminateVisibility(Boolean.FALSE);

	    progress = (RelativeLayout) findViewById(R.id.progress_component_large);
	    mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
	    listAdapter = new FavoritesListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		
		ListView lv = ViewBuilder.listView(getListView(), listAdapter, this);
		// Registering the list makes long presses open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		
		getFavorites();
	}
	
	/**
	 * Starts a load of the favorites index; the result comes back through onDataReady or
	 * onDataError, not as a return value.
	 */
	private void getFavorites() {
	    progressOn(true);

		// The empty view exists only after showEmptyView has run once; hiding it here keeps it
		// from covering the list when a reload follows an empty result.
		if (emptyView != null)
			emptyView.setVisibility(View.GONE);

		serviceUrl = confMan.getFavoritesUrl("index", null);
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.FAVORITES, this);
	}
	
	/**
	 * With on false both indicators are hidden. With on true, the first load (initialized still
	 * false) shows the large overlay, and later loads, such as the one after a delete, show only
	 * the title-bar spinner and leave the current list visible.
	 */
	private void progressOn(boolean on) {
		if (!on) {
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(Boolean.FALSE);
	    } else {
	    	if (initialized) {
	    		setProgressBarIndeterminateVisibility(Boolean.TRUE);
	    	} else {
	    		progress.setVisibility(View.VISIBLE);	
	    	}
	    }
	}

	private void showEmptyView() {
		// Looked up and styled once on first use, then reused; later calls only make it visible
		// again.
		if (emptyView == null) {
			emptyView = (RelativeLayout) findViewById(R.id.container);

			if (hasBackgroundImage())
				emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));
			else
				emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
			
			TextView emptyTitle = (TextView) findViewById(R.id.title);
			emptyTitle.setText(getString(R.string.empty_favorites_title));
			emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
			
			TextView emptyBody = (TextView) findViewById(R.id.body);
			emptyBody.setText(getString(R.string.empty_favorites_body));
			emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
			
			ImageView emptyIcon = (ImageView) findViewById(R.id.icon);
			emptyIcon.setImageResource(R.drawable.favorites);
		}
		
		emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getFavoritesBackgroundUrl();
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
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object obj) {
		// Rows are copied into items before the post, so dataReady reads the new list.
		favoritesModel = (FavoritesModel) obj;
		items.clear();
		items.addAll(favoritesModel.getData());
		handler.post(dataReady);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		viewFavorite(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Delete is the only entry; MENU_DELETE serves as both its item id and its order.
		menu.add(1, MenuHelper.MENU_DELETE, MenuHelper.MENU_DELETE, getString(R.string.delete));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Other item ids fall through; the method returns false in every case.
		switch (item.getItemId()) {
		case MenuHelper.MENU_DELETE:
		    deleteFavorite(info.position);
			break;
		}
		
		return false;
	}
	
	/**
	 * position is the long-pressed row; the row is read from items on the worker thread once it
	 * starts.
	 */
	private void deleteFavorite(final int position) {
	    setProgressBarVisibility(true);

		Runnable runnable = new Runnable() {
			public void run() {
				// remove from server
				DataRow row = items.get(position);
				String url = confMan.getFavoritesUrl("remove", row.getValue("id"));
				HttpClient httpClient = HttpClient.getInstance(context);
				httpClient.makeHttpGetRequestGetString(url);

				// remove from local storage
				String favKey = StringHelper.build("favortie", "_", row.getValue("controller"), "_", row.getValue("content_guid"));
				if (prefMan.getBooleanPreference(favKey))
					prefMan.setBooleanPreference(favKey, false);
				
				handler.post(itemDeleted);
			}
		};

		// Network work runs on a separate named thread so the UI is not blocked; the name combines
		// TAG and the method name.
		ThreadFactory.newThread(runnable, StringHelper.build(TAG, "->", "deleteFavorite()")).start();
	}

	/**
	 * Take specified favorite and display item within its respective module.
	 */
	private void viewFavorite(int position) {
	    // Nothing happens when the row has no controller, or when the controller has no entry or a
	    // null entry in detailControllersToActivities.
	    DataRow row = items.get(position);
	    String contentId = row.getValue("id");
	    String contentGUID = row.getValue("content_guid");
	    String dataType = row.getValue("type");
	    String controller = row.getValue("controller");

	    if (Utils.isEmpty(controller))
	        return;

	    if (ConfigurationManager.detailControllersToActivities.containsKey(controller)) {
	        // for certain controllers/modules we will start their detail activity
	        String activityName = ConfigurationManager.detailControllersToActivities.get(controller);
		
	        if (activityName != null) {
	            try {
	            	// The class name is the app package plus the mapped name, e.g. mapped name
	            	// Detail in package com.zalralor.app_553 gives com.zalralor.app_553.Detail; a
	            	// missing class is caught below and only logged.
	            	String className = StringHelper.build(context.getPackageName(), ".", activityName);
	                Class c = Class.forName(className);
	                
	                Intent intent = new Intent(context, c);
	                
	                // Content extras are added only when the row has a content guid; without one
	                // the activity starts with no extras.
	                if (!Utils.isEmpty(contentGUID)) {
	                    intent.putExtra(IntentExtras.get("guid"), contentGUID);
	                    intent.putExtra(IntentExtras.get("initiator"), AppSections.FAVORITES);
	                    intent.putExtra(IntentExtras.get("id"), contentId);
	                    intent.putExtra(IntentExtras.get("itemType"), dataType);
	                    intent.putExtra(IntentExtras.get("controller"), controller);
	                }
	                startActivity(intent);
	            } catch (Exception e) {
	        		String msg = StringHelper.build("Error starting activity from Favorites: ", " ", e.toString());
	        		Logger.loge(TAG, msg);
	            }
	        }
	    }
	}
}

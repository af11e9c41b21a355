/*
 * Shows the stored notification content items for the current band and keeps that list current.
 * onCreate builds the list, initializes SonicAPI with the configured app ID and registers the
 * activity with the Application for SDK messages. It may also launch an auto-start URL from the
 * intent, then loads the list. Loading and deleting run on worker threads that read or rewrite a
 * serialized map in a per-band file and fill the shared items list. They then post dataReady,
 * error or itemDeleted back to the UI handler. Activation and beacon messages trigger a full
 * reload.
 */
package com.zalralor.app_553.cyberen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.app_553.R;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.cyberen.sdk.SonicAPI;
import com.cyberen.sdk.SonicVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CybeRen	extends AbstractFragmentListActivity 
						implements SNMessageHandler {

	public static final String TAG = CybeRen.class.getName();
	
	private CybeRenAdapter listAdapter;
	/**
	 * Rows built from the stored map, in map iteration order. Worker threads and the UI runnables
	 * all lock on this list itself.
	 */
	private List<DataRow> items = new ArrayList<DataRow>();
	
	private RelativeLayout emptyView;
	private RelativeLayout progress;
	
	/**
	 * Set by the loader thread and reused by deleteItem so it rewrites the same file. snContent
	 * stays null until a file has actually been read.
	 */
	private String fileName;
	private FileSystemAccessor files;
	private Map<Long, SonicNotifytModel> snContent;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list_empty_view);
		setProgressBarIndeterminateVisibility(false);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		progress.setVisibility(View.GONE);
		configActionBar(getString(R.string.sonic_notify));
		ViewBuilder.windowBackground(findViewById(R.id.content));
		super.initBackground();
		
		listAdapter = new CybeRenAdapter(context);
		// Rows read this flag when inflated, so it must be set before the list view gets the
		// adapter.
		listAdapter.setListHasBackground(hasBackgroundImage());
		ListView listView = ViewBuilder.listView(getListView(), listAdapter, this);
		
		// A long-press opens the context menu built in onCreateContextMenu, whose only entry is
		// delete.
		registerForContextMenu(listView);
		
		String appId = confMan.getValue("kCybeRenAppID");
		SonicAPI.initialize(this, SonicVersion.VERSION_NATIVE_32BIT, null, appId);
		
		// From here on handleMessage receives SDK messages. onDestroy removes the registration so
		// the Application does not keep calling a destroyed activity.
		getLocalApplication().addHandler(this);
		if(extras != null) {
			boolean autoStart = extras.getBoolean(IntentExtras.get("autoStart"), false);
			String autoStartUrl = extras.getString(IntentExtras.get("autoStartUrl"));
			String autoStartTitle = extras.getString(IntentExtras.get("autoStartTitle"));
			// The launch needs the flag set and a non-empty URL. The title may be null.
			if(autoStart && !Utils.isEmpty(autoStartUrl)) {
				new LaunchActionHelper(this, autoStartUrl, AppSections.SONIC_NOTIFY, autoStartTitle);
			}
		}
		
		getActivations();
	}

	private void getActivations() {
		// Hidden before every reload so a load that finds rows does not leave the empty view
		// showing.
		if(emptyView != null) {
			emptyView.setVisibility(View.GONE);	
		}
		// The adapter keeps its own copy of the rows, so the visible list stays as it is until
		// dataReady or error replaces it.
		synchronized (items) {
			items.clear();
		}
		ThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				// Two messages in a row start two loads; one at a time, each from an empty list, so no row shows twice.
				synchronized (items) {
					items.clear();
					files = FileSystemAccessor.getInstance();
					// The band ID joined with a fixed suffix, so each band has its own store.
					fileName = StringHelper.build(confMan.getBandId(), "snf237459283");
					// Null when nothing is stored. Items then stays empty, error is posted and the
					// empty view appears.
					Object file = files.getReadFileToObject(context, fileName);
					if(file != null) {
						// The file must hold a HashMap keyed by content ID; deleteItem writes it
						// back in that same form.
						snContent = (HashMap<Long, SonicNotifytModel>) file;
						for (long id : snContent.keySet()) {
							SonicNotifytModel item = snContent.get(id);
							long expiration = item.getExpiresOn();
							// Expired or deleted entries stay in the map but get no row, so a
							// deleted flag survives later loads.
							if (DateUtil.hasExpired(expiration) || item.getDeleted()) {
								continue;
							}
							// Every row has four keys. deleteItem parses "id" back to a long,
							// viewItem uses "link" and "title", and the adapter shows "title" and
							// "description".
							DataRow row = new DataRow(4);
							row.keys[0] = "id";
							row.values[0] = String.valueOf(item.getContentId());
							row.keys[1] = "title";
							row.values[1] = item.getTitle();
							row.keys[2] = "description";
							row.values[2] = item.getDescription();
							row.keys[3] = "link";
							row.values[3] = item.getContentUrl();
							items.add(row);  
						};
					}
					// Only the choice is made here. Both runnables run later on the UI thread and
					// take the lock themselves.
					if(items.size() > 0) {
						handler.post(dataReady);	
					} else {
						handler.post(error);
					}
				}
			}
			
		}, StringHelper.build(TAG, "->", "getActivations()")).start();
		
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	@Override
	public void onDataError(Exception ex) {
		// Posted rather than run directly, so the view changes happen on the handler's thread.
		handler.post(error);
	}
	/**
	 * The adapter copies the rows, so items can change later without the adapter seeing it until
	 * it is set again.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			synchronized (items) {
				listAdapter.setItems(items);
			}
			initialized = true;
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			listAdapter.clearItems();
			showEmptyView();
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes items directly because the adapter holds the same rows in the same
		// order.
		viewItem(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(1, MenuHelper.MENU_DELETE, MenuHelper.MENU_DELETE, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MenuHelper.MENU_DELETE:
			// info.position is the row that was long-pressed.
			deleteItem(info.position);
			break;
		}
		// Returning false lets normal context-menu processing continue.
		return false;
	}
	
	/**
	 * Marks the entry deleted in the map instead of removing it, and rewrites the whole file. It
	 * then drops the row. Nothing happens when no map has been loaded or the position is past the
	 * end of the list. For example, deleting position 1 of 3 rows leaves 2 rows, while the file
	 * still holds 3 entries with one flagged.
	 */
	private void deleteItem(final int position) {
		setProgressBarVisibility(true);
		ThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				synchronized (items) {
					if(snContent != null && position < items.size()) {
						DataRow row = items.get(position);
						String sId = row.getValue("id");
						long id = Long.parseLong(sId);
						SonicNotifytModel item = snContent.get(id);
						item.setDeleted(true);
						// Written before the row is removed, so the next load already filters out
						// this entry.
						files.putObjectToFile(context, fileName, snContent);
						items.remove(position);
						handler.post(itemDeleted);
					}
				}
			}
			
		}, StringHelper.build(TAG, "->", "deleteItem()")).start();
	}
	
	private Runnable itemDeleted = new Runnable() {
		public void run() {
			// Refilled from items. The size is read inside the lock, so the empty-view check
			// matches what was just shown.
			listAdapter.clearItems();
			int listSize;
			synchronized (items) {
				listAdapter.setItems(items);
				listSize = items.size();
			}
			if(listSize == 0) {
				showEmptyView();
			}
		}
	};
	
	private void viewItem(int position) {
		DataRow row = items.get(position);
		String link = row.getValue("link");
		String title = row.getValue("title");
		new LaunchActionHelper(this, link, AppSections.SONIC_NOTIFY, title);
	}
	
	/**
	 * The empty view is set up only on the first call; later calls just make it visible again. Its
	 * background depends on whether the list has a background image.
	 */
	private void showEmptyView() {
		if(emptyView == null) {
			emptyView = (RelativeLayout )findViewById(R.id.container);
			if(hasBackgroundImage()) {
				emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));
			} else {
				emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());	
			}
			TextView emptyTitle = (TextView) findViewById(R.id.title);
			emptyTitle.setText(getString(R.string.empty_sonic_notify_title));
			emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
			
			((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.sonic_logo_off);
			TextView emptyBody = (TextView) findViewById(R.id.body);
			emptyBody.setText(getString(R.string.empty_content_body));
			emptyBody.setTextColor(ThemeManager.getListTextColorInfo());	
		}
		emptyView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem mi = new MoroMenuItem(getString(R.string.settings), 
										R.drawable.ab_settings_icon,
										new OnSettingsClickListener());
		menuHelper.addMenuOption(menu, mi);
		return super.onCreateOptionsMenu(menu);
	}
	
	private class OnSettingsClickListener extends MoroActionListener {
		public void execute() {
			Intent viewSettings = new Intent(context, CybeRenSettings.class);
			// With CLEAR_TOP, if the settings activity is already in the task, the activities
			// above it are closed instead of a second copy being started.
			viewSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(viewSettings);
		}
	}
	
	private Application getLocalApplication(){
        return ((Application)getApplication());
    }
	
	protected void onDestroy() {
		getLocalApplication().removeHandler(this);
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message msg) {
		//handle CybeRen messages
		switch (msg.what) {
		// Both message kinds reload everything from the file rather than patching the list.
		case SNConstants.MSG_ACTIVATION_RECEIVED:
			getActivations();
			break;
		case SNConstants.MSG_BEACON_FOUND:
			getActivations();
			break;
		default:
			break;
		}
	}
	
}

package com.zalralor.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.app_553.home.Home;
import com.zalralor.app_553.home.HomePro;
import com.zalralor.billing.InAppPurchase;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.AurasmaHelper;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.util.Hashtable;

/**
 * Opens an app section: a tab of the configuration (launcher grid, bottom bar, More) or a
 * category of a section. The controller names the section (ConfigurationManager's controller to
 * section map); the section's activity is started with the title, url and category id.
 */
public class OnLauncherClickListener implements View.OnClickListener {

	public static final String TAG = OnLauncherClickListener.class.getName();

	/** kItemViewDefault value that opens coverflow sections as lists. */
	private static final String ITEM_VIEW_LIST = "list";

	private Context context;
	private ConfigurationManager confMan;
	private String controller;
	private String title;
	private String url;
	private String categoryId;

	/**
	 * Opens the tab at index of the configuration's tab data.
	 */
	public OnLauncherClickListener(Context context, int index) {
		this.context = context;
		confMan = ConfigurationManager.getConfig(context);
		// index must lie within the configuration's tab data.
		DataRow tab = confMan.getTabData().get(index);
		controller = tab.getValue("kTabController");
		title = tab.getValue("kTabDisplayName");
		url = tab.getValue("kUrl");
		categoryId = tab.getValue("category_id");
	}

	public OnLauncherClickListener(Context context, String controller, String title, String url, String categoryId) {
		this.context = context;
		confMan = ConfigurationManager.getConfig(context);
		this.controller = controller;
		this.title = title;
		this.url = url;
		this.categoryId = categoryId;
	}

	@Override
	public void onClick(View v) {
		execute();
	}

	/**
	 * Starts the section. An unknown controller or activity shows the dead-link toast; a section
	 * that needs the network shows the offline toast while the network is down.
	 */
	public void execute() {
		// An unmapped controller gives null, which counts as empty below.
		String section = confMan.getControllerToSectionMap().get(controller);
		if (Utils.isEmpty(section)) {
			MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
			return;
		}
		// isAvailableOffline shows the toast itself.
		if (!Utils.isNetworkUp() && !Utils.isAvailableOffline(section)) {
			return;
		}

		if (AppSections.AURASMA.equals(section)) {
			AurasmaHelper.startAurasma(AppContext.currentActivity());
		} else if (AppSections.BROWSER_INTENT.equals(section)) {
			// A web tab: a plain url opens in the browser, a moro:// url opens its section.
			new LaunchActionHelper(context, url, section, title);
		} else {
			try {
				startSection(section);
			} catch (ClassNotFoundException e) {
				Logger.loge(TAG, StringHelper.build("No activity for section ", section, "; ", e.toString()));
				MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
			}
		}
	}

	private void startSection(String section) throws ClassNotFoundException {
		String activityName = section;
		String tabType = null;
		boolean asList = false;

		// contains, not equals: any section whose name holds the categories name takes this branch
		// and is passed on whole as tabType.
		if (section.contains(AppSections.CATEGORIES)) {
			// A categorised section ("Categories_" + section) opens the shared categories screen.
			tabType = section;
			activityName = AppSections.CATEGORIES;
		} else if (confMan.isCoverfowItem(section)
				&& ITEM_VIEW_LIST.equalsIgnoreCase(confMan.getValue("kItemViewDefault"))) {
			activityName = confMan.getItemListActivity(section);
			asList = true;
		}

		Class<?> clazz;
		// The home section never goes through Class.forName; its class depends only on the tier.
		if (AppSections.HOME.equals(section)) {
			// Same home screen as the menu's home item: HomePro on tier 2, else Home.
			clazz = confMan.getTier() == 2 ? HomePro.class : Home.class;
		} else {
			// The activity class is named after the section inside the app's package; an unknown
			// name throws ClassNotFoundException, which execute() shows as a dead link.
			clazz = Class.forName(StringHelper.build(context.getPackageName(), ".", activityName));
		}
		// A url configured as an in-app product opens its purchase screen until the product is unlocked.
		Hashtable<String, String> product = Utils.isEmpty(url) ? null : confMan.getInAppPurchase().get(url);
		// This replaces whichever class was chosen, home included, and the extras below go to the
		// purchase screen instead.
		if (product != null && !LockedContentManager.getInstance().isIapUnlocked(product.get("product"), product.get("term")))
			clazz = InAppPurchase.class;

		Intent intent = new Intent(context, clazz);
		if (AppSections.HOME.equals(section)) {
			// Clears the activities above an existing home instance instead of stacking a new home
			// on them.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Empty values are left out instead of being sent as empty extras.
		if (!Utils.isEmpty(title))
			intent.putExtra(IntentExtras.get("title"), title);
		if (!Utils.isEmpty(url))
			intent.putExtra(IntentExtras.get("url"), url);
		if (!Utils.isEmpty(categoryId))
			intent.putExtra(IntentExtras.get("categoryId"), categoryId);
		if (tabType != null)
			intent.putExtra(IntentExtras.get("tabType"), tabType);
		// Only list-view launches carry the controller and the item type.
		if (asList) {
			intent.putExtra(IntentExtras.get("controller"), controller);
			intent.putExtra(IntentExtras.get("itemType"), confMan.getItemType(section));
		}

		// Started through the foreground activity, as LaunchActionHelper does; with none the
		// launch is dropped.
		Activity activity = AppContext.currentActivity();
		if (activity != null)
			activity.startActivity(intent);
	}
}

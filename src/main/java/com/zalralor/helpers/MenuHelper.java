/*
 * Builds the app-wide options (home, preferences, search, accounts) on either the platform menu or
 * the support-library menu, adds custom action items, and dispatches taps on the global options.
 * One instance is created when the class loads; it reads the application context and configuration
 * once and keeps them. The configuration's tier decides whether search is offered and which home
 * screen opens. Items from addGlobalOptions carry ROOT_GROUP, and handleMenuOption acts only on
 * that group, so both must use the same group and item ids.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItem;
import android.support.v4.view.SubMenu;
import android.view.Menu;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.app_553.UserAccount;
import com.zalralor.app_553.UserSettings;
import com.zalralor.app_553.home.Home;
import com.zalralor.app_553.home.HomePro;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.MoroToast;

public class MenuHelper {

	public static final String TAG = MenuHelper.class.getName();
	/**
	 * AppContext must already hold a context when this class loads, because the instance is
	 * created then; confMan may be null and every use of it checks for that.
	 */
	private static final MenuHelper INSTANCE  = new MenuHelper();
	private Context context;
	private ConfigurationManager confMan;

	private MenuHelper() {
		context = AppContext.get();
		confMan = ConfigurationManager.getConfig(context);
	}
	public static MenuHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Group id stamped on every global option; handleMenuOption ignores items from any other
	 * group.
	 */
	public static final int ROOT_GROUP    = 1;
	public static final int MENU_GENERAL_SETTINGS = 0;
	public static final int MENU_HOME     = 1;
	public static final int MENU_SEARCH   = 2;
	public static final int MENU_ACCOUNTS = 3;
	
	public static final int MENU_FLAG      = 11;
	public static final int MENU_DELETE    = 12;
	public static final int MENU_VIEW      = 13;


	/**
	 * Search is added only when a configuration exists with a tier above 0: tier 0 or no
	 * configuration gives three items, tier 1 or 2 gives four.
	 */
	public void addGlobalOptions(Menu menu) {
		menu.add(ROOT_GROUP, MENU_HOME,     Menu.NONE, context.getString(R.string.home)).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(ROOT_GROUP, MENU_GENERAL_SETTINGS, Menu.NONE, context.getString(R.string.preferences)).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (confMan != null && confMan.getTier() > 0) 
			menu.add(ROOT_GROUP, MENU_SEARCH,   Menu.NONE, context.getString(R.string.search)).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(ROOT_GROUP, MENU_ACCOUNTS, Menu.NONE, context.getString(R.string.accounts)).setIcon(R.drawable.ic_menu_account_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Adds the same items as the overload above, for the support-library menu type, so the two
	 * lists must be kept in step.
	 */
	public void addGlobalOptions(android.support.v4.view.Menu menu) {
		menu.add(ROOT_GROUP, MENU_HOME,     Menu.NONE, context.getString(R.string.home)).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(ROOT_GROUP, MENU_GENERAL_SETTINGS, Menu.NONE, context.getString(R.string.preferences)).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (confMan != null && confMan.getTier() > 0) 
			menu.add(ROOT_GROUP, MENU_SEARCH,   Menu.NONE, context.getString(R.string.search)).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(ROOT_GROUP, MENU_ACCOUNTS, Menu.NONE, context.getString(R.string.accounts)).setIcon(R.drawable.ic_menu_account_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}	
	
    /**
     * The item's look is chosen by precedence: a custom action view first, then a drawable, then
     * the resource id. The item is then always shown in the action bar, given the model's click
     * listener, and handed back to the model so it can reach the live menu item later.
     */
    public void addMenuOption(android.support.v4.view.Menu menu, MoroMenuItem item) {
		MenuItem mItem = menu.add(item.getTitle());
		if (item.getView() != null) 
			mItem.setActionView(item.getView());
	    else if (item.getDrawable() != null)  
	    	mItem.setIcon(item.getDrawable());
	    else
	    	mItem.setIcon(item.getResId());
			mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mItem.setOnMenuItemClickListener(item.getActionListener());
		
			item.setMenuItem(mItem);
		
    }
    
    /**
     * The sub-menu icon always comes from the resource id, and unlike addMenuOption the created
     * item is not stored back on the model.
     */
    public void addSubMenuOption(android.support.v4.view.Menu menu, MoroMenuItem item) {
    	
    	SubMenu sub = menu.addSubMenu(item.getTitle());
		MenuItem mItem = sub.getItem();
		sub.setIcon(item.getResId());
		
		mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mItem.setOnMenuItemClickListener(item.getActionListener());
    }

	public void handleMenuOption(MenuItem item, Activity activity) {
		
		// Items outside ROOT_GROUP are left untouched for the caller to handle.
		if (item.getGroupId() == ROOT_GROUP) 
			switch (item.getItemId()) {
				case MENU_GENERAL_SETTINGS:
					// Every branch except plain navigation home checks the network first and shows
					// a short toast instead when offline.
					if (!Utils.isNetworkUp()) {
						MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
						break;
					}
					Intent intent0 = new Intent(context, UserSettings.class);
					activity.startActivity(intent0);
					break;
				case MENU_HOME:
					// The check compares exact classes, so a subclass of Home or HomePro does not
					// count as home.
					boolean alreadyHome = false;

					if (activity.getClass().equals(HomePro.class) 
					|| activity.getClass().equals(Home.class)) {
						alreadyHome = true;
					}
					
					// A null configuration navigates to Home; the share branch below needs confMan.
					if (!alreadyHome) {
						Intent intent1;
						// Tier 2 opens HomePro; any other tier, or no configuration, opens Home.
						if (confMan != null && confMan.getTier() == 2) 
							intent1 = new Intent(context, HomePro.class);
						else
							intent1 = new Intent(context, Home.class);
						
						// CLEAR_TOP reuses a home instance already in the task and closes the
						// activities stacked above it.
						intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent1);
					}
					else {	
						if (!Utils.isNetworkUp()) {
							MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
							break;
						}
						if (confMan == null)
							break;
						
							// Tapping home while already on a home screen shares the app instead
							// of navigating.
							OnShareClickListener listener = new OnShareClickListener(confMan.getBandId());
							listener.setItemTitle(confMan.getAppName());
							listener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
							listener.execute();
					}
					break;
					
				case MENU_SEARCH:
					if (!Utils.isNetworkUp()) {
						MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
						break;
					}
					activity.onSearchRequested();
					break;
					
				case MENU_ACCOUNTS:
					if (!Utils.isNetworkUp()) {
						MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
						break;
					}
					Intent intent4 = new Intent(context, UserAccount.class);
					intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent4);
					break;
					
				default:
					break;
			}
	}

}

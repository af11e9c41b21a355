package com.zalralor.framework;

import android.app.Activity;
import android.app.Fragment;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_553.OnTabChangedListener;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

import java.lang.reflect.Method;

/**
 * Base tab activity on top of the fragment activity (so it has the action bar). Tabs whose content
 * is an Intent run as embedded child activities of this one, through its own LocalActivityManager,
 * the way a TabActivity hosts them.
 */
public class AbstractFragmentTabActivity extends FragmentActivity implements OnDataReadyListener, TabHost.TabContentFactory {

	public static final String TAG_ABS_FRAG_TAB_ACTIVITY = AbstractFragmentTabActivity.class.getName();
	/**
	 * Bundle key under which the child activities' states are saved and read back.
	 */
	private static final String STATES_KEY = "android:states";

	protected Handler handler = new Handler();              // handler used for UI thread safety
	protected ConfigurationManager confMan;					// app configuration manager
	protected Context context;								// application context
	protected Bundle extras;								// activity intent extras
	protected String categoryId;                    		// default content type to display
	protected String title;                         		// the title of the content
	protected String serviceUrl;							// this service call's name
	protected int currentOrientation;						// current orientation
	protected TabHost mTabHost;
	protected ImageView backgroundImageView;				// background image view
	protected LayerDrawable listDivider;					// list dividers that correspond to the theme
	protected MenuHelper menuHelper;						// global menu helper obj
	private LocalActivityManager localActivityManager;		// runs the tabs' child activities
	private Session session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use a 32-bit pixel format for the window
		getWindow().setFormat(PixelFormat.RGBA_8888);

		AppContext.set(getApplicationContext());
		// Read back only after the set above has stored it.
		context = AppContext.get();
		// Unlike AbstractActivity, the configuration is always loaded here.
		confMan = ConfigurationManager.getConfig(context);
		menuHelper = MenuHelper.getInstance();
		// Remembered so onConfigurationChanged reacts only to a real change of orientation.
		currentOrientation = Utils.getScreenOrientation(context);
		listDivider = ThemeManager.getDivider();
		ViewBuilder.setWindowFlags(this);

		// Child activity states are restored the same way an ActivityGroup restores them.
		Bundle states = savedInstanceState != null ? savedInstanceState.getBundle(STATES_KEY) : null;
		// Single mode, so only the current tab's child activity is resumed at a time.
		localActivityManager = new LocalActivityManager(this, true);
		// Created before any tab exists, since initTabHost hands this manager to the TabHost.
		localActivityManager.dispatchCreate(states);

		extras = getIntent().getExtras();

		if (extras != null) {
			categoryId = extras.getString(IntentExtras.get("categoryId"));
			title = extras.getString(IntentExtras.get("title"));
			// Never null when extras exist. Without extras title stays null, and configActionBar()
			// passes it on as is.
			title = title == null ? "" : title;
		}

		// Falls back to "0" when there are no extras or no category extra.
		if (categoryId == null) {
			categoryId = "0";
		}
	}

	/**
	 * Binds the layout's tab host (android:id/tabhost) to this activity's child activities. Call
	 * after setContentView; the subclass adds the tabs (UserAccount adds its own hidden placeholder).
	 */
	protected void initTabHost() {
		// The layout must contain a TabHost with id android:id/tabhost, or the setup below throws
		// NullPointerException.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Setting up with the activity manager is what allows tabs with Intent content.
		mTabHost.setup(localActivityManager);

		mTabHost.setOnTabChangedListener(new OnTabChangedListener(mTabHost));
	}

	/**
	 * @return the child activity shown by the current tab, or null
	 */
	public Activity getCurrentActivity() {
		return localActivityManager.getCurrentActivity();
	}

	/**
	 * A tab's activity that starts another one for a result gets the result back, as in an
	 * ActivityGroup: the start goes through a fragment of this activity that hands the result on.
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		// A negative request code expects no result, so the plain path is enough.
		if (requestCode < 0) {
			super.startActivityFromChild(child, intent, requestCode, options);
			return;
		}
		ChildResult forward = new ChildResult();
		forward.child = child;
		// commitNow adds the fragment at once. The result is routed back to it, so it must be
		// added before the start.
		getFragmentManager().beginTransaction().add(forward, null).commitNow();
		startActivityFromFragment(forward, intent, requestCode, options);
	}

	/**
	 * Hands the result of a start made for a tab's activity on to that activity.
	 */
	public static class ChildResult extends Fragment {
		private Activity child;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Removed first, so each fragment serves one result. State loss is allowed because the
			// result may arrive after state was saved, where a plain commit throws.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			try {
				Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				// onActivityResult is protected in Activity, so it is reached through reflection.
				onResult.setAccessible(true);
				onResult.invoke(child, requestCode, resultCode, data);
			} catch (Exception e) {
				// Any failure is only logged; the child then does not see the result.
				Logger.loge(TAG_ABS_FRAG_TAB_ACTIVITY, e.toString());
			}
		}
	}

	/**
	 * Action bar formatting pass in the title of the action bar
	 */
	protected void configActionBar(String actionBarTitle, boolean isTransparent) {
		ViewBuilder.actionBar(getSupportActionBar(), findViewById(R.id.abs__action_bar_title), actionBarTitle, isTransparent);
	}

	protected void configActionBar(String actionBarTitle) {
		configActionBar(actionBarTitle, false);
	}

	protected void configActionBar() {
		configActionBar(title);
	}

	/**
	 * Create the global menu; child activities of the tabs delegate to this.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuHelper.addGlobalOptions(menu);
		// Global items go in before those that fragments add through super.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle return from selected menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper sees every item first; the return value still comes from super.
		menuHelper.handleMenuOption(item, this);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Track orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Changes other than orientation do not reach handleConfigurationChange.
		if (newConfig.orientation != currentOrientation) {
			currentOrientation = newConfig.orientation;
			handleConfigurationChange();
		}
	}

	/**
	 * Handle on configuration change
	 */
	protected void handleConfigurationChange() {}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle states = localActivityManager.saveInstanceState();
		// Null when there are no child states. Nothing is stored then, and onCreate passes null
		// on.
		if (states != null) {
			outState.putBundle(STATES_KEY, states);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.setCurrentActivity(this);
		// Children are resumed after this activity.
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The child is told whether this activity is finishing.
		localActivityManager.dispatchPause(isFinishing());
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A session is tracked only if a subclass set serviceUrl before onStart.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();

		// Null when onStart started no session; then there is nothing to stop.
		if (session != null) {
			SessionTracker.get().stopSession(session);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Children are destroyed after this activity, told whether it is finishing.
		localActivityManager.dispatchDestroy(isFinishing());
		System.gc();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag, Object params) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag, Object params) { }

	/**
	 * Is a background image available for this activity?
	 *
	 * @return true if it exists
	 */
	public boolean hasBackgroundImage() {
		return !Utils.isEmpty(getBackgroundImageUrl());
	}

	/**
	 * @return the background image url string (immediate children can override)
	 */
	protected String getBackgroundImageUrl() {
		return "";
	}

	/**
	 * Init and draw the background image when view loads
	 */
	protected void initBackground() {
		if (hasBackgroundImage()) {
			// When a subclass returns a URL, the layout must contain background_image.
			backgroundImageView = (ImageView) findViewById(R.id.background_image);
			ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}

	/**
	 * Gives every tab created with this factory, including the placeholder, an empty TextView as
	 * content.
	 */
	@Override
	public View createTabContent(String tag) {
		// Built on the application context, so the view carries the application's theme, not this
		// activity's.
		return new TextView(context);
	}
}

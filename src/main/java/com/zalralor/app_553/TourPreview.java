/*
 * Shows one tour date. onCreate reads the guid and the launching screen from the extras, sets up
 * the screen and calls getTour, which shows the spinner and asks DataAccess for the tour detail
 * with this activity as listener. onDataReady picks the show out of the model and posts tourReady
 * to the handler, or error when the guid is not in the model. tourReady fills the header, the
 * share listener and the tabs. The same share listener is used by the options menu and by
 * onActivityResult, which can run a social share after a login.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractPreviewTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.TourModel;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

/**
 * Detail of one tour date: the flyer as header and three tabs (info, who is going, photos). The
 * show is fetched by guid; the tabs are built once it arrives.
 */
public class TourPreview extends AbstractPreviewTabActivity {

	public static final String TAG = TourPreview.class.getName();

	/**
	 * Used both in the favorite preference key read by onCreateOptionsMenu and as the controller
	 * handed to OnFavoriteClickListener.
	 */
	private static final String CONTROLLER = "TourBusDetailViewController";

	private PreferenceManager prefMan;
	private OnShareClickListener shareClickListener;

	/**
	 * Guid from the extras; it picks the show out of the model and identifies it to the share and
	 * favorite listeners.
	 */
	private String itemId;
	/**
	 * TAG of the launching activity, or null when the extra is absent; it only decides the
	 * background.
	 */
	private String initiator;
	/**
	 * Null until onDataReady sets it; tourReady and createTabs read it, so they must only run once
	 * a non-null row has arrived.
	 */
	private DataRow item;
	private String headerUrl;

	private ThreadedImageView headerImage;
	private RelativeLayout progress;

	/**
	 * Posted on a failed load or an unknown guid; it only hides the spinner, so the screen stays
	 * without tabs.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

	/**
	 * Runs through the handler after item is set. headerUrl must be assigned before initAvatar
	 * reads it, and createTabs needs item.
	 */
	private Runnable tourReady = new Runnable() {
		public void run() {
			headerUrl = item.getValue(TourModel.FLYER_IMAGE);
			initAvatar();

			String venue = item.getValue(TourModel.VENUE);
			shareClickListener.setItemTitle(venue);
			shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(venue));
			shareClickListener.setAdditionalItem(item);
			// Only a show still to come can go into the calendar.
			shareClickListener.setAddCalendar(!Utils.isTrue(item.getValue(TourModel.PAST)));

			createTabs();
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_detail_view);

		// Read before initBackground, since the background depends on the launching screen.
		itemId = extras.getString(IntentExtras.get("guid"));
		initiator = extras.getString(IntentExtras.get("initiator"));

		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		super.initTabHost();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		headerImage = (ThreadedImageView) findViewById(R.id.header_image);

		prefMan = new PreferenceManager();
		// onCreateOptionsMenu has the same guard, so whichever runs first creates the listener and
		// the other reuses it.
		if (shareClickListener == null) {
			shareClickListener = new OnShareClickListener(itemId, null);
		}

		getTour();
	}

	private void getTour() {
		// The spinner stays up until tourReady or error hides it.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getToursDetailUrl(itemId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.TOUR_PREVIEW, this, 60000L);
	}

	private void createTabs() {
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();

		String showId = item.getValue(TourModel.ID);
		// For example, PAST true gives TOUR_TYPE_PAST, and that type also captions the second tab
		// "went" instead of "going".
		int type = Utils.isTrue(item.getValue(TourModel.PAST)) ? TourModel.TOUR_TYPE_PAST : TourModel.TOUR_TYPE_UPCOMING;

		// Info Tab
		Intent intent = new Intent(context, TourInfo.class);
		intent.putExtra(IntentExtras.get("body"), item.getValue(TourModel.BODY));
		intent.putExtra(IntentExtras.get("lat"), item.getValue(TourModel.LAT));
		intent.putExtra(IntentExtras.get("lon"), item.getValue(TourModel.LON));
		intent.putExtra(IntentExtras.get("link"), item.getValue(TourModel.LINK));
		intent.putExtra(IntentExtras.get("caption"), item.getValue(TourModel.VENUE));
		addTab(intent, getString(R.string.info), 0);

		// Going Tab
		intent = new Intent(context, TourGoing.class);
		intent.putExtra(IntentExtras.get("id"), showId);
		intent.putExtra(IntentExtras.get("type"), type);
		intent.putExtra(IntentExtras.get("going"), item.getValue(TourModel.GOING));
		// The whole row goes along as its list of keys and its list of values.
		intent.putStringArrayListExtra(IntentExtras.get("keys"), item.getArrayListKeys());
		intent.putStringArrayListExtra(IntentExtras.get("values"), item.getArrayListValues());
		addTab(intent, getString(type == TourModel.TOUR_TYPE_PAST ? R.string.went : R.string.going), 1);

		// Photos Tab
		intent = new Intent(context, TourPhotos.class);
		intent.putExtra(IntentExtras.get("id"), showId);
		addTab(intent, getString(R.string.photos), 2);

		mTabHost.setCurrentTab(0);
	}

	private void addTab(Intent intent, String caption, int position) {
		TabView tabView = new TabView(this);
		// position is the tab's index, 0 to 2, and is passed to the indicator view.
		tabView.init(caption, position);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
	}

	/**
	 * Same rules as the other previews: the flyer shows in portrait, and in landscape only on a
	 * screen taller than 600.
	 */
	private void initAvatar() {
		// An empty url or "0" leaves the header as it was. Example: landscape at height 480 fails
		// the 600 test and hides the header; at 720 it shows center-cropped; portrait always shows
		// it stretched with FIT_XY.
		if (!Utils.isEmpty(headerUrl) && !headerUrl.equals("0")) {
			// Cleared first because this also runs again on every configuration change.
			headerImage.removeAllViews();
			boolean portrait = !Utils.isLandscapeMode(context);
			boolean largeLandscape = !portrait && Utils.getDeviceHeight(context) > 600;

			if (portrait) {
				headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (largeLandscape) {
				headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			if (portrait || largeLandscape) {
				headerImage.initFillHorizontal(null, null, Utils.getPreviewAvatarHeight(0.28F));
				headerImage.setImageUrl(headerUrl);
				headerImage.setVisibility(View.VISIBLE);
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void handleConfigurationChange() {
		// Only the header is laid out again here.
		initAvatar();
	}

	@Override
	protected String getBackgroundImageUrl() {
		// Opened from Sessions it keeps the Sessions background.
		if (Sessions.TAG.equals(initiator)) {
			// A null initiator fails equals and falls through to the events background.
			return confMan.getMoreBackgroundUrl();
		}
		return confMan.getEventsBackgroundUrl();
	}

	@Override
	public void onDataError(Exception e) {
		// Posted so the view change runs on the handler's thread instead of in the data callback.
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// getTour may give null for an unknown guid. item is set before posting, so tourReady sees
		// it.
		item = ((TourModel) data).getTour(itemId);
		handler.post(item != null ? tourReady : error);
	}

	public OnShareClickListener getShareListener() {
		return shareClickListener;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so that a rebuilt menu holds each option only once.
		menu.clear();

		// Share
		if (shareClickListener == null) {
			shareClickListener = new OnShareClickListener(itemId, null);
		}
		MoroMenuItem share = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, share);

		// Favorite, tinted when the show is already a favorite
		String favKey = StringHelper.build("favortie", "_", CONTROLLER, "_", itemId);
		OnFavoriteClickListener favoriteListener = new OnFavoriteClickListener(itemId, CONTROLLER, null);
		MoroMenuItem favorite;
		if (prefMan.getBooleanPreference(favKey)) {
			favorite = new MoroMenuItem(getString(R.string.favorite), ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true), favoriteListener);
		} else {
			favorite = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon, favoriteListener);
		}
		menuHelper.addMenuOption(menu, favorite);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Also receives the results that the tabs do not handle themselves.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is set for every result, before the request code is checked.
		AppContext.setCurrentActivity(this);

		switch (requestCode) {
			// Login from the share dialog
			case 203:
				// A share runs only when the user is now logged in and the result names a
				// non-empty account type; a null data skips it. Any other request code is ignored
				// here.
				if (prefMan.isLoggedIn() && data != null
						&& data.hasExtra(IntentExtras.get("accountType"))) {
					String accountType = data.getStringExtra(IntentExtras.get("accountType"));
					if (!Utils.isEmpty(accountType)) {
						shareClickListener.socialShare(accountType);
					}
				}
				break;
		}
	}
}

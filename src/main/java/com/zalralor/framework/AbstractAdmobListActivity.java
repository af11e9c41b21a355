package com.zalralor.framework;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.R;
import com.google.ads.AdView;
import com.zalralor.app_553.home.AbstractHome;

/**
 * List activity that also shows the app's shared banner ad (created by the home screen) in the
 * layout's admob_container. Subclasses call initAdmob() after setContentView and run requestAd
 * once their list is filled.
 */
public abstract class AbstractAdmobListActivity extends AbstractListActivity {

	public static final String TAG_ADMOB_LIST_ACTIVITY = AbstractAdmobListActivity.class.getName();

	private ViewGroup adContainer;			// holds the ad view in this layout

	/**
	 * Shows the ad container once the shared ad view sits in it; nothing happens without ads.
	 */
	protected Runnable requestAd = new Runnable() {
		@Override
		public void run() {
			if (adContainer != null && adContainer.getChildCount() > 0) {
				adContainer.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Moves the shared ad view into this layout's ad container; the container stays hidden until
	 * requestAd runs, and without an ad view (ads off) it stays hidden.
	 */
	protected void initAdmob() {
		adContainer = placeAd(this);
	}

	/** Moves the shared ad view into the activity's ad container, hidden; the container, or null. */
	static ViewGroup placeAd(Activity activity) {
		// A layout without admob_container gets null; requestAd then does nothing.
		ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.admob_container);
		if (adContainer == null) {
			return null;
		}
		// GONE takes no space, so an empty container leaves no gap until requestAd shows it.
		adContainer.setVisibility(View.GONE);

		AdView adView = AbstractHome.getAdView();
		if (adView != null) {
			// The ad view is shared by every list, so it is taken from the list that showed it last.
			if (adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			// A view can have only one parent; without the removal above, addView throws
			// IllegalStateException.
			adContainer.addView(adView);
		}
		return adContainer;
	}
}

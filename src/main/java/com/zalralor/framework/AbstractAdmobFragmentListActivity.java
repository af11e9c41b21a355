package com.zalralor.framework;

import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment list activity (with action bar) that also shows the app's shared banner ad (created by
 * the home screen) in the layout's admob_container. Subclasses call initAdmob() after
 * setContentView and run requestAd once their list is filled.
 */
public abstract class AbstractAdmobFragmentListActivity extends AbstractFragmentListActivity {

	public static final String TAG_ADMOB_FRAGMENT_LIST_ACTIVITY = AbstractAdmobFragmentListActivity.class.getName();

	private ViewGroup adContainer;			// holds the ad view in this layout

	/**
	 * Shows the ad container once the shared ad view sits in it; nothing happens without ads.
	 */
	protected Runnable requestAd = new Runnable() {
		@Override
		public void run() {
			// The child count is checked because placeAd adds nothing when ads are off. An empty
			// container stays gone.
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
		// Shares AbstractAdmobListActivity's placement, so both list bases move the one shared ad
		// view the same way.
		adContainer = AbstractAdmobListActivity.placeAd(this);
	}
}

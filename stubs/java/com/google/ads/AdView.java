/*
 * STAND-IN: the legacy AdMob SDK's com.google.ads.AdView. The ad service is not rebuilt, so this is
 * an empty view that never shows an ad: every request is answered with onFailedToReceiveAd(NO_FILL).
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

	private AdListener listener;

	/**
	 * The size and ad unit id are not kept.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}

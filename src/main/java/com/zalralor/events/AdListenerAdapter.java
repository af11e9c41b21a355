package com.zalralor.events;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * An AdListener that ignores every ad event; subclasses override only those they need.
 */
public class AdListenerAdapter implements AdListener {

	/**
	 * Empty bodies, so an ad event a subclass does not override has no effect.
	 */
	@Override
	public void onReceiveAd(Ad ad) {}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {}

	@Override
	public void onPresentScreen(Ad ad) {}

	@Override
	public void onDismissScreen(Ad ad) {}

	@Override
	public void onLeaveApplication(Ad ad) {}
}

/*
 * STAND-IN: the legacy AdMob SDK's com.google.ads.AdListener (the ad service is not rebuilt). The
 * stand-in AdView only ever calls onFailedToReceiveAd.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}

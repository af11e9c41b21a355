/*
 * STAND-IN: the legacy AdMob SDK's com.google.ads.Ad (the ad service is not rebuilt): what an
 * AdListener is told about.
 */
package com.google.ads;

public interface Ad {

	void loadAd(AdRequest request);

	void setAdListener(AdListener listener);
}

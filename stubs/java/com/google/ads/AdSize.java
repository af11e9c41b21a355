/*
 * STAND-IN: the legacy AdMob SDK's com.google.ads.AdSize (the ad service is not rebuilt): the
 * banner size the app asks for.
 */
package com.google.ads;

public class AdSize {

	/**
	 * Carries no width or height, unlike the SDK's BANNER, which is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}

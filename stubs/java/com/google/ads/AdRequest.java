/*
 * STAND-IN: the legacy AdMob SDK's com.google.ads.AdRequest (the ad service is not rebuilt): a
 * request for one ad, and the reasons a request gets no ad.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}

/*
 * STAND-IN: the cyberen SDK's native beacon sampler (a native library that records the microphone
 * and decodes audio beacons, calling back SonicSystem.onBeaconFound(long)). That library and the
 * device audio are not available, so this stand-in records nothing: it only keeps the listening
 * state, and reports a beacon when one is fed to it through feedBeacon(long).
 */
package com.cyberen.sdk.audio;

import com.cyberen.sdk.SonicSystem;

public class BeaconSamplerNative implements Sampler {

	/** The sampler created last and not yet destroyed; feedBeacon delivers to it. */
	private static BeaconSamplerNative sCurrent;

	private SonicSystem mSonicSystem;
	private boolean mListening;

	public BeaconSamplerNative(SonicSystem sonicSystem) {
		mSonicSystem = sonicSystem;

		synchronized (BeaconSamplerNative.class) {
			sCurrent = this;
		}
	}

	/**
	 * Stands in for the decoder hearing a beacon: reports the code to SonicSystem.onBeaconFound if
	 * a sampler exists and is listening; otherwise the code is dropped, as an unheard beacon would
	 * be. Returns whether it was reported.
	 */
	public static boolean feedBeacon(long beaconCode) {
		BeaconSamplerNative sampler;

		synchronized (BeaconSamplerNative.class) {
			sampler = sCurrent;
		}

		if (sampler == null || !sampler.isListening()) {
			return false;
		}

		sampler.mSonicSystem.onBeaconFound(beaconCode);
		return true;
	}

	@Override
	public synchronized void startListening() {
		mListening = true;
	}

	@Override
	public synchronized void stopListening() {
		mListening = false;
	}

	@Override
	public synchronized boolean isListening() {
		return mListening;
	}

	@Override
	public void destroy() {
		stopListening();

		synchronized (BeaconSamplerNative.class) {
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
	}
}

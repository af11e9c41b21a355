package com.cyberen.sdk.audio;

/**
 * Source of beacon codes from the microphone; SonicSystem owns one and hears found codes through
 * SonicSystem.onBeaconFound(long).
 */
public interface Sampler {

	/**
	 * Found codes go to SonicSystem.onBeaconFound(long).
	 */
	void startListening();

	void stopListening();

	boolean isListening();

	/**
	 * Frees the sampler; it is not used again afterwards.
	 */
	void destroy();
}

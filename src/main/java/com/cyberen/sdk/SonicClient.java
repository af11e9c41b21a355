/*
 * Callback interface that is passed to SonicAPI.initialize and handed on to
 * SonicSystem.initialize.
 */
package com.cyberen.sdk;

import com.cyberen.sdk.db.objects.Activation;

public interface SonicClient {
	boolean codeFound(long mGuid);
	void receivedActivation(long mGuid, Activation mActivation);
	void returnedAllOfflineActivations(Activation mCachedActivation);
}

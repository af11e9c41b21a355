/*
 * Wraps SonicSystem in a lazily built singleton: initialize creates one instance, whose
 * constructor initializes SonicSystem with listening turned off, and each instance method forwards
 * to SonicSystem.get(). Callers must call initialize before get() and its methods. recycle shuts
 * the system down and drops the instance, so a later initialize can build a fresh one.
 */
package com.cyberen.sdk;

import android.content.Context;

import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;

import java.util.List;

public class SonicAPI implements SonicConstants {

	private static final String TAG = "SonicAPI";

	/**
	 * Null until initialize runs and again after recycle, so get() returns null at those times.
	 */
	private static SonicAPI mInstance;

	private SonicAPI(
			Context context,
			SonicVersion sonicVersion,
			SonicClient sonicClient, String appGuid, boolean startListener) {
		SonicSystem.initialize(context, sonicVersion, sonicClient, appGuid, startListener);
	}

	public static final SonicAPI get() {
		return mInstance;
	}

	public static final void initialize(
			Context context,
			SonicVersion sonicVersion,
			SonicClient sonicClient, String appGuid) {

		if (mInstance == null) {
			synchronized (SonicAPI.class) {
				// Rechecked under the class lock so that two threads racing past the first check
				// build only one instance; once it is set, later initialize calls ignore their
				// arguments.
				if (mInstance == null) {
					// Passes false, so initializing through this path never starts the listener.
					mInstance = new SonicAPI(context, sonicVersion, sonicClient, appGuid, false);
				}
			}
		}

	}

	public static void recycle() {

		if (mInstance == null)
			return;

		synchronized (SonicAPI.class) {
			if (mInstance != null) {

				try {
					// A failure during shutdown is only logged, and the instance is still cleared
					// below.
					mInstance.shutdown();
				} catch (Exception ex) {

					Log.e(TAG, "Issue shutting down sonic", ex);
				}

				mInstance = null;
			}
		}
	}


    public void disablePassiveActivation() {
        SonicSystem.get().disablePassiveActivation();
    }

    public void enablePassiveActivation() {
        SonicSystem.get().enablePassiveActivation();
    }

	public void enteringForeground() {
		SonicSystem.get().enteringForeground();
	}

	public Activation getActivation(String mActivationId) {
		return SonicSystem.get().getActivation(mActivationId);
	}

	public List<Content> getAllContentByLastUpdated() {
		return SonicSystem.get().getAllContentByLastUpdated();
	}

	public List<Content> getAllScheduledContentInTheFuture() {
		return SonicSystem.get().getAllScheduledContentInTheFuture();
	}

    public String getDeviceId() {
        return SonicSystem.get().returnDeviceId();
    }

	public boolean isListening() {
		return SonicSystem.get().isListening();
	}

	public void leavingForeground() {
		SonicSystem.get().leavingForeground();
	}

	public void markActivationEngaged(String mActivationId) {
		SonicSystem.get().markActivationEngaged(mActivationId);
	}

	public boolean removeActivation(String mActivationId) {
		return SonicSystem.get().removeActivation(mActivationId);
	}

	public void reset() {
		SonicSystem.get().reset();
	}

    public void shutdown() {
        Log.d(TAG, "Shutdown");
        // Forwards the shutdown only when SonicSystem.get() returns an instance.
        if (SonicSystem.get() != null) {
            SonicSystem.get().shutdown();
        }
    }

	public void startListening() {
		SonicSystem.get().startListening();
	}

	public void stopListening() {
		SonicSystem.get().stopListening();
	}

	public void switchDebug() {
		SonicSystem.get().switchDebug();
	}

	public void testBeaconFound(int mBeaconFrequency) {
		SonicSystem.get().testBeaconFound(mBeaconFrequency);
	}
    
}

package com.zalralor.userActions;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.helpers.AppContext;

/**
 * The Class MoroConnectSensorListener is responsible for detecting device shakes and triggering
 * a back press on the current activity when it is an {@link AbstractHome} and the
 * device is shaken.
 * 
 */
public class MoroConnectSensorListener implements SensorEventListener {

    private static final int MIN_FORCE = 6; // A constant representing the minimum shake force
    private static final int MIN_DIRECTION_CHANGE = 3; // A constant representing the minimum direction change
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 400; // Max time between direction changes
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 600; // Max total duration of shake

    private long mFirstDirectionChangeTime = 0; // First direction change time
    private int mDirectionChangeCount = 0; // Counter of direction changes
    private long mLastDirectionChangeTime; // Last direction change time
    private float lastX = 0; // Last event x value
    private float lastY = 0; // Last event y value
    private float lastZ = 0; // Last event z value

    /**
     * @see SensorEventListener#onSensorChanged(SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent se) {

        float x = se.values[0]; // x value of an event
        float y = se.values[1]; // y value of an event
        float z = se.values[2]; // z value of an event

        // Compares the sum of the three axes with the last stored sum, so opposite moves on two
        // axes can cancel out; e.g. x moving +5 and y moving -5 gives 0.
        float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);

        // Readings whose summed change is 6 or less are ignored and leave the shake state
        // untouched.
        if (totalMovement > MIN_FORCE) {

            // Get the current time
            long now = System.currentTimeMillis();

            // Init first direction change time
            if (mFirstDirectionChangeTime == 0) {
                // The first strong reading starts a shake window; setting the last change time to
                // the same instant makes the gap 0, so it is always counted.
                mFirstDirectionChangeTime = now;
                mLastDirectionChangeTime = now;
            }

            // Check if the last direction change happened within the max time
            long lastChangeWasAgo = now - mLastDirectionChangeTime;
            // A gap of 400 ms or more between strong readings ends the shake attempt and resets
            // all counters.
            if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
                // Store the last direction change time
                mLastDirectionChangeTime = now;
                mDirectionChangeCount++;

                // Save the last event values
                lastX = x;
                // Baseline values move only on counted changes, so the next reading is measured
                // against the last strong one.
                lastY = y;
                lastZ = z;

                // Check if the minimum direction change is reached within the allowed time
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

                    // E.g. three changes at 0, 250 and 500 ms give a total of 500 ms, under the
                    // 600 ms limit, so a shake fires; the same count reaching 650 ms does not.
                    long totalDuration = now - mFirstDirectionChangeTime;
                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        Activity activity = AppContext.currentActivity();
                        if (activity != null && activity instanceof AbstractHome) {
                            // The shake acts as a back press only when a home screen is in front;
                            // on other screens it is consumed without effect.
                            activity.onBackPressed();
                        }
                        // Reset runs only after a shake within the duration limit; a too-long
                        // sequence keeps counting and may fire on a later reading if that one is
                        // still under 600 ms.
                        resetShakeParameters();
                    }
                }

            } else {
                // Reset also clears the baseline to zero, so the next reading is compared with 0
                // on every axis.
                resetShakeParameters();
            }
        }
    }

    /**
     * @see SensorEventListener#onAccuracyChanged(Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Resets shake parameters
     */
    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

}

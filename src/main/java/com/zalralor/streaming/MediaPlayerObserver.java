/*
 * Callback contract for media player state changes, playback progress and airplane mode changes;
 * the overloads take the new value or none.
 */
package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

public interface MediaPlayerObserver {
	public void handleStateChanged(MediaPlayerStates state);
	public void handleStateChanged();
	public void handleProgressChanged(int currPosMillis, String timeString);
	public void handleProgressChanged(int currPosMillis);
	public void handleProgressChanged();
	public void handleAirplaneModeChanged(boolean b);
}

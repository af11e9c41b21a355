package com.zalralor.constants;

/**
 * States of the streaming media player, as reported to MediaPlayerObserver.handleStateChanged.
 */
public enum MediaPlayerStates {
	IDLE,
	LOADING,
	PLAYING,
	PAUSED,
	COMPLETED,
	DESTROYED
}

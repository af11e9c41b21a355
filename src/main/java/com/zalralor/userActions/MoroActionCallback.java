package com.zalralor.userActions;

/**
 * Basic callback that may be used in the {@link MoroActionListener}
 * 
 */
public interface MoroActionCallback {
	// Leave empty
}

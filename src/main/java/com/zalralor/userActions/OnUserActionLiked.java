/*
 * Callback for a like action, adding a success notice with a string.
 */
package com.zalralor.userActions;

public interface OnUserActionLiked extends MoroActionCallback {
	
	void onLikedSuccess(String error);

}

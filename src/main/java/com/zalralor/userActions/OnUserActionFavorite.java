/*
 * Callback for a favorite action, adding a success notice with a string.
 */
package com.zalralor.userActions;

public interface OnUserActionFavorite extends MoroActionCallback{
	
	void onFavoriteSuccess(String error);

}

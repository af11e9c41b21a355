/*
 * Callback for sharing, adding a no-argument notice that an item was shared.
 */
package com.zalralor.userActions;

public interface OnUserActionSharing extends MoroActionCallback {

	void onItemShared();
}

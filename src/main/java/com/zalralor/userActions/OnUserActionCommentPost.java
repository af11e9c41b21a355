/*
 * Callback for a comment post, adding a success notice with a message.
 */
package com.zalralor.userActions;

public interface OnUserActionCommentPost extends MoroActionCallback {

	void onCommentPostedSuccessfully(String userMessage);
}

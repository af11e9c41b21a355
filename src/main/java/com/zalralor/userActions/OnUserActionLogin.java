/*
 * Callback for login actions, with separate notices for login and logout.
 */
package com.zalralor.userActions;

public interface OnUserActionLogin extends MoroActionCallback {

	void onUserLoginSuccessfully(String error);
	
	void onUserLogoutSuccessfully(String error);
		
}

/*
 * Callback for saving an image, adding a notice once it is saved.
 */
package com.zalralor.userActions;

public interface OnUserActionSavingImage extends MoroActionCallback {
	
	void onImageSaved(String error);

}

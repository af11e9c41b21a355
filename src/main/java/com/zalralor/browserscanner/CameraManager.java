package com.zalralor.browserscanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.zalralor.helpers.Logger;

import java.io.IOException;

/**
 * Owns the device camera for one screen: opens it onto a preview surface, runs the preview and
 * takes pictures. One instance for the whole app, set up with init().
 */
public final class CameraManager {

	public static final String TAG = CameraManager.class.getName();

	/**
	 * Stays null until init is called.
	 */
	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing;

	private CameraManager() {
	}

	/**
	 * Sets up the single instance; later calls keep it.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		// Returns null before init.
		return cameraManager;
	}

	/**
	 * Opens the camera, if not open yet, and shows its preview on holder.
	 *
	 * @param portrait true turns the preview by 90 degrees for a portrait screen
	 * @throws IOException when there is no camera or the surface cannot take the preview
	 */
	public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
		// Once the camera is open, a later call keeps the first surface and orientation.
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera.
			if (camera == null) {
				throw new IOException("No camera available");
			}
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				// Releases the camera so that a later call can try again from scratch.
				closeDriver();
				throw e;
			}
			if (portrait) {
				camera.setDisplayOrientation(90);
			}
			Logger.logd(TAG, "Camera opened");
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// A released camera shows no preview, so the flag is reset with it.
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Takes a picture from the running preview; the camera stops its preview for it.
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (camera != null && previewing) {
			// Cleared before the call because taking a picture stops the preview; startPreview
			// must be called again afterwards.
			previewing = false;
			camera.takePicture(shutter, raw, jpeg);
		}
	}

	public Camera.Parameters getCameraParams() {
		// Throws when the camera is not open.
		return camera.getParameters();
	}
}

/*
 * A WebView container that intercepts page URLs containing "takePicture", "flash" or "playVideo".
 * Each carries a Base64-encoded JSON payload after "json=". A picture request opens a
 * camera-or-gallery dialog. The chosen image comes back through onActivityResult, is
 * JPEG-compressed, Base64-encoded and passed to the JavaScript function named by the payload's
 * "cb". callback holds the raw payload between the URL intercept and that result. cam holds an
 * opened camera until the timer, the flash dialog or onDestroy releases it.
 */
package com.zalralor.app_553.cyberen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.app_553.DialogOptionsListAdapter;
import com.zalralor.app_553.R;
import com.zalralor.framework.AbstractWebContainer;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SNWebActivity	extends AbstractWebContainer {

	public static final String TAG = SNWebActivity.class.getName();
	private static final int DIALOG_CHOOSE_PHOTO_SOURCE = 1;
	private static final int DIALOG_DISMISS_FLASH = 2;
	
	private String callback;
	private Uri capturedImageURI;
	private Camera cam;
	
	@Override
	protected WebViewClient createWebViewClient() { 
		return new WebViewClient() {

			// Checks run in order, so a URL containing both "takePicture" and "flash" is treated
			// as a picture request. Returning true stops the WebView from loading the URL; any
			// other URL returns false and loads normally.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				if(url.contains("takePicture")) {
					try {
						// Kept still encoded; submitPhoto decodes it only after the image result
						// arrives.
						callback = url.substring(url.indexOf("json=") + 5);
					} catch (Exception e) {
						Logger.loge(TAG, "Sonic Notify url has an unexpected format");
					}
					showDialog(DIALOG_CHOOSE_PHOTO_SOURCE);
					handled = true;
				} else if (url.contains("flash")) {
					try {
						callback = url.substring(url.indexOf("json=") + 5);
						byte[] data = Base64.decode(callback, Base64.DEFAULT);
						JSONObject json = new JSONObject(new String(data));
						
						// The value is in milliseconds. It stays at 3000 (3 s) when "seconds" is
						// missing or not an Integer; {"seconds":5} gives 5000.
						int seconds = 3000;
						try {
							seconds  = (Integer) json.get("seconds") * 1000;
						} catch (Exception e) {
							Logger.loge(TAG, e.toString());
						}
						
						if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
							cam = Camera.open();
							Camera.Parameters p = cam.getParameters();
							// Torch mode keeps the light on continuously. FLASH_MODE_ON is the
							// fallback when torch is not supported.
							if(p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							} else {
								p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							}
							cam.setParameters(p);
							cam.startPreview();
							// The null check covers the case where the dismiss dialog or onDestroy
							// has already released the camera.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if(cam != null) {
										cam.stopPreview();
										cam.release(); 
										cam = null;
									}
						        }
								
							}, seconds);
						}
					} catch (Exception e) {
						Logger.loge(TAG, "Sonic Notify - unable to start flash");
					}
					// Reported as handled even when the flash could not start, so the WebView
					// never loads this URL.
					handled = true;
				} else if (url.contains("playVideo")) {
					try {
						callback = url.substring(url.indexOf("json=") + 5);
						byte[] data = Base64.decode(callback, Base64.DEFAULT);
						JSONObject json = new JSONObject(new String(data));
						String videoUrl = (String) json.get("videoUrl");
						if(!Utils.isEmpty(videoUrl)) {
							Intent viewVideo;
							if(videoUrl.contains(".m4v") ||
									videoUrl.contains(".3gp") ||
									videoUrl.contains(".m3u8") ||
									videoUrl.contains("videoMime")) {
								viewVideo = new Intent(Intent.ACTION_VIEW);
								viewVideo.setDataAndType(Uri.parse(videoUrl), "video/*");
							} else {
								viewVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
							}
							startActivity(viewVideo);
							finish();
						}
					} catch (JSONException | ActivityNotFoundException e) {
						Logger.loge(TAG, "Sonic Notify - unable to start video");
					}
					handled = true;
				}
				
				return handled;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				handler.post(webViewReady);
			}
				
		};
		
	}
	
	/**
	 * JavaScript must be enabled because the photo result comes back to the page as a javascript:
	 * URL.
	 */
	protected void loadWebView() {
		if(!Utils.isEmpty(url)) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginsEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setAllowFileAccess(true);
			webView.loadUrl(url);
		}
	}
	
	private void startCameraIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        ContentValues values = new ContentValues();
        // An empty MediaStore entry is created first and passed as EXTRA_OUTPUT so the camera
        // writes into it. Its URI is kept for the case where the result carries no data.
        capturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
        
        try {
        	startActivityForResult(intent, 117);	
        }  catch (ActivityNotFoundException e) {
        	//no app available to satisfy request
        	Logger.loge(TAG, e.toString());
        }
	}
	
	private void startGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        
        // Request code 118 has no fallback, unlike the camera's 117.
        startActivityForResult(intent, 118);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			Uri selectedImage = null;
			switch (requestCode) {
			case 117:
				// For the camera, the returned data URI is used only when it exists and a callback
				// is set. Otherwise the path is taken from the entry created before the intent.
				if(data != null && data.getData() != null && !Utils.isEmpty(callback)) {
					selectedImage = Uri.parse(data.getDataString());
				} else {
					//fall back to the URI created before the camera intent
					String capturedImageFilePath = StringHelper.getRealPathFromURI(capturedImageURI, this);
					selectedImage = Uri.fromFile(new File(capturedImageFilePath));
				}
				break;
			case 118:
				if(data != null && data.getData() != null && !Utils.isEmpty(callback)) {
					selectedImage = Uri.parse(data.getDataString());
				}
				break;
			}
			if(selectedImage != null) {
				submitPhoto(selectedImage);
			}
		} catch (Exception e) { 
			Logger.loge(TAG, e.toString());
		}
	}
	
	/**
	 * Pulls "cb" from the decoded payload and makes sure it is a bare function reference. It then
	 * loads the image, compresses it to JPEG at quality 30 and Base64-encodes it. NO_WRAP keeps
	 * newlines out of the quoted argument. With cb "app.onPhoto" the loaded URL is
	 * javascript:app.onPhoto('<base64>'); the Base64 alphabet has no quotes, so the literal stays
	 * intact.
	 */
	private void submitPhoto(Uri image) {
		try {
			byte[] data = Base64.decode(callback, Base64.DEFAULT);
			JSONObject json = new JSONObject(new String(data));
			String callbackMethod = (String) json.get("cb");
			if(!isFunctionName(callbackMethod)) {
				Logger.loge(TAG, "Sonic Notify callback has an unexpected format");
				return;
			}
			
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver() , image);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
			String str = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
			String loadCallback = StringHelper.build("javascript:", callbackMethod, "('", str, "')");
			webView.loadUrl(loadCallback);
		} catch (Exception e) { 
			Logger.loge(TAG, e.toString());
		}
	}
	
	/**
	 * Accepts one identifier or dot-separated identifiers. "app.on_photo" passes; "a();b", "1abc"
	 * and "a..b" fail.
	 */
	private static boolean isFunctionName(String name) {
		return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		
		switch (id) {
        case DIALOG_CHOOSE_PHOTO_SOURCE:
			DialogOptionsListAdapter dialogAdapter = new DialogOptionsListAdapter(this);
    		ArrayList<DialogOptionsListAdapter.OptionItem> list = new ArrayList<DialogOptionsListAdapter.OptionItem>();
    		// The order matters: the listener maps index 0 to the camera and any other index to
    		// the gallery.
    		list.add(dialogAdapter.new OptionItem(getString(R.string.take_photo), null));
    		list.add(dialogAdapter.new OptionItem(getString(R.string.choose_photo), null));
    		dialogAdapter.setItems(list);
    		
            d = new AlertDialog.Builder(this)
                .setTitle( R.string.select_image_source )                  
                .setSingleChoiceItems(dialogAdapter, -1, new OnSelectOptionClickListener())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                    }
                })
                .create();
            break;
        case DIALOG_DISMISS_FLASH:
        	d = new AlertDialog.Builder(this)
            .setTitle( R.string.turn_off_flash )                  
            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	 // OK releases the camera if the timer has not done so yet.
                	 if(cam != null) {
						cam.stopPreview();
						cam.release(); 
						cam = null;
					 }
                	dialog.dismiss();
                }
            })
            .create();
            break;
		}
		return d;
    }

	private class OnSelectOptionClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == 0) {
				startCameraIntent();
			} else {
				startGalleryIntent();
			}
			dialog.dismiss();
		}
		
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Released after super.onDestroy if still held, since an opened Camera stays unavailable
		// to other apps until it is released.
		if (this.cam != null) {
	        this.cam.stopPreview();
	        this.cam.release();          
	        this.cam = null;
	    }
	}
	
}

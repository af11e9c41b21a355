/*
 * Shows a portrait camera preview behind a picture frame, takes a photo, merges it with the frame,
 * and then saves, optionally uploads, and shares the result. The frame URL and card id come from
 * the launching intent. Once the frame image is cached, frameReady shows the take button. The JPEG
 * callback builds the combined bitmap, which the save thread writes to external storage before the
 * media scanner indexes it. A successful save opens the post dialog: posting uploads the saved
 * file and then shares it, and not posting shares it directly. The camera is opened and closed
 * through the surface callbacks and onResume/onPause.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.browserscanner.CameraManager;
import com.zalralor.browserscanner.FinishListener;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Photocards extends AbstractActivity implements SurfaceHolder.Callback, 
		MediaScannerConnection.MediaScannerConnectionClient {

	public static final String TAG = Photocards.class.getName();
	public static final int DIALOG_POST_PHOTO = 0;

	private SurfaceView surfaceView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to open the camera at
	 * once when the surface still exists; otherwise it waits for surfaceCreated.
	 */
	private boolean hasSurface;
	private RelativeLayout previewContainer, buttonsContainer, resultContainer;
	private MediaScannerConnection mediaScannerConnection;
	private Button takePicBtn, retakeBtn, saveShareBtn;
	/**
	 * Photo merged with the frame. The JPEG callback writes it and the save thread reads it, so it
	 * stays null until a picture has been taken.
	 */
	private Bitmap combined;
	private OnShareClickListener shareClickListener;
	/**
	 * savedImageFilePath is set by the save thread and then read by the media scanner, share and
	 * upload. frameUrl comes from the intent's url extra.
	 */
	private String savedImageFilePath, frameUrl;
	private PreferenceManager prefMan;
	private ProgressView progress;
	private TextView progressText;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.photocards);
		prefMan = new PreferenceManager();
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		CameraManager.init(getApplication());
		shareClickListener = new OnShareClickListener(null);
		mediaScannerConnection = new MediaScannerConnection(context, this);

		previewContainer = (RelativeLayout) findViewById(R.id.preview_container);
		// Lets jpegCallback read the container, with the frame as its background, as a bitmap
		// through getDrawingCache.
		previewContainer.setDrawingCacheEnabled(true);

		buttonsContainer = (RelativeLayout) findViewById(R.id.result_buttons);
		resultContainer = (RelativeLayout) findViewById(R.id.result_container);
		takePicBtn = (Button) findViewById(R.id.take_pic_btn);
		ViewBuilder.button(takePicBtn, getString(R.string.take_photo), takePic);
		retakeBtn = (Button) findViewById(R.id.retake_btn);
		ViewBuilder.button(retakeBtn, getString(R.string.retake), retakePic);
		saveShareBtn = (Button) findViewById(R.id.share_btn);
		progress = (ProgressView) findViewById(R.id.progress_component_large);
		// The save button is bound to a thread from newSaveThread, and the progress view is handed
		// to ViewBuilder along with it.
		ViewBuilder.button(saveShareBtn, getString(R.string.save), newSaveThread(), progress);
		
		progressText = (TextView) findViewById(R.id.progress_text);
		progressText.setText(R.string.loading_picture_frame);
		// The take button stays hidden until frameReady runs, so no photo can be taken before the
		// frame step has finished.
		takePicBtn.setVisibility(View.GONE);

		getFrame();
	}
	
	private void getFrame() {
		frameUrl = extras.getString(IntentExtras.get("url"));

		ImageAccess images = ImageAccess.getInstance();
		// A cached frame is shown right away; otherwise the download is queued with frameReady as
		// its completion callback.
		if (images.exists(frameUrl))
			frameReady.run();
		else 
			images.put(frameUrl, context, true, frameReady);
	}
	
	private Runnable frameReady = new Runnable() {
		public void run() {
			// If the frame bitmap comes back null, the spinner is still hidden and the take button
			// still shown, only without a frame background.
			if (previewContainer != null) {
				Bitmap bitmap = ImageAccess.getInstance().getImage(frameUrl, context);
				if (bitmap != null) {
					// A frame wider than it is tall goes through rotateBitmap with 90 to suit the
					// portrait-locked screen, so 800x600 becomes 600x800.
					if (bitmap.getWidth() > bitmap.getHeight())
						bitmap = GraphicsHelper.rotateBitmap(bitmap, 90);
					previewContainer.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				
				progress.setVisibility(View.GONE);
				// The spinner's label is switched now so that it reads as saving when the spinner
				// reappears during a save.
				progressText.setText(R.string.saving);	
				takePicBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private Runnable takePic = new Runnable() {
		public void run() {
			// Only a JPEG callback is passed; there is no shutter or raw callback.
			CameraManager.get().takePicture(null, null, jpegCallback);
		}
	};
	
	private Runnable retakePic = new Runnable() {
		public void run() {
			// Rebinds save to a new thread object, since after a save the button points at share
			// and a started Java Thread cannot be started again.
			ViewBuilder.updateButton(saveShareBtn, getString(R.string.save),
					newSaveThread(), progress);
			CameraManager.get().startPreview();
			resultContainer.setBackgroundDrawable(null);
			showTakeButton();
		}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at a quarter of each side, which is a sixteenth of the pixels: a 2048x1536
			// JPEG yields a 512x384 bitmap.
			opts.inSampleSize = 4;
			Bitmap incoming = BitmapFactory.decodeByteArray(data, 0,
					data.length, opts);
			Logger.logd(TAG, String.valueOf(opts.outWidth) + "," + String.valueOf(opts.outHeight) + "," + opts.outMimeType);

			Bitmap rotated = GraphicsHelper.rotateBitmap(incoming, 90);
			// The decoded bitmap is recycled after rotateBitmap returns and must not be used after
			// this line.
			incoming.recycle();
			takePicBtn.setVisibility(View.GONE);

			// The container's cached drawing, with its frame background, is layered with the photo
			// into combined, which then backs the result view.
			Bitmap frame = previewContainer.getDrawingCache();
			combined = GraphicsHelper.compositeBitmaps(rotated, frame, false,
					false);
			resultContainer.setBackgroundDrawable(new BitmapDrawable(combined));
			showResultButtons();
			// The preview stops so the result stays on screen; retakePic restarts it.
			CameraManager.get().stopPreview();
		}
	};

	private void showResultButtons() {
		takePicBtn.setVisibility(View.GONE);
		buttonsContainer.setVisibility(View.VISIBLE);
	}

	private void showTakeButton() {
		takePicBtn.setVisibility(View.VISIBLE);
		buttonsContainer.setVisibility(View.GONE);
	}

	private Runnable imageSaved = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			// onCreateDialog is called directly here, so each save builds and shows a new post
			// dialog.
			onCreateDialog(DIALOG_POST_PHOTO).show();
			// After a save, the same button triggers sharing instead of another save.
			ViewBuilder.updateButton(saveShareBtn, getString(R.string.select_sharing_type), share);
		}
	};
	
	private Runnable imageSaveFailed = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			savePicFailed();
		}
	};
	
	private Runnable share = new Runnable() {
		public void run() {
			// Uses savedImageFilePath from the last successful save.
			shareClickListener.setSavedImagePath(savedImageFilePath);
			shareClickListener.setItemTitle(context.getString(R.string.photo));
			shareClickListener.setMessageBody(ShareActionHelper
					.makeShareEmailBody(context
							.getString(R.string.photocards)));
			shareClickListener.execute();
		}
	};

	public void onMediaScannerConnected() {
		// Runs after connect() in the save thread and scans the path that thread set just before
		// connecting.
		mediaScannerConnection.scanFile(savedImageFilePath, null);
	}

	public void onScanCompleted(String path, Uri uri) {
		// Disconnects before reporting on both outcomes. A null URI is reported as a failed save.
		mediaScannerConnection.disconnect();
		if (uri == null)
			savePicFailed();
		else {
			String msg = String.format(context.getString(R.string.image_saved_on_sd), confMan.getBandName());
			MoroToast.makeText(msg, Toast.LENGTH_LONG);
		}
	}

	private void savePicFailed() {
		MoroToast.makeText(R.string.error_save_failed_sdcard, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, the camera reopens now; otherwise surfaceCreated
		// opens it once the surface appears.
		if (hasSurface)
			initCamera(surfaceHolder);
		else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the preview before closing the driver, so the camera is released while the
		// activity is paused.
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated creation callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	

	private void initCamera(SurfaceHolder surfaceHolder) {
		CameraManager camMgr = CameraManager.get();
		try {
			// An IOException or RuntimeException while opening shows an error dialog and returns
			// before the preview is started.
			camMgr.openDriver(surfaceHolder, true);
		} catch (IOException ioe) {
			Logger.loge(TAG, ioe.toString());
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			Logger.loge(TAG, "Unexpected error initializating camera: " + e.toString());
			displayFrameworkBugMessageAndExit();
			return;
		}

		{
			// Logs the supported preview and picture sizes; nothing else reads these lists.
			StringBuffer b = new StringBuffer();
			List<Camera.Size> sizes = camMgr.getCameraParams().getSupportedPreviewSizes();
			for (Camera.Size size : sizes)
				b.append(size.width).append(",").append(size.height)
						.append("  ");
			Logger.logi(TAG, StringHelper.build("SUPPORTED PREVIEW SIZES: ", b.toString()));
		}

		{
			StringBuffer b = new StringBuffer();
			List<Camera.Size> sizes = camMgr.getCameraParams().getSupportedPictureSizes();
			for (Camera.Size size : sizes)
				b.append(size.width).append(",").append(size.height)
						.append("  ");
			Logger.logi(TAG, StringHelper.build("SUPPORTED PICTURE SIZES: ", b.toString()));
		}

		CameraManager.get().startPreview();
	}

	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		FinishListener listener = new FinishListener(this);
		// OK and cancel both go to the same FinishListener.
		builder.setPositiveButton(R.string.ok, listener);
		builder.setOnCancelListener(listener);
		builder.show();
	}
	
/////////////////////////////////////////////////////////////////////////////
// Helpers
/////////////////////////////////////////////////////////////////////////////		
	
	private Thread newSaveThread() {
		return ThreadFactory.newThread(new Runnable() {
			public void run() {
				try {
					// Waits one second on the background thread before writing.
					Thread.sleep(1000L);
					// Save the photo to the SD card
					Date date = new Date();
					// Names the file by the second, so a save at 14:05:09 ends in 140509.jpg. Two
					// saves in the same second get the same name.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					// The folder is the external storage root, then the band name from confMan,
					// then a slash.
					String filepath = StringHelper.build(Environment.getExternalStorageDirectory().toString(), "/", confMan.getBandName(), "/");
					String filename = StringHelper.build(sdf.format(date), ".jpg");
					String fullfilepath = StringHelper.build(filepath, filename);
					// The file is written only when Utils.ensureFileExists returns true; false
					// posts imageSaveFailed.
					if (Utils.ensureFileExists(fullfilepath)) {
						File file = new File(fullfilepath);
						OutputStream outstream = new FileOutputStream(file);
						// Quality 100 is the highest JPEG setting.
						combined.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
						outstream.flush();
						outstream.close();
						// Besides the file on disk, the image is also inserted into MediaStore,
						// with its file name as both title and description.
						MediaStore.Images.Media.insertImage(
								getContentResolver(), file.getAbsolutePath(),
								file.getName(), file.getName());
						savedImageFilePath = file.getAbsolutePath();
						// The path must already be set here because onMediaScannerConnected scans
						// it once this connection is made.
						mediaScannerConnection.connect();
						// savedImageFilePath is set before the callback is posted, so share and
						// upload see the new path. If the file can't be written, the spinner is
						// hidden and a failure message is shown.
						handler.post(imageSaved);
					} else {
						handler.post(imageSaveFailed);
					}
				} catch (Exception e) {
					// Any exception, including a write error, is logged and reported as a failed
					// save through the handler.
					Logger.loge(TAG, e.toString());
					handler.post(imageSaveFailed);
				}
			}
		}, StringHelper.build(TAG, "->", "save photo + frame Runnable"));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog;
		
		// Only DIALOG_POST_PHOTO is built; any other id returns null.
		switch (id) {
		case DIALOG_POST_PHOTO:
			alertDialog = new AlertDialog.Builder(this)
            		.setIcon(R.drawable.icon).setTitle(R.string.post_to_gallery_title)
            		.setMessage(getString(R.string.post_to_gallery_body))
					.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Posting uploads the file first; uploadDone then opens sharing, while a
							// failed upload only says so. Not posting goes straight to sharing.
							handler.post(uploadPhoto);
						}
					})
					.setNegativeButton(R.string.dont_post, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							handler.post(share);
						}
					})
					.create();
			break;
		default: alertDialog = null;			
		}
		return alertDialog;
	}	
	
	private Runnable uploadPhoto = new Runnable() {
		@Override
		public void run() {
			// The label and spinner change here on the handler's thread; the network upload runs
			// on a new thread.
			progressText.setText(R.string.uploading);
			progress.setVisibility(View.VISIBLE);
			
			// The card id from the intent selects the post URL.
			final String photocardId = extras.getString(IntentExtras.get("id"));
			final String url = confMan.getPhotocardsPostUrl(photocardId);
			ThreadFactory.newThread(new Runnable() {
				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("body", ""));
					// Sends the saved file as the image part along with an empty body field.
					MultipartPostRequest mpr = new MultipartPostRequest(url, params, savedImageFilePath, "image");
					// Only HTTP 201 counts as success; any other return code leads to
					// uploadFailed.
					boolean uploaded = mpr.upload() == MultipartPostRequest.ReturnCode.http201;
					handler.post(uploaded ? uploadDone : uploadFailed);
				}
			}, StringHelper.build(TAG, "->", "post photocards Runnable")).start();
		}
	};
	
	private Runnable uploadDone = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			// Sharing starts one second after the upload has finished.
			handler.postDelayed(share, 1000L);
		}
	};
	
	private Runnable uploadFailed = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.could_not_post, Toast.LENGTH_SHORT);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers this activity as the current one before handling the result.
		AppContext.setCurrentActivity(this);
		switch (requestCode) {
		case 203:
			// For request 203, social sharing runs only when the user is logged in and the result
			// carries a non-empty accountType.
			if (prefMan.isLoggedIn() && (data != null && data.hasExtra(IntentExtras.get("accountType")))) {
				String shareType = data.getStringExtra(IntentExtras.get("accountType"));
				if (!Utils.isEmpty(shareType))
					shareClickListener.socialShare(shareType);
			}
			break;
		}
	}

}

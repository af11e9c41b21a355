/*
 * Previews a picked photo and uploads it with a caption to a show-specific URL. onCreate reads the
 * target id and image URI from the extras, draws a scaled, rotated copy into the image view and
 * wires the upload button to uploadRunnable. That runnable shows a progress dialog and runs a
 * multipart POST on a background thread. The thread posts uploadDone or uploadFailed back through
 * the handler; each dismisses the dialog and shows a toast. Only success sets RESULT_OK and closes
 * the screen, so after a failure the user can edit the caption and try again.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class TourPhotoPreviewUpload extends AbstractFragmentActivity {

	public static final String TAG = TourPhotoPreviewUpload.class.getName();
	
	private int imageOrientationDegrees;
	private String id;
	private String imageUri;
	private EditText captionTxt;
	private TextView captionLabel;
	private ImageView imageView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_preview_upload);
		configActionBar(getString(R.string.upload_photo));
		ViewBuilder.windowBackground(findViewById(R.id.content));
		captionLabel = (TextView) findViewById(R.id.caption_label);
		captionLabel.setTextColor(ThemeManager.getListTextColorBody());
		captionTxt = (EditText) findViewById(R.id.caption);
		imageView = (ImageView) findViewById(R.id.photo);
		// id selects the post URL, and imageUri names both the previewed and the uploaded image.
		id = extras.getString(IntentExtras.get("id"));
		imageUri = extras.getString(IntentExtras.get("imageUri"));
		setPicture();

		TextView caption = (TextView) findViewById(R.id.caption_label);
		ViewBuilder.titleText(caption, getString(R.string.add_a_caption));
		
		Button uploadBtn = (Button) findViewById(R.id.upload_button);
		ViewBuilder.button(uploadBtn, getString(R.string.upload_photo), uploadRunnable);
	}
	
	
	@Override
    protected Dialog onCreateDialog(int id) {
		ProgressDialog dialogPosting;
        switch(id) {
            case DIALOG_UPLOADING:
            	dialogPosting = new ProgressDialog(this);
            	dialogPosting.setMessage(getResources().getString(R.string.uploading));
            	dialogPosting.setIndeterminate(true);
            	// The dialog can't be cancelled, because uploadDone or uploadFailed dismisses it.
            	dialogPosting.setCancelable(false);
                return dialogPosting;
            default:
            	return null;
        }
    }
	
	
	private Runnable uploadRunnable = new Runnable() {
		public void run() {
			showDialog(DIALOG_UPLOADING);
			// The network request runs off the calling thread; results come back through
			// handler.post, so the dialog and toast calls run on the handler's thread.
			ThreadFactory.newThread(new Runnable() {

				@Override
				public void run() {
					// The caption goes as the "body" form field, and the image, resolved from its
					// content URI to a file path, goes as the "image" part.
					final String url = confMan.getPostShowUrl(TourPhotoPreviewUpload.this.id);			
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("body", captionTxt.getText().toString()));
				    MultipartPostRequest mpr = new MultipartPostRequest(url, params, StringHelper.getRealPathFromURI(Uri.parse(imageUri), TourPhotoPreviewUpload.this), "image");
				    // Only a created upload (HTTP 201) closes the screen with the success toast.
				    boolean uploaded = mpr.upload() == MultipartPostRequest.ReturnCode.http201;
					TourPhotoPreviewUpload.this.handler.post(uploaded ? uploadDone : uploadFailed);
				}}, StringHelper.build(TAG, "->", "OnUploadButtonTouchListener")).start();
		}
	};
	
	
	
	private Runnable uploadDone = new Runnable() {
		public void run() {
			dismissDialog(DIALOG_UPLOADING);
			MoroToast.makeText(R.string.image_uploaded_successfully, Toast.LENGTH_SHORT, 215132);
			// Returns the launching intent, unchanged, as the result data.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	};
	
	private Runnable uploadFailed = new Runnable() {
		public void run() {
			dismissDialog(DIALOG_UPLOADING);
			// The screen stays open with the caption still typed, so the upload can be retried.
			MoroToast.makeText(R.string.could_not_post, Toast.LENGTH_SHORT, 215132);
		}
	};
	
	
	private void setPicture() {
		// CENTER shows the scaled bitmap at its own size without stretching it to the view.
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		try {
				Bitmap origBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(imageUri));
				Bitmap scaledBitmap = GraphicsHelper.getScaledBitmap(origBitmap);
				// Rotation runs on the already scaled bitmap, so it works on the smaller image.
				scaledBitmap = GraphicsHelper.rotateBitmap(scaledBitmap, imageOrientationDegrees);
	            imageView.setImageBitmap(scaledBitmap);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError e) {
			Logger.loge(TAG, "- OutOfMemory - " + e.toString());
		}
	}
	
	private static final int DIALOG_UPLOADING = 1;

}

package com.zalralor.userActions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.app_553.DialogOptionsListAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listener that lets the user post a comment, optionally with a photo.
 * 
 */
public class OnCommentClickListener extends MoroActionListener {
	
	/** The Constant TAG. */
	public static final String TAG = OnCommentClickListener.class.getName();
	
	/** The Constant DIALOG_POST_COMMENT. */
	private static final int DIALOG_POST_COMMENT = 1;
	
	/** The Constant DIALOG_POSTING. */
	private static final int DIALOG_POSTING = 2;
	
	/** The Constant DIALOG_LOGIN. */
	private static final int DIALOG_LOGIN = 3;	
	
	/** The Constant DIALOG_CHOOSE_PHOTO_SOURCE. */
	private static final int DIALOG_CHOOSE_PHOTO_SOURCE = 4;	
	
	/** The Runnable executed after the comment has been posted. */
	private Runnable commentPosted;
	
	/** The Runnable executed when posting the comment failed. */
	private Runnable commentFailed;
	
	/** The uri of selected image. */
	private String uploadPictureUri;
	
	private ImageButton photoButton;	
	
	/** The comment body. */
	private String commentBody;
	
	private DialogOptionsListAdapter optionsListAdapter;	
	
	/** Comment type */
	private String commentType = "0";
	
	/** Item Id */
	private String itemId = "0";
	
	/** Parent Id */
	private String parentId = "0";
	
	/** The captured image URI */
	private Uri capturedImageURI;	

	/**
	 * Instantiates a new on comment click listener.
	 * 
	 * @param callback the callback
	 */
	public OnCommentClickListener(String itemId, String parentId, String commentType, OnUserActionCommentPost callback){
		// The callback must be an OnUserActionCommentPost, since the success runnable casts it to
		// that type.
		super(callback);
		this.itemId = itemId;	
		this.parentId = parentId;
		this.commentType = commentType;
		
		// Runs on the UI thread after a successful background post; it notifies the callback,
		// clears the draft and hides the progress dialog.
		this.commentPosted = new Runnable(){
			@Override
			public void run() {
				if (OnCommentClickListener.this.callback != null)
					((OnUserActionCommentPost) OnCommentClickListener.this.callback).onCommentPostedSuccessfully(commentBody);
				
				// The draft and its picture are cleared after the callback is invoked, so the
				// callback still receives the posted text.
				commentBody = "";
				uploadPictureUri = null;
                dismissDialog(DIALOG_POSTING);
			}
		};
		
		// Runs on the UI thread after a failed post; the draft and its picture are kept for
		// the next try.
		this.commentFailed = new Runnable(){
			@Override
			public void run() {
				dismissDialog(DIALOG_POSTING);
				MoroToast.makeText(R.string.could_not_post, Toast.LENGTH_SHORT);
			}
		};
	}

	/**
	 * Sets the upload picture uri.
	 * 
	 * @param uri the new upload picture uri
	 */
	public void setUploadPictureUri(String uri) {
		// Marks the photo button as pressed to show a picture is attached, but only once the
		// comment dialog has been built.
		if(photoButton != null) 
			photoButton.setPressed(true);
		this.uploadPictureUri = uri;
	}

	/**
	 * @param commentType the commentType to set
	 */
	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Override
	public void execute() {
		// Offline is checked first; otherwise a logged-in user gets the comment dialog and anyone
		// else the login dialog.
		if(!Utils.isNetworkUp()){
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
		} else if(prefMan.isLoggedIn()){
			createDialog(DIALOG_POST_COMMENT).show();
		} else {
			createDialog(DIALOG_LOGIN).show();	
		}		
	}	
	
	/**
	 * Creates the dialog with the given ID.
	 */
	public Dialog createDialog(int id) {
		final LayoutInflater factory = LayoutInflater.from( AppContext.currentActivity() );
		
		Dialog dialog = null;
		switch(id) {
			case DIALOG_POST_COMMENT:		
				final View postCommentView = factory.inflate(R.layout.dialog_post_comment, null);
				final EditText postCommentTxt = (EditText)postCommentView.findViewById(R.id.post_comment_text);
				// Restores text saved before going to the photo source dialog, so the draft
				// survives the round trip.
				postCommentTxt.setText(commentBody);
				final Button clearText = (Button)postCommentView.findViewById(R.id.clear_comment_text);
                // Kept in a field so setUploadPictureUri() can mark the button after the picker
                // returns.
                photoButton = (ImageButton) postCommentView.findViewById(R.id.photo);
                photoButton.setVisibility(View.VISIBLE);
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss Post dialog
                        commentBody = postCommentTxt.getText().toString();
                        dismissDialog(DIALOG_POST_COMMENT);
                        // Show PHOTO source selection dialog
                        createDialog(DIALOG_CHOOSE_PHOTO_SOURCE).show();
                    }
                });
                clearText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postCommentTxt.setText("");
                    }
                });
            	
                String dialogTitle = AppContext.get().getString(R.string.post_comment);
				final AlertDialog postCommentDialog = new AlertDialog.Builder(AppContext.currentActivity())
				    .setTitle(dialogTitle)
				    .setView(postCommentView)
	            	.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface p_dialog, int whichButton) {
	                    	// Posting is refused only when both text and picture are empty; a
	                    	// photo alone is enough.
	                    	if (Utils.isEmpty(postCommentTxt.getText().toString()) && Utils.isEmpty(uploadPictureUri)) {
	                    		MoroToast.makeText(R.string.could_not_post, Toast.LENGTH_SHORT);
	                    	} else {
	                    		// The body is trimmed only after the emptiness check, so
	                    		// whitespace-only text with no picture still counts as non-empty
	                    		// here.
	                    		commentBody = postCommentTxt.getText().toString().trim();	                    		
	                    		postCommentTxt.setText("");	 
		                    	postComment();		                    	
	                    	}
	                    }
	                })
	            	.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface p_dialog, int whichButton) {
	                    	postCommentTxt.setText("");
	                    	commentBody = "";
	                    	uploadPictureUri = null;
	                    	dismissDialog(DIALOG_POST_COMMENT);
	                    }
	                })
	            	.create();
				// Forces the soft keyboard open whenever the text field gains focus inside this
				// dialog.
				postCommentTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							postCommentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				// Registered under its ID so dismissDialog() can close it later; a newer dialog
				// with the same ID replaces the older entry.
				dialogs.put(id, postCommentDialog);	
				dialog = postCommentDialog;							
				break;
			case DIALOG_POSTING:				
				// Not cancellable, so the user cannot close it; only the success or failure
				// runnable dismisses it.
				ProgressDialog progressDialog = createProgressDialog(R.string.posting, false);
				dialogs.put(id, progressDialog);	
				dialog = progressDialog;
				break;				
			case DIALOG_LOGIN:
	            optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());
	            List<DialogOptionsListAdapter.OptionItem> optionItemList = new ArrayList<DialogOptionsListAdapter.OptionItem>();
	            for (String service : confMan.getShareServices()) {
                    optionItemList.add(optionsListAdapter.new OptionItem(service, confMan.getSocialIconResId(service.toLowerCase())));
	            }
	            optionsListAdapter.setItems(optionItemList);
				AlertDialog loginDialog = new AlertDialog.Builder(AppContext.currentActivity())
    			    .setTitle(R.string.login_btn)
    			    .setSingleChoiceItems(optionsListAdapter, -1, new OnSocialClickListener(optionsListAdapter, 207, (Activity) callback))	            	
	            	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dismissDialog(DIALOG_LOGIN);
	                    }
	                })
	                .create();
				dialogs.put(id, loginDialog);
				dialog = loginDialog;		
				break;	                
			case DIALOG_CHOOSE_PHOTO_SOURCE:				
                optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());
                List<DialogOptionsListAdapter.OptionItem> options = new ArrayList<DialogOptionsListAdapter.OptionItem>();
                // Option order matters: position 0 is the camera, any other position the gallery.
                options.add(optionsListAdapter.new OptionItem(AppContext.get().getString(R.string.take_photo), null));
                options.add(optionsListAdapter.new OptionItem(AppContext.get().getString(R.string.choose_photo), null));
                optionsListAdapter.setItems(options);
                AlertDialog photoDialog = new AlertDialog.Builder(AppContext.currentActivity())
                    .setTitle(R.string.select_image_source)
                    .setSingleChoiceItems(optionsListAdapter, -1, new OnSelectPhotoOptionClickListener())              
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {	                            
                            // Cancelling the photo choice runs execute() again, which reopens the
                            // comment dialog with the saved draft when online and logged in.
                            execute();
                            dialog.dismiss();
                        }
                    })
                    .create();
                dialogs.put(id, photoDialog);
                dialog = photoDialog;       
                break;                  
		}	
		return dialog;
	}
	
	/**
	 * Starts the camera for the first option, the gallery otherwise.
	 */
	private class OnSelectPhotoOptionClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {            
            // Relies on the order of the photo options built in the source dialog.
            if (whichButton == 0) {
            	startCameraIntent();
            }else {
            	startGalleryIntent();
            }
            dialog.dismiss();
        }
    }
	
	/**
	 * Performs posting the comment. 
	 */
	private void postComment(){
		// The progress dialog is shown before the background thread starts, so it is in the map
		// when the success or failure runnable dismisses it.
		createDialog(DIALOG_POSTING).show();

		ThreadFactory.newThread(new Runnable() {	
			@Override
			public void run() {				
				// Runs off the UI thread; it reads commentBody and uploadPictureUri as they are
				// when the thread runs.
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("body", commentBody));

                // Try to post geo coordinates
				Location location = LocationHelper.getRecentLocation();
				// Coordinates are sent only when a recent location exists; otherwise the post has
				// just the body.
				if (location != null) {
                    params.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
                    params.add(new BasicNameValuePair("lon", Double.toString(location.getLongitude())));
				}

                String commentPostUrl = confMan.getCommentsPostUrl(commentType, itemId, parentId);

				// With a picture, sends a multipart request with the image under the "image"
				// field; otherwise a plain POST with the same parameters.
				boolean posted = true;
				if (!Utils.isEmpty(uploadPictureUri)) {
					MultipartPostRequest mpr = new MultipartPostRequest(commentPostUrl, params, uploadPictureUri, "image");
					MultipartPostRequest.ReturnCode retCd = mpr.upload();
					// Any return code other than 201 is a failure.
					if (!retCd.equals(MultipartPostRequest.ReturnCode.http201)) {
						// post request failed	
						posted = false;
					}
				} else {
					HttpClient httpClient = HttpClient.getInstance(AppContext.get());
					// Only the body "true" counts as posted.
					posted = "true".equals(httpClient.postRequest(commentPostUrl, params));
				}
				// Posted back through the handler so the callback and the dialog dismissal run on
				// the thread that built this listener.
				handler.post(posted ? commentPosted : commentFailed);
			}
		}, StringHelper.build(TAG, "->postComment()")).start();	
	}	
	
	/**
	 * Creates the progress dialog.
	 * 
	 * @param textResId the text res id
	 * 
	 * @return the progress dialog
	 */
	private ProgressDialog createProgressDialog(int textResId, boolean cancellable){
		ProgressDialog dialog = new ProgressDialog(AppContext.currentActivity());
		dialog.setMessage(AppContext.currentActivity().getString(textResId));
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancellable);
		return dialog;
	}
	
	/**
	 * Gets the captured image URI.
	 * 
	 * @return the captured image uri
	 */
    public Uri getCapturedImageURI() {
        return capturedImageURI;
    }
    
    /**
     * Start gallery intent.
     */
    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);        
        intent.setType("image/*");
        // The result of this request comes back to the activity that owns this listener with request code 118.
        ((Activity) callback).startActivityForResult(intent, 118);
    }

    /**
     * Start camera intent.
     */
    private void startCameraIntent() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE );
        cameraIntent.putExtra( "return-data", true );
        ContentValues values = new ContentValues();
        // An empty media store entry is created first so the camera writes its picture there; the
        // URI is kept for the activity to read back.
        capturedImageURI = ((Activity) callback).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
        try {
            // Without a camera app the error is only logged and no picture is taken.
            ((Activity) callback).startActivityForResult(cameraIntent, 117);
        } catch(ActivityNotFoundException ex){
            Logger.loge(TAG, ex.toString());
        }
    }
	
}

/*
 * Shows one summary row with the photo count for a show and lets the user add a photo from the
 * camera or the gallery. onCreate reads the show id and calls getItems, which asks DataAccess for
 * the photos. The result comes back through onDataReady or onDataError, and each one posts a
 * Runnable to the handler that updates the views. Tapping the row opens the Photos screen when
 * photos exist, or the source dialog when there are none. A chosen image goes to
 * TourPhotoPreviewUpload, and its return calls getItems(true) to refresh the count.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourPhotosModel;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TourPhotos extends AbstractListActivity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = TourPhotos.class.getName(); 
	/**
	 * Id given to showDialog; onCreateDialog builds a dialog only for this value and returns null
	 * for any other id.
	 */
	private static final int DIALOG_CHOOSE_PHOTO_SOURCE = 1;
	private TourPhotosListAdapter listAdapter;
    /**
     * onDataReady replaces this list. It starts empty, so a tap before the data arrives opens the
     * add-photo dialog instead of the gallery.
     */
    private List<DataRow> items = new ArrayList<DataRow>();
    /**
     * Show id from the launching intent, used to build the photos URL and passed on to the upload
     * and gallery screens.
     */
    private String id;
    private RelativeLayout progress;
	private Button takePhoto;
	/**
	 * Set by startCameraIntent before the camera starts and read when request 117 returns.
	 */
	private Uri capturedImageURI;
	private TextView headerText;
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_tab_detail);
        id = extras.getString(IntentExtras.get("id"));
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        ViewBuilder.rowColorNoHighlight(header, 0, hasBackgroundImage());
        headerText = (TextView) findViewById(R.id.tour_text);
        ViewBuilder.titleText(headerText, getString(R.string.share_photo_from_this_show));
        takePhoto = (Button) findViewById(R.id.tour_button);
        ViewBuilder.button(takePhoto, getString(R.string.ADD_PHOTO), new TakePhotoButtonRunnable());
        listAdapter = new TourPhotosListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), listAdapter);
        getListView().setOnItemClickListener(this);
        // The first load does not force a refresh; only photoPosted passes true, after an upload.
        getItems(false);
        
    }
    
    
    public void getItems(boolean refresh) {
        // The spinner stays visible until photosReady or error hides it.
        progress.setVisibility(View.VISIBLE);
        serviceUrl = confMan.getShowPhotosUrl(id);
        // This activity is the callback, so the answer arrives in onDataReady or onDataError.
        DataAccess.getInstance().getData(
        		serviceUrl, refresh, AppSections.TOUR_PHOTOS, this);
    }

    
    @Override
	public boolean hasBackgroundImage() {
    	// Requires that this tab runs inside a TourPreview, or the cast throws.
    	TourPreview parent = (TourPreview) getParent();
    	return parent.hasBackgroundImage();
    }

    
	@Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CHOOSE_PHOTO_SOURCE:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	DialogOptionsListAdapter optionsListAdapter = new DialogOptionsListAdapter(this);
    		ArrayList<DialogOptionsListAdapter.OptionItem> options = new ArrayList<DialogOptionsListAdapter.OptionItem>();
    		// The order matters because OnSelectOptionClickListener treats index 0 as the camera
    		// and any other index as the gallery.
    		options.add(optionsListAdapter.new OptionItem(getString(R.string.take_photo), null));
    		options.add(optionsListAdapter.new OptionItem(getString(R.string.choose_photo), null));
    		optionsListAdapter.setItems(options);
           	// Passing -1 leaves no option preselected, so every tap reaches the listener.
           	dialog = builder
        	.setTitle(R.string.select_image_source)
        	.setSingleChoiceItems(optionsListAdapter, -1, new OnSelectOptionClickListener())        
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.dismiss();
            	}
        	})
        	.create();
        	break;
        }
        
        return dialog;
    }

	   
    /**
     * Request codes 117 (camera), 118 (gallery) and 119 (upload) are local to this tab; any other
     * code goes to the parent. A camera shot is posted only when it was taken, since the URI was
     * reserved beforehand.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sets this tab as the current activity again on return, which onItemClick relies on when
        // it starts the Photos screen.
        AppContext.setCurrentActivity(this);
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        	case 117: 
        		if(resultCode == RESULT_OK && capturedImageURI != null) {	
        			postPhoto(capturedImageURI.toString());
        		} 
        		break;
        	
        	case 118: 
        		// The gallery result code is not checked; the result is skipped only when no
        		// intent or URI came back.
        		if((data != null) && (data.getData() != null)) {
        			postPhoto(data.getDataString());
        		}
        		break;
        		
        	case 119:
        		handler.post(photoPosted);
        		break;
        
        	default:
        		TourPreview parent = (TourPreview) getParent();
        		parent.onActivityResult(requestCode, resultCode, data);
        		break;
        }
	}

    
    /**
     * Passes the image URI as a string, together with the show id, to the upload screen, whose
     * result returns as request 119.
     */
    private void postPhoto(String imageUri) {
    	Intent intent = new Intent(this, TourPhotoPreviewUpload.class);
		intent.putExtra(IntentExtras.get("imageUri"), imageUri);
		intent.putExtra(IntentExtras.get("id"), id);
		startActivityForResult(intent, 119);
    }
    
    
    private void startCameraIntent() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	intent.putExtra("return-data", true);  
    	// Reserves an entry in MediaStore's external images before launch, so the camera writes
    	// the full-size picture to that URI through EXTRA_OUTPUT and the result is read from
    	// capturedImageURI rather than from the returned intent.
    	capturedImageURI = getContentResolver().insert(android.provider.MediaStore
    	    		.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());  
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
    	try {
    		startActivityForResult(intent, 117);
    	} catch (ActivityNotFoundException e) {
    		// With no camera app, the error is only logged and no result ever arrives for 117.
    		Logger.loge(TAG,  e.toString());
    	}
    }
    
    
    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("image/*");
        startActivityForResult(intent, 118);
    }


	@Override
	public void onDataError(Exception pException) {
		// Only hides the spinner; the list keeps whatever it showed before.
		handler.post(error);
	}


	@Override
	public void onDataReady(Object data) {
		// Assumes the TOUR_PHOTOS section yields a TourPhotosModel; views change only in the
		// posted photosReady.
		TourPhotosModel dataModel = (TourPhotosModel) data;		
		items = dataModel.getData();
		handler.post(photosReady);
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only the first row reacts, since photosReady builds a list with just one summary row.
		if (position == 0) {
			if (items.size() > 0) {
				Intent intent = new Intent(context, Photos.class);
				intent.putExtra(IntentExtras.get("initiator"), AppSections.TOUR_PHOTOS);
				// this.id is needed because the parameter id, the row id, shadows the field.
				intent.putExtra(IntentExtras.get("showId"), this.id);
				AppContext.currentActivity().startActivity(intent);
			} else {
				showDialog(DIALOG_CHOOSE_PHOTO_SOURCE);
			}
		}
    }
	
	
	private Runnable photosReady = new Runnable(){
		@Override
		public void run() {
			// Builds a one-row list from the count. For example, 1 item gives "1 " plus
			// photo_added, 3 gives "3 " plus photos_added, and 0 gives "0 " plus photos_added,
			// then " - ", then add_first.
			ArrayList <Hashtable<String,String>> fromAdapter = new ArrayList <Hashtable<String,String>>();
			Hashtable <String,String> addPhoto = new Hashtable <String,String>();
			String addModifier; 
			if (items.size() == 1) {
				addModifier = getString(R.string.photo_added);
			} else {
				addModifier = getString(R.string.photos_added);
				if (items.size() == 0) {
					addModifier = StringHelper.build(addModifier, " - ", 
							getString(R.string.add_first));
				}
			}
			addPhoto.put("caption", StringHelper.build(String.valueOf(items.size()), " ", 
					addModifier));
			fromAdapter.add(addPhoto);
			listAdapter.setItems(fromAdapter);
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable photoPosted = new Runnable(){
		@Override
		public void run() {
			// Forces a fresh fetch so the newly uploaded photo is counted.
			getItems(true);
		}
	};
	
	private Runnable error = new Runnable(){
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	// ================================== inner classes ==========================================
	
	private class TakePhotoButtonRunnable implements Runnable {

		@Override
		public void run() {
			// When offline, only a short toast is shown and the source dialog never opens.
			if (!Utils.isNetworkUp()) {
				MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
				return;
			}
			showDialog(DIALOG_CHOOSE_PHOTO_SOURCE);
		}
	}
	
	
	private class OnSelectOptionClickListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 is take_photo, the first option added in onCreateDialog.
			if ( which == 0) {
				startCameraIntent();
			} else {
				startGalleryIntent();
			}
			// The dialog is dismissed after the intent starts, whichever option was picked.
			dialog.dismiss();
		}
	}
}

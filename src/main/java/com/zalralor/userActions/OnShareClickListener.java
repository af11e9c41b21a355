/*
 * Runs the share, save, calendar and contact actions for one item, driven by chains of dialogs.
 * execute stores the share type and title, then determineAction opens either the save-or-share
 * chooser or the share-service chooser. Saving writes the item's image to external storage on a
 * worker thread, then media-scans it. When the save was started for sharing, the service chooser
 * reopens once the scan succeeds. Network posts run on worker threads that parse a JSON
 * result_code and post one of the result runnables to handler. isSaveForShare and savedImagePath
 * are the state shared across these steps.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.R;
import com.zalralor.app_553.DialogOptionsListAdapter;
import com.zalralor.app_553.FacebookLogin;
import com.zalralor.app_553.RenrenLogin;
import com.zalralor.app_553.SocialAccounts;
import com.zalralor.app_553.WeiboLogin;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OnShareClickListener extends MoroActionListener implements MediaScannerConnection.MediaScannerConnectionClient{
	public static final String TAG = OnShareClickListener.class.getName();	
	/**
	 * Defaults to "item" until execute sets it; "like" skips the save-or-share chooser and
	 * "comment" changes the email and SMS bodies.
	 */
	private String shareType = "item";
	private String shareTitle;
	private String messageBody;
	private String itemTitle;
	private String itemId;
	private String imageUrl;
	/**
	 * Empty until an image is saved or set by a caller; while imageUrl is set and this is empty,
	 * picking email, messaging or a service saves the image first.
	 */
	private String savedImagePath;
	private DataRow additionalItem;
	private boolean addSave;
	private boolean emailOnly;
	private boolean socialOnly;
	private boolean addCalendar;
	private boolean addContact;
	/**
	 * True while a save exists only to attach the image to a share; it picks the progress dialog
	 * and failure message, and it is cleared only after a successful scan.
	 */
	private boolean isSaveForShare = false;
	/**
	 * Created once in each constructor and reused, connecting once for each saved image; this
	 * object is its client, so it receives the connect and scan callbacks.
	 */
	private MediaScannerConnection mediaScannerConnection;
	/**
	 * Rebuilt by each chooser dialog; the item click listeners read captions back from it by
	 * index.
	 */
	private DialogOptionsListAdapter optionsListAdapter;
	/**
	 * These indexes match the order in which the save-or-share dialog adds its two options.
	 */
	public static final int SHARING_OPTION_SAVE = 0;
	public static final int SHARING_OPTION_SHARE = 1;
	
	/**
	 * Keys for the dialogs map, so a later dismissDialog call can find the dialog that
	 * createDialog built.
	 */
	private static final int DIALOG_SHARING = 1;
	private static final int DIALOG_CHOOSE_SHARING_TYPE = 2;
	private static final int DIALOG_CHOOSE_SAVE_OR_SHARE = 3;
	private static final int DIALOG_SAVING = 4;
	private static final int DIALOG_SCANNING = 5;
	private static final int DIALOG_APPENDING_IMAGE = 6;
	private static final int DIALOG_POSTING = 7;
	private static final int DIALOG_EDIT_MESSAGE = 8;
	
	/**
	 * Posted after an image saved for sharing has been scanned, so the user can now pick where to
	 * share it.
	 */
	private Runnable chooseShare = new Runnable() {
		@Override
		public void run(){
			createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
		}
	};
	
	/**
	 * Runs for result codes 2500 to 2502 from the "facebook" post: it clears the stored login
	 * state and starts the login activity again.
	 */
	private Runnable permissionError = new Runnable() {
		@Override
		public void run(){
			dismissDialog(DIALOG_SHARING);
			MoroToast.makeText(R.string.share_permission_error, 0, 215132);
			prefMan.setBooleanPreference("isLoggedInFacebook", false);
			prefMan.setStringPreference("fbsession", "");
			prefMan.setStringPreference("fbuid", "");
			Intent intent = new Intent(AppContext.get(), FacebookLogin.class);
			intent.putExtra(IntentExtras.get("accountType"), "facebook");
						
			AppContext.currentActivity().startActivityForResult(intent, 203);
		}
	};
	
	private Runnable limitError = new Runnable() {
		@Override
		public void run(){
			dismissDialog(DIALOG_SHARING);
			MoroToast.makeText(R.string.share_limit_error, 0, 215132);
		}
	};
	
	private Runnable error = new Runnable() {
		@Override
		public void run(){
			dismissDialog(DIALOG_SHARING);
			MoroToast.makeText(R.string.could_not_post, 0, 215132);
		}
	};
	
	/**
	 * Runs after a 200 result code; the callback is cast to OnUserActionSharing, which holds when
	 * the first constructor was used.
	 */
	private Runnable shared = new Runnable() {				
		@Override
		public void run(){
			dismissDialog(DIALOG_SHARING);
			
			if(callback != null){
				((OnUserActionSharing)callback).onItemShared();
			}
			
			MoroToast.makeText(R.string.shared, 0, 215132);
		}
	};
	
	/**
	 * Both constructors bind the media scanner to the application context, so itemId is the only
	 * other field a caller must supply.
	 */
	public OnShareClickListener(String itemId, OnUserActionSharing callback){
		this.callback = callback;
		this.itemId = itemId;
		mediaScannerConnection = new MediaScannerConnection(AppContext.get(), this);
	}
	
	public OnShareClickListener(String itemId){
		this.itemId = itemId;
		mediaScannerConnection = new MediaScannerConnection(AppContext.get(), this);
	}	
	
	/**
	 * Uses type "item" and whatever itemTitle was set beforehand, which may still be null.
	 */
	@Override
	public void execute(){
		execute("item", itemTitle);
	}
	
	public void execute(String type){
		execute(type, itemTitle);
	}

	/**
	 * Calling one of the execute overloads is what starts the whole flow.
	 */
	public void execute(String type, String title){
		shareTitle = title;
		shareType = type;
		determineAction();
	}
	
	/**
	 * When offline only a toast is shown and no dialog opens.
	 */
	public void determineAction(){
		if(!Utils.isNetworkUp()){
			MoroToast.makeText(R.string.not_available_offline, 0);
		}else if(isAddSave() && !"like".equals(shareType)){
			createDialog(DIALOG_CHOOSE_SAVE_OR_SHARE).show();
		}else{
			createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
		}
	}
	
	public void setItemId(String itemId){
		this.itemId = itemId;
	}
	
	public void setMessageBody(String messageBody){
		this.messageBody = messageBody;
	}
	
	public void setItemTitle(String itemTitle){
		this.itemTitle = itemTitle;
	}
	
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	
	public void setSavedImagePath(String savedImagePath){
		this.savedImagePath = savedImagePath;
	}
	
	/**
	 * @param item This needs to be a Calendar Event or a contact.
	 */
	public void setAdditionalItem(DataRow item){
		additionalItem = item;
	}

	public void setAddSave(boolean save){
		addSave = save;
	}
	
	public boolean isAddSave(){
		return addSave;
	}
	
	public void setEmailOnly(boolean email){
		emailOnly = email;
	}
	
	public boolean isEmailOnly(){
		return emailOnly;
	}
	
	public void setSocialOnly(boolean social){
		socialOnly = social;
	}
	
	public boolean isSocialOnly(){
		return socialOnly;
	}

	public void setAddContact(boolean contact){
		addContact = contact;
	}
	
	public boolean isAddContact(){
		return addContact;
	}
	
	public void setAddCalendar(boolean calendar){
		addCalendar = calendar;
	}
	
	public boolean isAddCalendar(){
		return addCalendar;
	}
	
	/**
	 * Builds the dialog for an id and stores it in dialogs under that id, replacing any earlier
	 * one. An unknown id stores and returns null, so calling show() on the result would then
	 * throw.
	 */
	public Dialog createDialog(int dialogId) {
		Dialog dialog = null;
		switch(dialogId){
			case DIALOG_EDIT_MESSAGE :
			{
				/* Get the custom view and remove the clear button. */
				View postCommentView = LayoutInflater.from(AppContext.currentActivity()).inflate(R.layout.dialog_post_comment, null);
				final EditText postCommentTxt = (EditText) postCommentView.findViewById(R.id.post_comment_text);
				((Button) postCommentView.findViewById(R.id.clear_comment_text)).setVisibility(View.GONE);
				
				/* Set the text for the title. */
				String dialogTitle = AppContext.get().getString(R.string.add_message_to_post);
				
				dialog = new AlertDialog.Builder(AppContext.currentActivity())
					.setTitle( dialogTitle )
					.setView(postCommentView)
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The typed text is posted; the negative button below posts with an
							// empty message instead.
							shareFacebookMessage(postCommentTxt.getText().toString());
						}
					})
					.setNegativeButton( R.string.no_thanks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							shareFacebookMessage("");
						}
					}).create();
				break;
			}
			// Options are added in this order: email, messaging, each configured service,
			// calendar, contacts. For example, socialOnly keeps only the services, calendar and
			// contacts. emailOnly keeps only email. Both set together leave an empty list.
			case DIALOG_CHOOSE_SHARING_TYPE:
				optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());

				List<DialogOptionsListAdapter.OptionItem> options = new ArrayList<DialogOptionsListAdapter.OptionItem>();
				if(!isSocialOnly()){
					options.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.email)), R.drawable.ab_sub_mail));
				}
				
				if(!isEmailOnly()){
					if(!isSocialOnly()){
						options.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.messaging)), R.drawable.ab_sub_message));
					}
					
					// Each configured service's caption is its name as configured; the item click
					// listener later matches that exact string.
					for(String shareService : confMan.getShareServices()){
						options.add(optionsListAdapter.new OptionItem(shareService, confMan.getSocialIconResId(shareService.toLowerCase())));
					}
										
					if(isAddCalendar()){
						options.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.calendar)), R.drawable.ab_sub_calendar));
					}
					
					if(isAddContact()){
						options.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.contacts)), R.drawable.ab_sub_contacts));
					}
				}
				
				int dialogTitle = R.string.share;

				optionsListAdapter.setItems(options);
				dialog = new AlertDialog.Builder(AppContext.currentActivity())
				.setTitle( dialogTitle )
				.setSingleChoiceItems( optionsListAdapter, -1, new OnShareItemClickListener() )
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 dialog.dismiss();
					 }
				 }).create();
				break;
				
			// Save is added at index 0 and share at index 1, which OnShareSaveItemClickListener
			// relies on.
			case DIALOG_CHOOSE_SAVE_OR_SHARE:
				optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());
				
				List<DialogOptionsListAdapter.OptionItem> options2 = new ArrayList<DialogOptionsListAdapter.OptionItem>();
				options2.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.save)), R.drawable.ab_sub_save));
				options2.add(optionsListAdapter.new OptionItem(StringHelper.capitalize(AppContext.get().getString(R.string.share)), R.drawable.ab_sub_share));
								
				optionsListAdapter.setItems(options2);

				dialog = new AlertDialog.Builder(AppContext.currentActivity())
				.setTitle( R.string.save_or_share )
				.setSingleChoiceItems( optionsListAdapter, -1, new OnShareSaveItemClickListener() )
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 dialog.dismiss();
					 }
				 }).create();
				break;
			
			case DIALOG_SHARING:
				dialog = createProgressDialog(R.string.sharing, false);
				break;
			case DIALOG_SAVING:
				dialog = createProgressDialog(R.string.saving, false);
				break;
			case DIALOG_APPENDING_IMAGE:
				dialog = createProgressDialog(R.string.loading, true);
				break;
			case DIALOG_SCANNING:
				dialog = createProgressDialog(R.string.scanning, false);
				break;
			case DIALOG_POSTING:
				dialog = createProgressDialog(R.string.posting, false);
				break;
		}
		
		// This runs for every id, so each new dialog replaces the map entry that dismissDialog
		// uses.
		dialogs.put(dialogId, dialog);				
		return dialog;
	}
	
	/**
	 * Only the image-appending dialog passes true here, so it alone can be cancelled with the back
	 * button.
	 */
	private ProgressDialog createProgressDialog(int resourceId, boolean cancelable){
		ProgressDialog dialog = new ProgressDialog(AppContext.currentActivity());
		dialog.setMessage(AppContext.get().getString(resourceId));
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);	
		
		return dialog;
	}
	
	/**
	 * Shows the progress dialog that matches isSaveForShare, then does the file work off the
	 * calling thread. Success continues in the media scanner callbacks. Any failure goes through
	 * saveImageFailed.
	 */
	private void saveImage(){
		if(isSaveForShare){
			createDialog(DIALOG_APPENDING_IMAGE).show();
		}else{
			createDialog(DIALOG_SAVING).show();
		}

		ThreadFactory.newThread(new Runnable() {			
			@Override
			public void run() {
				try{
					Date date = new Date();
					// A save at 14:05:09 gives a fourteen-digit name ending in 140509, followed by
					// ".png".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					// The folder is the external storage root plus the name from
					// confMan.getBandName(), with a trailing slash so the file name can be
					// appended.
					String filepath = StringHelper.build(Environment.getExternalStorageDirectory().toString(),"/",confMan.getBandName(),"/");
					String filename = StringHelper.build(sdf.format(date),".png");
					String fullfilepath = StringHelper.build(filepath,filename);
					
					if(Utils.ensureFileExists(fullfilepath)){
						OutputStream outstream = new FileOutputStream(fullfilepath);
						// A null bitmap makes compress throw; the catch below turns that into a
						// save failure.
						Bitmap bitmap = ImageAccess.getInstance().getImage(imageUrl ,AppContext.get());
						
						// Writes at quality 50; a false return is reported as a failure rather
						// than scanned.
						boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstream);
						outstream.close();
						if(success){
							savedImagePath = fullfilepath;
							// savedImagePath is set before connecting, because
							// onMediaScannerConnected scans that field.
							mediaScannerConnection.connect();
						}else{
							saveImageFailed();
						}
					}else{
						saveImageFailed();
					}
				}catch(Exception e){
					saveImageFailed();
				}
			}
		},StringHelper.build(TAG,"->","saveImage()")).start();
	}
	
	/**
	 * Matches the service name case-insensitively; a name that matches no branch does nothing.
	 * When the user is not logged in, the matching login activity is started for result with
	 * request code 203 and nothing is posted.
	 */
	public void socialShare(String selectedSharingOption){
		if(selectedSharingOption.equalsIgnoreCase("twitter")){
			if(prefMan.getBooleanPreference("isLoggedInTwitter")){
				createDialog(DIALOG_SHARING).show();
				
				// The post runs off the calling thread; the result runnables are posted to handler
				// rather than run on this worker thread.
				Thread t = new Thread(StringHelper.build(TAG,"->","share()")){
					public void run(){
						String result = ShareActionHelper.shareSocial("twitter", shareType, shareTitle, itemId, savedImagePath);
						
						try{
							JSONObject json = new JSONObject(result);
							// Only code 200 counts as success; any other code, bad JSON or a null
							// result posts error.
							if(json.getInt("result_code") == 200){
								handler.post(shared);
							}else{
								handler.post(error);
							}
						}catch(Exception e){
							Logger.loge(TAG, e.toString());
							handler.post(error);
						}
					}
				};
				
				t.start();
			}else{
				Intent intent = new Intent(AppContext.get(), SocialAccounts.class);
				intent.putExtra(IntentExtras.get("accountType"), "twitter");
				AppContext.currentActivity().startActivityForResult(intent, 203);
			}
		} else if(selectedSharingOption.equalsIgnoreCase("facebook")){
			// Instead of posting right away, "facebook" first asks for an optional message, and
			// the post happens from that dialog's buttons.
			if(prefMan.getBooleanPreference("isLoggedInFacebook")){
				createDialog(DIALOG_EDIT_MESSAGE).show();
			}else{
				Intent intent = new Intent(AppContext.get(), FacebookLogin.class);
				intent.putExtra(IntentExtras.get("accountType"), "facebook");
				AppContext.currentActivity().startActivityForResult(intent, 203);
			}
		}else if(selectedSharingOption.equalsIgnoreCase("weibo")){
			// "weibo" and "renren" check login through isLoggedIn with a token key and an expiry
			// key, not through a boolean flag.
			if(prefMan.isLoggedIn("weibo_token", "weibo_exp")){
				createDialog(DIALOG_SHARING).show();
				
				Thread t = new Thread(StringHelper.build(TAG,"->","share()")) {
					public void run(){
						String result = ShareActionHelper.shareSocial("weibo", shareType, shareTitle, itemId, savedImagePath);
						
						try{
							JSONObject json = new JSONObject(result);
							if(json.getInt("result_code") == 200){
								handler.post( shared );
							}else{
								handler.post( error );
							}
						}catch(Exception e){
							Logger.loge(TAG, e.toString());
							handler.post( error );
						}
					}
				};
			
				t.start();
			}else{
				Intent intent = new Intent(AppContext.get(), WeiboLogin.class);
				intent.putExtra(IntentExtras.get("accountType"), "weibo");
				AppContext.currentActivity().startActivityForResult(intent, 203);
			}
		}else if(selectedSharingOption.equalsIgnoreCase("renren")){
			if(prefMan.isLoggedIn("renren_token", "renren_exp")){
				createDialog(DIALOG_SHARING).show();
				
				Thread t = new Thread(StringHelper.build(TAG,"->","share()")) {
					public void run(){
						String result = ShareActionHelper.shareSocial("renren", shareType, shareTitle, itemId, savedImagePath);
						
						try{
							JSONObject json = new JSONObject(result);
							if(json.getInt("result_code") == 200){
								handler.post( shared );
							}else{
								handler.post( error );
							}
						}catch(Exception e){
							Logger.loge(TAG, e.toString());
							handler.post( error );
						}
					}
				};
			
				t.start();
			}else{
				Intent intent = new Intent(AppContext.get(), RenrenLogin.class);
				intent.putExtra(IntentExtras.get("accountType"), "renren");
				AppContext.currentActivity().startActivityForResult(intent, 203);
			}
		}
	}
	
	/**
	 * Posts with itemTitle and the user's message rather than shareTitle, the only branch that
	 * passes a message.
	 */
	private void shareFacebookMessage(final String message){
		createDialog(DIALOG_SHARING).show();
		
		Thread t = new Thread(StringHelper.build(TAG,"->","share()")) {
			@Override
			public void run(){
				String result = ShareActionHelper.shareSocial(
					"facebook", 
					shareType, 
					itemTitle, 
					message, 
					itemId, 
					savedImagePath);
					
				try{
					JSONObject json = new JSONObject(result);
					int code = json.getInt("result_code");
					
					// Beyond 200, this branch maps 2500, 2501 and 2502 to permissionError and 2000
					// to limitError; anything else posts error.
					if(code ==  200){
						handler.post( shared );						
					}else if(code == 2500 
							|| code == 2501
							|| code == 2502 ){
						handler.post( permissionError );
					}else if(code == 2000){
						handler.post( limitError );
					}else{
						handler.post( error );
					}
				}catch(Exception e){
					Logger.loge(TAG, e.toString());
					handler.post( error );
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Called from the worker thread, so it hands the dialog and toast work to handler.
	 */
	private void saveImageFailed(){
		handler.post(new Runnable(){
			@Override
			public void run() {
				onSaveFailed(R.string.error_save_failed_sdcard);
			}			
		});
	}

	/**
	 * Dismisses whichever progress dialog saveImage showed, based on the same flag.
	 */
	private void onSaveFailed(int errorMessageId){
		if(!isSaveForShare){
			dismissDialog(DIALOG_SAVING);
		}else{
			dismissDialog(DIALOG_APPENDING_IMAGE);
		}
		MoroToast.makeText(errorMessageId, 0);
	}
	
	/**
	 * Handles a pick in the share-service chooser. The caption is checked against the configured
	 * services first. It is then compared case-insensitively with the localized email, messaging,
	 * contacts and calendar labels. The chooser is dismissed after every pick.
	 */
	private class OnShareItemClickListener implements DialogInterface.OnClickListener{			
		public void onClick(DialogInterface dialog, int item) {

			/* Get the name of the service selected. */
			DialogOptionsListAdapter.OptionItem option = (DialogOptionsListAdapter.OptionItem)optionsListAdapter.getItem(item);
			
			String caption = option.caption;
			if(confMan.getShareServices().contains(caption)){
				// With an image URL but no saved file yet, the image is saved first.
				if(!Utils.isEmpty(imageUrl) 
						&& Utils.isEmpty(savedImagePath)){
					isSaveForShare = true;
					saveImage();
				}else{
					// While the image saves nothing is posted; the chooser reopens once it is saved.
					socialShare(caption);
				}
			}else if(caption.equalsIgnoreCase(AppContext.get().getString(R.string.email))){
				// The email and messaging branches mirror each other: save first if needed, then
				// send a comment body built from shareTitle for "comment", or messageBody
				// otherwise.
				if(!Utils.isEmpty(imageUrl) 
						&& Utils.isEmpty(savedImagePath)){
					isSaveForShare = true;
					saveImage();
				
				/* If share type is for comment. */
				}else if("comment".equals(shareType)){
					ShareActionHelper.email(
						itemId, 
						ShareActionHelper.makeShareCommentEmailBody(shareTitle), 
						savedImagePath);
				}else{
					ShareActionHelper.email(
						itemId, 
						messageBody, 
						savedImagePath);
				}
			}else if(caption.equalsIgnoreCase(AppContext.get().getString(R.string.messaging))){
				if(!Utils.isEmpty(imageUrl) 
						&& Utils.isEmpty(savedImagePath)){
					isSaveForShare = true;
					saveImage();
				
				/* If share type is for comment. */
				}else if("comment".equals(shareType)){
					ShareActionHelper.sms(
						itemId, 
						ShareActionHelper.makeShareCommentEmailBody(shareTitle), 
						savedImagePath);
				}else{
					ShareActionHelper.sms(
						itemId, 
						messageBody, 
						savedImagePath);
				}
			}else if(caption.equalsIgnoreCase(AppContext.get().getString(R.string.contacts))
					&& isAddContact()){
				// These two helpers read additionalItem, which must have been set through
				// setAdditionalItem before contacts or calendar can be picked.
				addContactEvent();
			}else if(caption.equalsIgnoreCase(AppContext.get().getString(R.string.calendar))){
				makeCalendarEvent();
			}

			dialog.dismiss();
		}
	}
	
	/**
	 * Both options save the image; choosing share also sets the flag, so the scan callback reopens
	 * the service chooser instead of reporting the save.
	 */
	private class OnShareSaveItemClickListener implements DialogInterface.OnClickListener{			
		public void onClick(DialogInterface dialog, int item) {
			if(item == SHARING_OPTION_SHARE){
				isSaveForShare = true;
			}
			
			saveImage();
			dialog.dismiss();
		}
	}
	
	/**
	 * Passes city and state joined by a space, then body, then venue and address joined by a
	 * space, then the timestamp and end values.
	 */
	private void makeCalendarEvent(){
		ShareActionHelper.createCalendarEvent(
				StringHelper.build(additionalItem.getValue("city"), " ", additionalItem.getValue("state")), 
				additionalItem.getValue("body"), 
				StringHelper.build(additionalItem.getValue("venue"), " ", additionalItem.getValue("address")), 
				additionalItem.getValue("timestamp"), 
				additionalItem.getValue("end")
			);
	}
	
	private void addContactEvent(){
		ShareActionHelper.createContactEvent(
			additionalItem.getValue("name"), 
			additionalItem.getValue("phone")
		);
	}

	@Override
	public void onMediaScannerConnected() {
		// Scans the file just written; a null mime type lets the scanner infer it from the
		// extension.
		mediaScannerConnection.scanFile(savedImagePath, null);
	}

	@Override
	public void onScanCompleted(String path, final Uri uri) {
		// Disconnects after each scan so the next save can connect again; the result handling is
		// posted to handler.
		mediaScannerConnection.disconnect();
		handler.post(new Runnable(){
			@Override
			public void run() {
		
		// A null uri means the scan did not register the file, reported with a message that
		// depends on whether the save was for sharing.
		if(uri == null){
			if(isSaveForShare){
				onSaveFailed(R.string.error_append_failed);
			}else{
				onSaveFailed(R.string.error_save_failed);
			}
		}else{
			if(isSaveForShare){
				dismissDialog(DIALOG_APPENDING_IMAGE);
				// Posting the chooser keeps it off this runnable, and clearing the flag afterwards
				// makes the next save a plain save unless it is set again.
				handler.post( chooseShare );
				isSaveForShare = false;
			}else{
				// The saved-image message is formatted with the same folder name used when the
				// file path was built.
				String msgText = String.format(AppContext.get().getString(R.string.image_saved_on_sd), confMan.getBandName());
				dismissDialog(DIALOG_SAVING);
				MoroToast.makeText(msgText, 0);
			}
		}
			}
		});
	}	
}

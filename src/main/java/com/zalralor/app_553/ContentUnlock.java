/*
 * Shows a locked item and lets the user unlock it by submitting an email address, by sharing to a
 * social service, or by doing the email step and then the share step. onCreate reads the item
 * details from the launch extras. setStyleBits then turns the lock type and the group state into a
 * style value, and that value decides which controls stay visible. The email path runs from the
 * dialog to submitEmail, which posts on a worker thread, and then to emailSubmitted on the
 * handler, which parses the plist reply and calls unlock. The share path ends in onItemShared.
 * unlock records the item through LockedContentManager, makes the preview open its section's
 * screen, and starts streaming for music.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSNumber;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionSharing;
import com.zalralor.views.AssociatedContentView;
import com.zalralor.views.BeveledImageButton;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ShareAppButtonsSection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContentUnlock extends AbstractFragmentActivity implements OnUserActionSharing {
	public static final String TAG = ContentUnlock.class.getName();
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the email entry dialog.
	 */
	private static final int DIALOG_SUBMIT_EMAIL = 0;
	
	/**
	 * Style values kept in currentStyle by setStyleBits and tested with isStyleOn; they are
	 * distinct powers of two (1, 2, 4).
	 */
	public static final int EMAIL = 1;
	public static final int SHARE = 2;
	public static final int EMAIL_THEN_SHARE = 4;
	
	private LockedContentManager lockedMan;
	
	private String guid;
	private String groupId;
	private String lockType;
	private String section;
	private String contentImageUrl;
	private String contentTitle;
	private String contentSubTitle;
	private String contentDesc;
	
	private String email;

	private ScrollView scrollView;
	private TextView instructions;
	private TextView emailDesc;
	private BeveledImageButton submitEmailBtn;
	private AssociatedContentView view;
	private ShareAppButtonsSection shareSection;
	private OnShareClickListener shareClickListener;
	private PreferenceManager prefMan;
	private MediaPlayerLayout mediaPlayer;
	
	/**
	 * Written by the worker thread in submitEmail and read by emailSubmitted only after that
	 * thread posts it to the handler, so the read always sees the finished reply.
	 */
	private String submitResponse;

	/**
	 * Posted with a 2000 ms delay from onItemShared, so the unlocked state is visible briefly
	 * before the screen closes.
	 */
	private Runnable finishActivity = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
	/**
	 * Expects a plist dictionary with a boolean "status" and an optional "message". On success
	 * with EMAIL_THEN_SHARE the screen stays open for the share step; otherwise it returns result
	 * 101 and closes. A failed status shows the server message only when it is non-empty. A parse
	 * error, a wrong type or a missing status throws and ends in the generic error toast.
	 */
	private Runnable emailSubmitted = new Runnable() {
		public void run() {

			try{
				// A null submitResponse makes getBytes throw, and the catch below turns that into
				// the generic error toast.
				NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(submitResponse.getBytes());
				NSString errorMessage = (NSString) rootDict.objectForKey("message");
				NSNumber status = (NSNumber)rootDict.objectForKey("status");
				
				boolean submitSuccess = status.boolValue();
				if(submitSuccess){
					if(unlock()){
						if(isStyleOn(EMAIL_THEN_SHARE)){
							showShareAfterEmailSubmission();
						} else {
							setResult(101);
							finish();
						}
					} else {
						showGenericError();
					}
				} else if(errorMessage!=null){
					if(!Utils.isEmpty(errorMessage.toString())){
						MoroToast.makeText(errorMessage.toString(), Toast.LENGTH_LONG);
					}
				}
			} catch (Exception e){
				showGenericError();
			}
		}	
	};
	
	/**
	 * Run by the submit button through ViewBuilder.button; it opens the managed email dialog.
	 */
	private Runnable submitEmailRunnable = new Runnable() {
		@Override
		public void run() {
			showDialog(DIALOG_SUBMIT_EMAIL);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_unlock);
		configActionBar();
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		prefMan = new PreferenceManager();
		lockedMan = LockedContentManager.getInstance();
		
		// Each key is resolved through IntentExtras.get; guid, groupId and section are later
		// handed to LockedContentManager and to the preview intent.
		guid = extras.getString(IntentExtras.get("guid"));
		groupId = extras.getString(IntentExtras.get("groupId"));
		lockType = extras.getString(IntentExtras.get("lockType"));
		section = extras.getString(IntentExtras.get("section"));
		contentImageUrl = extras.getString(IntentExtras.get("image"));
		contentTitle = extras.getString(IntentExtras.get("title"));
		contentSubTitle = extras.getString(IntentExtras.get("subTitle"));
		contentDesc = extras.getString(IntentExtras.get("description"));
		
		// Must run after lockType and groupId are read and before any isStyleOn call below, since
		// every visibility decision depends on currentStyle.
		setStyleBits();
		
		// scrollView is assigned only here, so it stays null when there is no background image;
		// animateEmailOut checks for that.
		if(hasBackgroundImage()){
			scrollView = (ScrollView) findViewById(R.id.scrollview);
			scrollView.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}
		
		instructions = (TextView) findViewById(R.id.instructions_text);
		ViewBuilder.titleText(instructions, getString(R.string.submit_email_to_unlock));
		instructions.setTextSize(12);
		
		view = (AssociatedContentView) findViewById(R.id.associated_content_view);
        view.setContentImageUrl(contentImageUrl);
        view.setTitle(contentTitle);
        view.setSubtitle(contentSubTitle);
        view.setDetail(contentDesc);
        view.setLocked(true);
        view.init();
        
        emailDesc = (TextView) findViewById(R.id.email_explanation);
        ViewBuilder.titleText(emailDesc, getString(R.string.submit_email_to_unlock_desc));
        emailDesc.setTextSize(12);
        emailDesc.setTypeface(Typeface.DEFAULT);
        
        submitEmailBtn = (BeveledImageButton) findViewById(R.id.submit_email_button);
        ViewBuilder.button(submitEmailBtn, submitEmailBtn.getButtonText(), getString(R.string.submit_email_title), submitEmailRunnable);
        submitEmailBtn.setIcon(R.drawable.email_beveled);
        
        // set to single share mode
        if(isStyleOn(SHARE)){
        	// Share-only mode has no email step, so the email button and its explanation are
        	// removed from the layout.
        	submitEmailBtn.setVisibility(View.GONE);
        	emailDesc.setVisibility(View.GONE);
        	
        	// Group state 3 is the same state that makes setStyleBits pick SHARE for an
        	// "e4m_share" lock; here it swaps the instruction text.
        	if(!Utils.isEmpty(groupId) && lockedMan.getGroupState(groupId) == 3){
        		instructions.setText(R.string.partially_unlocked_album);
        	}
        }
        
        // The activity is passed as the listener's second argument, and it implements
        // OnUserActionSharing, whose onItemShared unlocks the item and closes the screen.
        shareClickListener = new OnShareClickListener(confMan.getBandId(), this);
        shareClickListener.setItemTitle(confMan.getAppName());
        shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
        shareClickListener.setSocialOnly(true);

        shareSection = (ShareAppButtonsSection) findViewById(R.id.share_app_buttons_section);
        shareSection.setParentHasBackgroundImage(false);
		// The share button only runs the listener configured above; request code 203 in
		// onActivityResult resumes a social share after a login screen returns.
		shareSection.init(new Runnable(){
			@Override
			public void run() {
				shareClickListener.execute();			
			}}, getString(R.string.share));
		
		// hide the share section upon entering, if we're in a mode other than pure-share
		// or neither Facebook nor Twitter sharing is available.
		if(isStyleOn(EMAIL) || isStyleOn(EMAIL_THEN_SHARE) || 
				!confMan.getShareServices().contains(StringHelper.capitalize("facebook"))
				&& !confMan.getShareServices().contains(StringHelper.capitalize("twitter"))){
			// Because && binds tighter than ||, the section is hidden for EMAIL or
			// EMAIL_THEN_SHARE, or when neither capitalized service name is listed; for example
			// SHARE style with only "Twitter" listed keeps it visible.
			shareSection.setVisibility(View.GONE);
		}
		
		// Used by startStreaming, and paired with reattach in onResume and cleanup in onDestroy.
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(mediaPlayer != null){
			mediaPlayer.reattach();
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if(mediaPlayer != null){
	    	mediaPlayer.cleanup();
	    }
	}
	
	/**
	 * Traces: "e4m" gives EMAIL; "share" gives SHARE; "e4m_share" with group state 3 gives SHARE
	 * and with any other state gives EMAIL_THEN_SHARE. With no groupId the state stays -1, so
	 * "e4m_share" always gives EMAIL_THEN_SHARE. Any other lock type leaves currentStyle
	 * unchanged.
	 */
	private void setStyleBits(){
		
		int groupState = -1;
		if(!Utils.isEmpty(groupId)){
			groupState = lockedMan.getGroupState(groupId);
		}
		
		// lockType must be non-null here, because calling equals on null throws.
		if(lockType.equals("e4m")){
			currentStyle = EMAIL;
		} else if(lockType.equals("share") || (lockType.equals("e4m_share") && (groupState == 3))){
			currentStyle = SHARE;
		} else if (lockType.equals("e4m_share")){
			currentStyle = EMAIL_THEN_SHARE;
		}
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	/**
	 * Toggles the share section. The final visibility is set before the animation starts, so the
	 * state is correct even if the animation never plays. After email submission in
	 * EMAIL_THEN_SHARE the section was hidden in onCreate, so this fades it in.
	 */
	private void fadeShareSection(){
		boolean currentlyVisible = (shareSection.getVisibility()==View.VISIBLE) ? true : false;
		
		Animation fade;
		if(currentlyVisible){
			shareSection.setVisibility(View.INVISIBLE);
			fade = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		} else {
			shareSection.setVisibility(View.VISIBLE);
			fade = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		}
		shareSection.startAnimation(fade);
	}
	
	/**
	 * Hides the email button and its explanation together with no animation, using only the
	 * button's visibility to decide; a second call does nothing.
	 */
	private void animateEmailOut(){
		boolean emailDescVisible =  (submitEmailBtn.getVisibility()==View.VISIBLE) ? true : false;
    	
    	if(emailDescVisible){
    		submitEmailBtn.setVisibility(View.GONE);
    		emailDesc.setVisibility(View.GONE);
    		// scrollView is only looked up when there is a background image
    		if(scrollView != null){
    			scrollView.forceLayout();
    		}
    	}
	}
	
	private void showShareAfterEmailSubmission(){
		// Stops the indicator that submitEmail turned on, because this path keeps the activity
		// open instead of finishing it.
		setProgressBarVisibility(false);
    	instructions.setText(R.string.partially_unlocked_album);
    	
    	animateEmailOut();
    	fadeShareSection();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(context);
		
		final AlertDialog alertDialog;
		switch (id) {
		case DIALOG_SUBMIT_EMAIL:
			final View view = factory.inflate(R.layout.dialog_email, null);
			final EditText emailField = (EditText) view.findViewById(R.id.email_edit);
			alertDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.submit_email_title)
			.setView(view)
			.setNeutralButton(R.string.submit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					email = emailField.getText().toString().trim();
					// The dialog closes when its button is pressed, so for an empty or invalid
					// address it is shown again 2000 ms after the error toast.
					if(Utils.isEmpty(email) || !Validator.validateEmailAddress(email)){
						MoroToast.makeText(R.string.error_invalid_email, Toast.LENGTH_SHORT);
						
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showDialog(DIALOG_SUBMIT_EMAIL);
							}
						}, 2000);
					} else {
						// The trimmed address is stored in the email field before submitEmail
						// starts, and the worker thread reads it from there.
						submitEmail();
					}
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(DIALOG_SUBMIT_EMAIL);
				}
			})
			.create();
			return alertDialog;
		default:
			return null;
		}
	}
	
	/**
	 * Turns on the progress indicator and posts the address as the "email" parameter to the
	 * configured URL on a named worker thread. It stores the reply in submitResponse and posts
	 * emailSubmitted to the handler, so UI work runs on the handler's thread.
	 */
	private void submitEmail(){
		setProgressBarVisibility(true);
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				
				String url = confMan.getSubmitEmailUrl();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", email));
				
				HttpClient httpClient = HttpClient.getInstance(context);
				submitResponse = httpClient.postRequest(url, params);
				handler.post(emailSubmitted);
			}
		}, StringHelper.build(TAG, "->", "postStatus()")).start();
	}
	
	/**
	 * Returns LockedContentManager's result, but the preview is switched to unlocked and made
	 * clickable either way. A click opens MusicPreview, VideosPreview or PhotosGallery with the
	 * guid, depending on the section; for any other section the click does nothing.
	 */
	private boolean unlock() {
		boolean unlocked = lockedMan.unlockItem(guid, groupId, section, lockType);
		
		if(AppSections.MUSIC.equals(section)){
			startStreaming();
		}
		
		view.setLocked(false);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Class<?> clazz = null;
				
				if(AppSections.MUSIC.equals(section)){
					clazz = MusicPreview.class;
				} else if(AppSections.VIDEOS.equals(section)){
					clazz = VideosPreview.class;
				} else if(AppSections.PHOTOS.equals(section)){
					clazz = PhotosGallery.class;
				}
				
				if(clazz != null){
					final Intent intent = new Intent(context, clazz);
					intent.putExtra(IntentExtras.get("guid"), guid);
					startActivity(intent);
				}
			}
		});
		
		return unlocked;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-registers this activity as current, because returning from another activity may have
		// changed it.
		AppContext.setCurrentActivity(this);
		switch (requestCode) {
		case 203:
			// Request 203 resumes a social share once the user is logged in and the result names a
			// non-empty account type; any other request code is ignored.
			if (prefMan.isLoggedIn() && data != null &&
					data.hasExtra(IntentExtras.get("accountType"))) {
				final String shareType = data.getStringExtra(IntentExtras.get("accountType"));
				if (!Utils.isEmpty(shareType))
					shareClickListener.socialShare(shareType);
			}
			break;
		}
	}
	
	private void showGenericError(){
		MoroToast.makeText(R.string.error_try_again, Toast.LENGTH_LONG);
	}

	/**
	 * Streams only when a DataRow is in the extras, the media streamer is bound, and the title of
	 * the item now playing differs from this item's. Any exception, such as a missing current
	 * item, is logged and streaming is skipped.
	 */
	private void startStreaming() {
		DataRow item = (DataRow)extras.getSerializable(IntentExtras.get("dataRowObjects"));
		if (item == null)
			return;
		
		if(AbstractHome.isMediaStreamerBound()){
			try{
				if(!AbstractHome.getMediaStreamer().getCurrentPlayingItem().getValue("title").equals(item.getValue("title"))){
					mediaPlayer.startStreaming(item);
					
					if(!mediaPlayer.isPlayerOpen){
						mediaPlayer.setPlayerUiState(2);
					}
				}
			} catch(Exception e){
				Logger.loge(TAG, e.getMessage());
			}
		}
	}
	
	@Override
	public void onItemShared() {
		unlock();
		handler.postDelayed(finishActivity, 2000);
	}
	}

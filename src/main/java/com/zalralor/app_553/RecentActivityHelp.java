/*
 * Builds a help screen for recent activity. onCreate inflates the layout, themes the login, invite
 * and optional check-in panels, and wires two buttons and a share section. The profile and invite
 * buttons run inner Runnables that do nothing but show a toast when offline, and otherwise start
 * an account or invite screen; the invite target depends on whether either social login preference
 * is set. Results that come back to onActivityResult are routed by request code to the check-in or
 * share listener, both of which are created in onCreate.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.BeveledImageButton;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ShareAppSection;

public class RecentActivityHelp extends AbstractFragmentActivity {
	public static final String TAG = RecentActivityHelp.class.getName();
	
	/**
	 * Created in onCreate and read later by onActivityResult and the invite button, so both of
	 * those paths depend on onCreate having already run.
	 */
	private PreferenceManager prefMan;
    private OnShareClickListener shareClickListener;
    /**
     * Stays null unless onCreate found at least one check-in service, which is why
     * onActivityResult tests it for null before use.
     */
    private OnCheckinClickListener checkinClickListener;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState); 
	   
	   setContentView(R.layout.recent_activity_help);
	   
	   configActionBar(getString(R.string.help));
	   
	   ViewBuilder.windowBackground(findViewById(R.id.window_container));
	   super.initBackground();
	   
	   prefMan = new PreferenceManager();
	   
	   HeaderTextView useApp = (HeaderTextView) findViewById(R.id.use_app_header);
	   useApp.setText(getString(R.string.use_this_app));
	   
	   RelativeLayout useThisSection = (RelativeLayout) findViewById(R.id.use_this_app_container);
	   // hasBackgroundImage() is passed to the row style here and to the share section below so
	   // both can match how the activity's background is drawn.
	   ViewBuilder.rowColorNoHighlight(useThisSection, 1, hasBackgroundImage());

	   RelativeLayout logInto = (RelativeLayout) findViewById(R.id.login_container);
	   logInto.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
	   
	   ImageView logIntoImg = (ImageView) findViewById(R.id.login_icon);
	   logIntoImg.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.account_icon, false));
	   TextView logIntoTxt = (TextView) findViewById(R.id.login_txt);
       ViewBuilder.bodyText(logIntoTxt, getString(R.string.activity_help_login_text));
       
       RelativeLayout inviteFriends = (RelativeLayout) findViewById(R.id.invite_container);
       inviteFriends.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
	   
	   ImageView inviteFriendsImg = (ImageView) findViewById(R.id.invite_icon);
	   inviteFriendsImg.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.invite_icon, false));
	   TextView inviteFriendsTxt = (TextView) findViewById(R.id.invite_txt);
       ViewBuilder.bodyText(inviteFriendsTxt, getString(R.string.activity_help_invite_text));
       
       LinearLayout buttons = (LinearLayout) findViewById(R.id.button_container);
       buttons.setPadding(0, 0, 0, 0);
       
       BeveledImageButton myProfileBtn = (BeveledImageButton) findViewById(R.id.my_profile_button);
       // ViewBuilder.button gets the button's own text view, the label and the Runnable to run on
       // press; each Runnable does its own network check.
       ViewBuilder.button(myProfileBtn, myProfileBtn.getButtonText(), getString(R.string.my_profile), new MyProfileButtonRunnable());
       myProfileBtn.setIcon(R.drawable.account_beveled);
       
       BeveledImageButton inviteBtn = (BeveledImageButton) findViewById(R.id.invite_button);
       ViewBuilder.button(inviteBtn, inviteBtn.getButtonText(), getString(R.string.invite_friends), new InviteButtonRunnable());
       inviteBtn.setIcon(R.drawable.invite_beveled);
	   
       // The check-in panel is styled and made clickable only when at least one check-in service
       // is configured. With none, it keeps its layout defaults and checkinClickListener stays
       // null.
       if(confMan.getCheckinServices().size() > 0){
		   RelativeLayout checkin = (RelativeLayout) findViewById(R.id.checkin_container);
		   checkin.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		   
		   checkinClickListener = new OnCheckinClickListener();
			
		   checkin.setOnClickListener(checkinClickListener);
		   
		   ImageView checkinImg = (ImageView) findViewById(R.id.checkin_icon);
		   checkinImg.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.checkin_icon, false));
		   TextView checkinTxt = (TextView) findViewById(R.id.checkin_txt);
	       ViewBuilder.bodyText(checkinTxt, getString(R.string.activity_help_checkin_text));
       }
       
		// The share listener is always created here, with a null second argument. Its title and
		// body are set before the section is initialised with shareRunnable, which calls execute
		// on it. The body is built from an empty string.
		shareClickListener = new OnShareClickListener(confMan.getBandId(), null);
		shareClickListener.setItemTitle(confMan.getAppName());
		shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
       
		ShareAppSection section = (ShareAppSection) findViewById(R.id.share_app_section);
		// The background flag is handed to the section before init, so it is in place when the
		// section sets itself up.
		section.setParentHasBackgroundImage(hasBackgroundImage());
		section.init(shareRunnable);
	}
    /**
     * Handles the result of an activity started for a result
     * (203: social account binding for sharing, 208: check-in).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Registers this activity with AppContext as the current one before either listener below
    	// is called.
    	AppContext.setCurrentActivity(this);

    	switch(requestCode){
	        case 208:
	        	// A check-in result is acted on only when the listener exists, the Intent is
	        	// non-null and it carries a non-empty account type. For example, a result with no
	        	// data Intent does nothing.
	        	if(checkinClickListener != null && data != null && data.hasExtra(IntentExtras.get("accountType"))){
	        		String type = data.getStringExtra(IntentExtras.get("accountType"));
	        		if(!Utils.isEmpty(type)){
						checkinClickListener.checkin(type);
	        		}
	        	}
	        	
	        	break;
	        case 203:
	        	// A share result also requires prefMan to report a logged-in user. No null check
	        	// is needed on shareClickListener because onCreate assigns it unconditionally.
	        	if(prefMan.isLoggedIn() && data != null && data.hasExtra(IntentExtras.get("accountType"))){
	        		String shareType = data.getStringExtra(IntentExtras.get("accountType"));
	        		if(!Utils.isEmpty(shareType)){
	        			shareClickListener.socialShare(shareType);
	        		}
	        	}
	        	break;
	        default:
	        	break;
       }
  }
	
	@Override
	protected String getBackgroundImageUrl() {
		// Supplies the base class with the background image URL taken from confMan.
		return confMan.getMoreBackgroundUrl();
	}
	
	/**
	 * Runs on a profile button press. With no network it shows the offline toast and returns
	 * without starting anything; otherwise it opens UserAccount.
	 */
	private class MyProfileButtonRunnable implements Runnable { 
		
		@Override
		public void run() {
			if(!Utils.isNetworkUp()){
				MoroToast.makeText(R.string.not_available_offline, 0);
				return;
			}
			
			Intent intent = new Intent(context, UserAccount.class);
			startActivity(intent);
		}		
    }
	
	/**
	 * Offline, this behaves like the profile button. Online, it opens FriendsInvite when either
	 * social login flag is true, and UserAccount when neither is.
	 */
	private class InviteButtonRunnable implements Runnable { 
		
		@Override
		public void run() {
			if(!Utils.isNetworkUp()){
				MoroToast.makeText(R.string.not_available_offline, 0);
				return;
			}
			
            Intent intent;
    	    if(prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook")){
    	        intent = new Intent(context, FriendsInvite.class);
    	    }
    	    else{
    	       intent = new Intent(context, UserAccount.class);
    	    }
    	      
    	    startActivity(intent);
		}		
    }
	
	/**
	 * Handed to ShareAppSection in onCreate. It reads shareClickListener only when run, so the
	 * field initialiser is fine even though the listener is assigned later in onCreate.
	 */
	private Runnable shareRunnable = new Runnable(){
        public void run(){
		   shareClickListener.execute();
        }
   };
}

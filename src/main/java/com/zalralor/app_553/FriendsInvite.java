/*
 * Lists the share services from configuration. Tapping a row opens the friend invite list if the
 * user is logged into that service, or the account login screen if not. Row count and order both
 * come from confMan.getShareServices(), so a position maps to the same service in getView and in
 * onItemClick. onResume reloads each service's login state from preferences and redraws the list,
 * which picks an enabled or disabled icon per row. Returning from the login screen therefore shows
 * the new state. Names are matched case-insensitively, and names other than facebook, twitter,
 * weibo and renren get no text or icon and do nothing on tap.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;

public class FriendsInvite extends AbstractFragmentListActivity {

    public static final String TAG = FriendsInvite.class.getName();

    private FriendsInviteAdapter listAdapter;
    private PreferenceManager prefMan;

    /**
     * Cached login flags, refreshed in onResume and read by both the adapter and the click
     * handler.
     */
    private boolean isLoggedInFacebook;
    private boolean isLoggedInTwitter;
    private boolean isLoggedInWeibo;
    private boolean isLoggedInRenren;		

    //Drawables
    private Drawable twitterIcon;
    /**
     * Each service has an enabled and a disabled icon, both loaded once in initDrawables. The row
     * shows one of them according to its login flag.
     */
    private Drawable twitterIconDisabled;
    private Drawable facebookIcon;
    private Drawable facebookIconDisabled;
    private Drawable weiboIcon;
    private Drawable weiboIconDisabled;
    private Drawable renrenIcon;
    private Drawable renrenIconDisabled;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.list);

	prefMan = new PreferenceManager();

	// The icons are loaded here, before the adapter is created and binds any rows.
	initDrawables();
	configActionBar(getString(R.string.find_friends));
	ViewBuilder.windowBackground(findViewById(R.id.window_container));
	super.initBackground();
	// Rows come straight from configuration with nothing to load, so the large progress indicator
	// is hidden at once.
	findViewById(R.id.progress_component_large).setVisibility(View.GONE);	
	listAdapter = new FriendsInviteAdapter(context);
	// Tells the adapter whether a background image is set, so that listViewRow can style rows to
	// match.
	listAdapter.setListHasBackground(hasBackgroundImage());
	ViewBuilder.listView(getListView(), listAdapter, this);
    }

    @Override
    protected void onResume() {
	super.onResume();

	// Refresh the login state of each account
	isLoggedInFacebook = prefMan.getBooleanPreference("isLoggedInFacebook");
	isLoggedInTwitter = prefMan.getBooleanPreference("isLoggedInTwitter");	
	// Weibo and Renren are judged by a token key and an expiry key through isLoggedIn, not by a
	// stored boolean.
	isLoggedInWeibo = prefMan.isLoggedIn("weibo_token", "weibo_exp");
	isLoggedInRenren = prefMan.isLoggedIn("renren_token", "renren_exp");

	// Redraws rows so the icons match the refreshed flags.
	listAdapter.notifyDataSetChanged();
    }

    private void launchInvite(String accountType){
	Intent intent = new Intent(context, FriendsInviteList.class);
	intent.putExtra(IntentExtras.get("accountType"), accountType);
	// Passes this screen's title along with the account type.
	intent.putExtra(IntentExtras.get("title"), title);
	startActivity(intent);
    }

    private void launchAccountLogin(String accountType){
	Intent intent = new Intent(context, SocialAccounts.class);
	intent.putExtra(IntentExtras.get("accountType"), accountType);
	startActivity(intent);
    }	

    @Override
    protected String getBackgroundImageUrl() {
	return confMan.getTopuserBackgroundUrl();
    }	

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	// Uses the same list and index as getView, so the tapped row and the chosen service agree.
	String socialService = confMan.getShareServices().get(position);
	if ("facebook".equalsIgnoreCase(socialService)){
	    if(isLoggedInFacebook){
		launchInvite("facebook");
	    }else{
		launchAccountLogin("facebook");
	    }

	} else if ("twitter".equalsIgnoreCase(socialService)) {	    			
	    if(isLoggedInTwitter){
		launchInvite("twitter");
	    }else{
		launchAccountLogin("twitter");	    				    				
	    }

	} else if ("weibo".equalsIgnoreCase(socialService)) {    			
	    if(isLoggedInWeibo){
		launchInvite("weibo");
	    }else{
		launchAccountLogin("weibo");	    				    				
	    }

	}else if ("renren".equalsIgnoreCase(socialService)) {

	    if(isLoggedInRenren){
		launchInvite("renren");
	    }else{
		launchAccountLogin("renren");
	    }
	}
    }

    private class FriendsInviteAdapter extends AbstractListAdapter {

	public FriendsInviteAdapter(Context context) {
	    super(context);			
	}		

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    ActionRowViewHolder holder;
	    View rowView = convertView;

	    // A new row is inflated and its views are cached in an ActionRowViewHolder tag. A recycled
	    // row reuses that holder.
	    if (convertView == null) {		
		rowView = mInflater.inflate(R.layout.action_row, parent, false);

		holder = new ActionRowViewHolder();		
		holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);		
		holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);		

		rowView.setTag(holder);
	    } else {
		holder = (ActionRowViewHolder) rowView.getTag();
	    }

	    // Names that match none of the branches below leave the row's text and icon untouched.
	    String socialService = confMan.getShareServices().get(position);
	    if ("twitter".equalsIgnoreCase(socialService)) {
		ViewBuilder.titleText(holder.actionText, context.getString(R.string.twitter));
		holder.actionText.setTextSize(12);
		if(isLoggedInTwitter){
		    holder.actionIcon.setImageDrawable(twitterIcon);				
		}else{
		    holder.actionIcon.setImageDrawable(twitterIconDisabled);				
		}				

	    } else if ("facebook".equalsIgnoreCase(socialService)) {
		ViewBuilder.titleText(holder.actionText, context.getString(R.string.facebook));
		holder.actionText.setTextSize(12);
		if(isLoggedInFacebook){
		    holder.actionIcon.setImageDrawable(facebookIcon);				
		}else{
		    holder.actionIcon.setImageDrawable(facebookIconDisabled);				
		}

	    } else if ("weibo".equalsIgnoreCase(socialService)) {
		ViewBuilder.titleText(holder.actionText, context.getString(R.string.weibo));
		holder.actionText.setTextSize(12);
		if(isLoggedInWeibo){
		    holder.actionIcon.setImageDrawable(weiboIcon);				
		}else{
		    holder.actionIcon.setImageDrawable(weiboIconDisabled);				
		}

	    }else if ("renren".equalsIgnoreCase(socialService)) {
		ViewBuilder.titleText(holder.actionText, context.getString(R.string.renren));
		holder.actionText.setTextSize(12);
		if(isLoggedInRenren){
		    holder.actionIcon.setImageDrawable(renrenIcon);				
		}else{
		    holder.actionIcon.setImageDrawable(renrenIconDisabled);				
		}
	    }		

	    rowView.setPadding(10, 6, 12, 6);				

	    // Apply the list row styling
	    ViewBuilder.listViewRow(rowView, position, hasBackgroundImage(), holder.rightArrow);

	    return rowView;
	}
	
	@Override
	public int getCount() {
	    // The row count is the size of the configured service list, and positions in getView and
	    // onItemClick index into that same list.
	    return confMan.getShareServices().size();
	}		
    }

    /**
     * Called from onCreate before the adapter exists, so every icon is ready when the first row
     * binds.
     */
    private void initDrawables() {
	twitterIcon = context.getResources().getDrawable(R.drawable.twitter);
	twitterIconDisabled = context.getResources().getDrawable(R.drawable.twitter_disabled);		
	facebookIcon = context.getResources().getDrawable(R.drawable.facebook);
	facebookIconDisabled = context.getResources().getDrawable(R.drawable.facebook_disabled);
	weiboIcon = context.getResources().getDrawable(R.drawable.weibo);
	weiboIconDisabled = context.getResources().getDrawable(R.drawable.weibo_disabled);
	renrenIcon = context.getResources().getDrawable(R.drawable.renren);
	renrenIconDisabled = context.getResources().getDrawable(R.drawable.renren_disabled);		
    }	
}

/*
 * Shows a help screen: a header, themed sections with icons and text for points and badges, and a
 * share-app section. Some backgrounds change when hasBackgroundImage() is true. The share section
 * runs shareRunnable, which calls execute() on a share listener set up with the app name and a
 * default message body.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.ShareAppSection;

public class TopUsersHelp extends
		AbstractFragmentActivity  {
	
	public static final String TAG = TopUsersHelp.class.getName();
	
	private OnShareClickListener shareClickListener;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_users_help);
        
        configActionBar(getString(R.string.help));
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
        HeaderTextView useApp = (HeaderTextView)findViewById(R.id.use_app_header);
        useApp.setText(getString(R.string.use_this_app));
        
        RelativeLayout useThisSection = (RelativeLayout)findViewById(R.id.use_this_app_container);
        // Picks the ThemeManager drawable variant with the extra numeric argument when a
        // background image is present.
        if (hasBackgroundImage())
        	useThisSection.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));
        else
        	useThisSection.setBackgroundDrawable(ThemeManager.getListColorStates(1, false));
        
        RelativeLayout earnPoints = (RelativeLayout)findViewById(R.id.earn_points_container);
        earnPoints.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
        
        ImageView earnPointsImg = (ImageView)findViewById(R.id.earn_points_icon);
        earnPointsImg.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.points_icon, false));
        
        TextView earnPointsTxt = (TextView)findViewById(R.id.earn_points_txt);
		ViewBuilder.bodyText(earnPointsTxt, getString(R.string.earn_points_desc));
		
		RelativeLayout earnBadges = (RelativeLayout)findViewById(R.id.earn_badges_container);
        earnBadges.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
        
        ImageView earnBadgesImg = (ImageView)findViewById(R.id.earn_badges_icon);
        earnBadgesImg.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.achievement_icon, false));
        
        TextView earnBadgesTxt = (TextView)findViewById(R.id.earn_badges_txt);
		ViewBuilder.bodyText(earnBadgesTxt, getString(R.string.earn_badges_desc));
		
		
		// Built with a null callback, unlike TipCalculator, which passes itself.
		shareClickListener = new OnShareClickListener(confMan.getBandId(), null);
		shareClickListener.setItemTitle(confMan.getAppName());
		shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
		
		ShareAppSection section = (ShareAppSection)findViewById(R.id.share_app_section);
		section.setParentHasBackgroundImage(hasBackgroundImage());
		// The section gets shareRunnable, which looks up shareClickListener only when run, so the
		// listener set above must exist by then.
		section.init(shareRunnable);
    }
	
	private Runnable shareRunnable = new Runnable() {
		public void run() {
			shareClickListener.execute();
		}
	};
	
	
	/**
	 * Reuses confMan's more-background URL here, not the top-user URL that TopUsers returns.
	 */
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
}

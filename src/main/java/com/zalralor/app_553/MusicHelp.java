/*
 * Help page for the music section. onCreate fills the static help text, icons and backgrounds, and
 * the section background depends on whether a background image exists. It wires a share section to
 * an OnShareClickListener set up with the band id, app name and an email body. When request 203
 * returns while logged in with an account type, the share finishes on that network.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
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
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.ShareAppSection;

public class MusicHelp extends AbstractFragmentActivity {

    public static final String TAG = MusicHelp.class.getName();

    private PreferenceManager prefMan;
    private OnShareClickListener shareClickListener;
    /**
     * Delegates to shareClickListener, which is assigned in onCreate before section.init receives
     * this runnable; running it before then would find the field null.
     */
    private Runnable shareRunnable = new Runnable() {

        public void run() {
            shareClickListener.execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_help);
        prefMan = new PreferenceManager();

        configActionBar(getString(R.string.help));
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        HeaderTextView useApp = (HeaderTextView) findViewById(R.id.use_app_header);
        useApp.setText(getString(R.string.use_this_app));

        RelativeLayout useThisSection = (RelativeLayout) findViewById(R.id.use_this_app_container);
        // With a background image the list states are built with the extra argument 170; without
        // one, the two-argument variant is used.
        if (hasBackgroundImage()) {
            useThisSection.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));
        } else {
            useThisSection.setBackgroundDrawable(ThemeManager.getListColorStates(1, false));
        }

        TextView purchaseTracksDesc = (TextView) findViewById(R.id.purchase_track_desc);
        ViewBuilder.bodyText(purchaseTracksDesc, getString(R.string.purchase_app_desc));

        RelativeLayout purchaseTracks = (RelativeLayout) findViewById(R.id.purchase_track_container);
        purchaseTracks.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());

        ImageView purchaseTracksIcon = (ImageView) findViewById(R.id.purchase_track_icon);
        purchaseTracksIcon.setImageResource(R.drawable.green_circle_checkmark2x);

        TextView purchaseTracksTxt = (TextView) findViewById(R.id.purchase_track_txt);
        ViewBuilder.bodyText(purchaseTracksTxt, getString(R.string.purchase_app_txt));

        shareClickListener = new OnShareClickListener(confMan.getBandId());
        shareClickListener.setItemTitle(confMan.getAppName());
        // The email body is built from an empty string argument.
        shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));

        ShareAppSection section = (ShareAppSection) findViewById(R.id.share_app_section);
        section.setParentHasBackgroundImage(hasBackgroundImage());
        section.init(shareRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppContext.setCurrentActivity(this);
        switch (requestCode) {
        case 203:
            // All three checks must pass: logged in, result intent present, and it carries an
            // account type; an empty type is ignored too.
            if (prefMan.isLoggedIn() && data != null && data.hasExtra(IntentExtras.get("accountType"))) {
                String shareType = data.getStringExtra(IntentExtras.get("accountType"));
                if (!Utils.isEmpty(shareType)) {
                    shareClickListener.socialShare(shareType);
                }
            }
        }
    }

    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getMoreBackgroundUrl();
    }

}

/*
 * Builds the signed-in user's profile screen: a header with picture, nickname, points and rank, a
 * status line, recent badges, linked social accounts, stats, messages, check-ins and friends
 * counts. onCreate binds every view and prepares the theme drawables. onResume calls
 * getUserProfile, which either posts dataReady at once or asks DataAccess for the profile with
 * this activity as the callback. onDataReady stores the model and posts dataReady to the handler,
 * so view work runs on the handler's thread and picks either the sign-in panel or the full
 * content. The shared rowCount counter gives rows in every table their alternating shade. Status
 * edits go from a managed dialog into statusText, then through a background post in postStatus,
 * and back to the screen via statusPosted.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.BadgesModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.UserProfileModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Both login callbacks reload the profile, so signing in or out through another screen redraws
 * this one with the matching layout.
 */
public class UserAccount extends AbstractFragmentTabActivity implements OnUserActionLogin {
	public static final String TAG = UserAccount.class.getName();
	
	/**
	 * Set together with dataModel and badgesModel in onDataReady; a null item makes dataReady show
	 * the sign-in panel instead of the profile.
	 */
	protected DataRow item;
	protected UserProfileModel dataModel;
	protected BadgesModel badgesModel;
	
	protected LayoutInflater mInflater;
	
	protected PreferenceManager prefMan;

	private TextView nickname;
	protected TextView youLabel;
	private TextView activeText;
	protected TextView accountsMessage;
	private TextView status;
	private TextView moreLabel;
	private TextView loginInfo; 
	
	private HeaderTextView badgesLabel;
	private TextView badgesTitle;
	protected HeaderTextView friendsLabel;
	protected HeaderTextView socialLabel;
	private HeaderTextView login;
    private HeaderTextView statsLabel;
    
	private TextView recentActivity;
	private ThreadedImageView thumb;
	private ImageView statusIcon;
	private ImageView recentActivityIcon;
	
	private LinearLayout scoreWrapper;
	private LinearLayout statusWrapper;
	private LinearLayout loginWrapper;
	private LinearLayout headerWrapper;
	private LinearLayout badgesGalleryWrapper;
	private LinearLayout badgesIconsWrapper;
	private LinearLayout statusInner;
	
	private RelativeLayout headerDivider;
	protected RelativeLayout progress;
	
	protected TableLayout friendsTable;
	protected TableLayout inviteTable;
	protected TableLayout msgTable;
	private TableLayout statsTable;
	private TableLayout badgesTable;
	private TableLayout loginTable;
	protected TableLayout socialTable;
	private EditText statusEdit;
	private ScrollView scrollWrapper;

	/**
	 * This class does not reassign it; it is the value sent as the userId extra when the full
	 * badges list is opened.
	 */
	protected String userId = "0";
	protected String deviceId;
	/**
	 * Set equal to deviceId in onCreate, so the ownership checks in populateRecentBadges and
	 * onCreateOptionsMenu pass unless a subclass changes one of them.
	 */
	protected String userGuid;
	/**
	 * Set to USER_ACCOUNT in onCreate and compared by reference in several places to decide
	 * own-account behaviour such as the status prompt, badge previews and the settings menu item.
	 */
	protected String type;
	
	/**
	 * Written by the dialog's Post button on the UI thread, read by the posting thread and then by
	 * statusPosted to update the visible status.
	 */
	private String statusText;
	
	public static final int DIALOG_UPDATE_STATUS = 0;
	/**
	 * Incremented for accountsMessage, activeText and every row built by getTableRow, and never
	 * reset here; its parity picks the even or odd background, so shading continues across tables
	 * and across reloads.
	 */
	protected int rowCount = 0;
	/**
	 * False until the first dataReady finishes; while false, loads show the large progress
	 * overlay, afterwards only the title-bar spinner.
	 */
	private boolean initialized;
	
	/**
	 * Built once by initDrawables and shared by views created later, so initDrawables has to run
	 * before any content is populated.
	 */
	protected StateListDrawable tableRowBackgroundEven;
	protected StateListDrawable tableRowBackgroundOdd;
	protected LayerDrawable twotoneBoxBackground;
	protected GradientDrawable twotoneBoxOverlay;
	protected int defaultColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws when
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.user_account);

		// The device id doubles as the user guid and is also the key used for the friends list
		// URLs.
		deviceId = confMan.getDeviceId();
		userGuid = deviceId;
		
		serviceUrl = confMan.getUserAccountUrl();
		type = AppSections.USER_ACCOUNT;
		
		prefMan = new PreferenceManager();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		// The spinner is switched off at start so only the large overlay appears during the first
		// load.
		setProgressBarIndeterminateVisibility(Boolean.FALSE);

		// Keeps a title supplied by the superclass and falls back to the "my profile" string when
		// it is empty.
		title = Utils.isEmpty(title) ? getString(R.string.my_profile) : title;
		configActionBar();

		ViewBuilder.windowBackground(findViewById(R.id.window));
		super.initBackground();
		initDrawables();

		login = (HeaderTextView) findViewById(R.id.login_label);
		login.setText(getString(R.string.sign_into_account));
		loginWrapper = (LinearLayout) findViewById(R.id.login_wrapper);
		
		scrollWrapper = (ScrollView) findViewById(R.id.content_scroller);
		headerWrapper = (LinearLayout) findViewById(R.id.header_wrapper);
		headerDivider = (RelativeLayout) findViewById(R.id.header_divider);
		
		scoreWrapper = (LinearLayout) findViewById(R.id.score_wrapper);
		
		badgesGalleryWrapper = (LinearLayout) findViewById(R.id.badges_wrapper);
		badgesIconsWrapper = (LinearLayout) findViewById(R.id.badges_icons_wrapper);

		recentActivity = (TextView) findViewById(R.id.recent_activity);
		recentActivity.setTextColor(ThemeManager.getListTextColorInfo());
		recentActivity.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
		
		recentActivityIcon = (ImageView) findViewById(R.id.recent_activity_icon);

		thumb = (ThreadedImageView) findViewById(R.id.thumb);
		// Sets the picture to a 100 by 100 size with rounded corners; the image URL is only set
		// later in populateContent.
		thumb.init(null, null, 100, 100);
		thumb.setRoundedCorner(12f);
		nickname = (TextView) findViewById(R.id.nickname);
		nickname.setTextColor(ThemeManager.getListTextColorTitle());
		
		youLabel = (TextView) findViewById(R.id.you_label);
		youLabel.setTextColor(ThemeManager.getListTextColorTitle());

		activeText = (TextView) findViewById(R.id.active_text);
		activeText.setTextColor(ThemeManager.getListTextColorInfo());
		activeText.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);

		statusWrapper = (LinearLayout) findViewById(R.id.status_wrapper);
		statusInner = (LinearLayout) findViewById(R.id.status_inner);
		status = (TextView) findViewById(R.id.status);
		status.setTextColor(ThemeManager.getListTextColorTitle());
		statusIcon = (ImageView) findViewById(R.id.status_icon);
		msgTable = (TableLayout) findViewById(R.id.msg_table);
		
		badgesLabel = (HeaderTextView) findViewById(R.id.badges_label);
		badgesTitle = (TextView) findViewById(R.id.badges_title);
		badgesTable = (TableLayout) findViewById(R.id.badges_table);
		
		friendsLabel = (HeaderTextView) findViewById(R.id.friends_label);
		inviteTable = (TableLayout) findViewById(R.id.invite_table);
		friendsTable = (TableLayout) findViewById(R.id.friends_table);
		
		socialLabel = (HeaderTextView) findViewById(R.id.social_label);
		socialTable = (TableLayout) findViewById(R.id.social_table);
		
		accountsMessage = (TextView) findViewById(R.id.accounts_message);
		accountsMessage.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
		// The post-increment gives this message rowCount 0 on a fresh activity and leaves rowCount
		// at 1 for the next row.
		if (hasBackgroundImage()) {
			accountsMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, 170, true));
		} else {
			accountsMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, true));
		}
		
		statsLabel = (HeaderTextView) findViewById(R.id.stats_label);
		statsTable = (TableLayout) findViewById(R.id.stats_table);
		moreLabel = (TextView) findViewById(R.id.more_label);

		super.initTabHost();	
		
		// Add a hidden dummy tab so the tab host has a tab to show the content with
		TabView dummy = new TabView(this);
		dummy.setVisibility(View.GONE);
		dummy.init("dummy", 0);
		// The activity itself is passed as the tab's content source, and the hidden indicator
		// keeps the tab bar from showing.
		mTabHost.addTab(mTabHost.newTabSpec("dummy").setIndicator(dummy).setContent(this));
	}
	
	/**
	 * When not logged in and the type differs from USER_PROFILE, no request is made and dataReady
	 * runs straight away, where the logged-out check selects the sign-in panel. Otherwise isFresh
	 * is passed on to DataAccess, which later calls onDataReady or onDataError.
	 */
	protected void getUserProfile(boolean isFresh) {
		if (!prefMan.isLoggedIn() && type != AppSections.USER_PROFILE) {
			handler.post(dataReady);
		} else {
			if (!initialized) {
				progress.setVisibility(View.VISIBLE);
			} else {
				setProgressBarIndeterminateVisibility(true);
			}
			DataAccess.getInstance().getData(serviceUrl, isFresh, type, this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads with isFresh true on every resume, so changes made on the settings, social
		// account or messages screens show up on return.
		getUserProfile(true);
	}
	
	@Override
	public void onDataError(Exception e) {
		// Only hides both progress indicators; whatever content was shown before stays in place.
		handler.post(onError);
	}

	@Override
	public void onDataReady(Object data) {
		// May be called off the UI thread, so it only stores the model fields and leaves all view
		// changes to dataReady on the handler.
		dataModel = (UserProfileModel) data;
		item = dataModel.getData();
		badgesModel = dataModel.getBadgesDataModel();
		handler.post(dataReady);
	}
	
	/**
	 * Runs on the handler thread after a load or when getUserProfile skips the request; it is the
	 * single place that switches between the sign-in panel and the profile.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			if (item == null || !prefMan.isLoggedIn()) {
				scrollWrapper.setVisibility(View.GONE);
				loginWrapper.setVisibility(View.VISIBLE);
				loginWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));

				loginTable = (TableLayout) findViewById(R.id.login_table);
				// isSocial false leaves out the Foursquare row, so the sign-in panel lists only
				// the share services plus Renren.
				populateSocialTable(loginTable, false);
				socialLabel.setText(getString(R.string.sign_into_account));

				loginInfo = (TextView) findViewById(R.id.account_login_info);
				loginInfo.setTextColor(ThemeManager.getListTextColorInfo());
				loginInfo.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
			} else {
				populateContent();
				populateAccountContent();
			}
			// Both indicators are cleared since either one may have been shown, depending on
			// initialized.
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
			// Forces onCreateOptionsMenu to run again so the settings item follows the new login
			// state.
			invalidateOptionsMenu();
			initialized = true;
		}
	};
	private Runnable onError = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * The network request runs on its own thread because Android forbids network calls on the main
	 * thread; the title spinner stays on until statusPosted runs.
	 */
	private void postStatus() {
		setProgressBarIndeterminateVisibility(true);
		
		Thread postThread = new Thread(StringHelper.build(TAG, "->", "postStatus()")) {
			@Override
			public void run() {
				String statusUrl = confMan.getStatusPostUrl();

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("status", statusText));

				HttpClient httpClient = HttpClient.getInstance(context);
				httpClient.postRequest(statusUrl, params);
				// statusPosted runs after postRequest returns and shows the text entered locally
				// rather than anything read back from the server.
				handler.post(statusPosted);
			}
		};
		postThread.start();
	}

	private Runnable statusPosted = new Runnable() {
		public void run() {
			// An empty post puts the "enter status" prompt back in place of the status text.
			if (Utils.isEmpty(statusText)) {
				status.setText(R.string.enter_status);
			} else {
				status.setText(statusText);
			}
			setProgressBarIndeterminateVisibility(false);
		}
	};
	
	public void onUserLoginSuccessfully(String p_deviceId) {
		getUserProfile(true);
	}
	
	public void onUserLogoutSuccessfully(String p_deviceId) {
		getUserProfile(true);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	/**
	 * Index 0 and 1 give the even and odd row states; the variant with the extra argument is used
	 * when a background image is present, matching the choice made for accountsMessage.
	 */
	private void initDrawables() {
		if (hasBackgroundImage()) {
			tableRowBackgroundEven = ThemeManager.getListColorStates(0, 170, false);
			tableRowBackgroundOdd = ThemeManager.getListColorStates(1, 170, false);
		} else {
			tableRowBackgroundEven = ThemeManager.getListColorStates(0, false);
			tableRowBackgroundOdd = ThemeManager.getListColorStates(1, false);
		}
		twotoneBoxOverlay = ThemeManager.getTwoToneBoxBackgroundColor(true);
		twotoneBoxBackground = ThemeManager.getCalendarBoxBackground();
		// Used as fill, border and stroke colour of the rounded "you" badge in
		// populateAccountContent.
		defaultColor =  ThemeManager.getListTextColorInfo().getDefaultColor();
	}
	
	/**
	 * The 2-pixel spacer gives the otherwise empty row its height, so the divider drawable shows
	 * as a thin line.
	 */
	protected void addTableDivider(TableLayout table) {
		TableRow dividerRow = new TableRow(context);
		dividerRow.setBackgroundDrawable(listDivider);
		TextView spacer = new TextView(context);
		spacer.setHeight(2);
		dividerRow.addView(spacer);
		table.addView(dividerRow);
	}

	/**
	 * Runs on every successful load, which is why each table and wrapper it fills is cleared
	 * first.
	 */
	protected void populateContent() {
		loginWrapper.setVisibility(View.GONE);
		scrollWrapper.setVisibility(View.VISIBLE);
		headerWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));

		String created = item.getValue("created");
		activeText.setText(String.format(getString(R.string.active_since), created));
		// rowCount 1 on the first load gives 1 % 2 == 1, so activeText gets the even drawable; a
		// reload starting at an even count gives it the odd one.
		if(rowCount++ % 2 == 0) {
			activeText.setBackgroundDrawable(tableRowBackgroundOdd);
		} else {
			activeText.setBackgroundDrawable(tableRowBackgroundEven);
		}

		String url = item.getValue("profile_image");
		// The overlay is set before the URL so it is in place when the threaded load finishes.
		thumb.setChildImage(R.drawable.icon_overlay);
		thumb.setImageUrl(url);
		nickname.setText(item.getValue("nickname"));
		nickname.setSelected(true);
		
		if(!Utils.isEmpty(item.getValue("activity"))) {
			recentActivity.setText(item.getValue("activity"));
		} else {
			recentActivity.setText(R.string.no_activity);
		}
		recentActivityIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(R.drawable.activity_icon_small, true));
		// Cleared first because each load adds a fresh points box and rank box.
		scoreWrapper.removeAllViews();
		scoreWrapper.addView(getTwoToneView(getString(R.string.points).toLowerCase(),
												StringHelper.formatCount(item.getValue("total_points"))));
		scoreWrapper.addView(getTwoToneView(getString(R.string.rank).toLowerCase(),
												StringHelper.formatCount(item.getValue("rank"))));
		headerDivider.setBackgroundDrawable(listDivider);		

		statusWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));
		statusInner.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		statusIcon.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.update_status_icon, false));
		statusIcon.setVisibility(View.VISIBLE);
		// An empty status shows the prompt on the own-account screen; any other type hides the
		// status block and the divider above it.
		if (Utils.isEmpty(item.getValue("status"))) {
			if (AppSections.USER_ACCOUNT.equals(type)) {
				status.setText(R.string.enter_status);
			} else {
				headerDivider.setVisibility(View.GONE);
				statusWrapper.setVisibility(View.GONE);
			}
		} else {
			status.setText(item.getValue("status"));
		}

		String totBadges = item.getValue("total_badges");
		// The badges section appears only when badges are enabled in config and total_badges is
		// neither empty nor "0".
		if (confMan.hasBadges() && !Utils.isEmpty(totBadges) && !"0".equals(totBadges)) {
			badgesLabel.setText(getString(R.string.badges));
			populateRecentBadges();	
			badgesTable.removeAllViews();
			
			// With badges_count "3" and total_badges "20" the row reads "3", a space, the
			// localized "of", a space and "20".
			StringBuffer value = new StringBuffer();
			value.append(item.getValue("badges_count")).append(" ").append(getString(R.string.of)).append(" ")
					.append(totBadges);
			TableRow badgesRow = getTableRow(R.drawable.achievement_icon, R.string.total_badges, value.toString(), true,
					true, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, Badges.class);
					intent.putExtra(IntentExtras.get("userId"), userId);
					startActivity(intent);
				}
			});
			// The divider goes in before the row, so the table opens with a line above the total
			// badges row.
			addTableDivider(badgesTable);
			badgesTable.addView(badgesRow);
			
			badgesLabel.setVisibility(View.VISIBLE);
			badgesTable.setVisibility(View.VISIBLE);
		} else {
			badgesLabel.setVisibility(View.GONE);
			badgesTable.setVisibility(View.GONE);
			badgesGalleryWrapper.setVisibility(View.GONE);
		}
		
		populateSocialTable(socialTable, true);
		socialLabel.setText(getString(R.string.accounts));
		
		// Five stat rows with a divider between each pair and none after the last; none of them is
		// clickable.
		statsTable.removeAllViews();
		statsLabel.setText(getString(R.string.my_stats));
    	statsTable.addView(getTableRow(R.drawable.points_icon, R.string.points, item.getValue("total_points"), false, true, null));
    	addTableDivider(statsTable);
    	statsTable.addView(getTableRow(R.drawable.comment_icon, R.string.comments, item.getValue("total_comments"), false, true, null));
		addTableDivider(statsTable);
    	statsTable.addView(getTableRow(R.drawable.like_icon, R.string.likes, item.getValue("total_likes"), false, true, null));
		addTableDivider(statsTable);
    	statsTable.addView(getTableRow(R.drawable.comment_icon, R.string.fan_wall_posts, item.getValue("total_fanwall"), false, true, null));
		addTableDivider(statsTable);
    	statsTable.addView(getTableRow(R.drawable.share_icon, R.string.shares, item.getValue("total_shared"), false, true, null));
    	
    	moreLabel.setText(getString(R.string.more));
	}
	
	/**
	 * Fills the parts only shown for the viewer's own account: the "you" badge, the status editor,
	 * messages, check-ins and friends.
	 */
	private void populateAccountContent() {
    	youLabel.setText(getString(R.string.you).toUpperCase());
    	youLabel.setSelected(true);
    	youLabel.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7.0f, defaultColor, 1, 255));
    	
		// showDialog creates the dialog through onCreateDialog the first time and reuses the same
		// instance on later clicks.
		statusInner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_UPDATE_STATUS);
			}
		});

		// Each check-in row is added only when that service's login preference is set, and each
		// gets a divider before it.
		msgTable.removeAllViews();
		if (prefMan.getBooleanPreference("isLoggedInFoursquare")) {
			TableRow checkinRow = getTableRow(R.drawable.foursquare, R.string.checkin_with_foursquare, " ", true, false, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, Venues.class);
					intent.putExtra(IntentExtras.get("type"), "foursquare");
					startActivity(intent);
				}
			}); 
			addTableDivider(msgTable);
			msgTable.addView(checkinRow);
		}
		
		if (prefMan.getBooleanPreference("isLoggedInFacebook")) {
			TableRow checkinRow = getTableRow(R.drawable.facebook, R.string.checkin_with_facebook, " ", true, false, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, Venues.class);
					intent.putExtra(IntentExtras.get("type"), "facebook");
					startActivity(intent);
				}
			});
			addTableDivider(msgTable);
			msgTable.addView(checkinRow);
		}
		
		TableRow msgRow = getTableRow(R.drawable.comment_icon, R.string.messages, item.getValue("total_messages"), true, true, new Runnable() {
			public void run() {
				Intent intent = new Intent(context, Messages.class);
				intent.putExtra(IntentExtras.get("title"), getString(R.string.messages));
				startActivity(intent);
			}
		});
		addTableDivider(msgTable);
		msgTable.addView(msgRow);
		
		friendsLabel.setText(getString(R.string.friends));
		inviteTable.removeAllViews();		
		// A null value leaves the right-hand text as the layout defines it.
		TableRow friendsRow = getTableRow(R.drawable.invite_icon, R.string.invite_friends, null, true, true, new Runnable() {
			public void run() {
				Intent intent = new Intent(context, FriendsInvite.class);
				startActivity(intent);
			}
		});
		inviteTable.addView(friendsRow);
		
		addTableDivider(inviteTable);
		friendsTable.removeAllViews();
		// A nonzero count gives a clickable row with an arrow that opens FriendsList for this
		// device; an empty or "0" count gives a plain row with no arrow and no action. Followers
		// and blocked follow the same pattern and also pass edit "false".
		if (!Utils.isEmpty(item.getValue("following")) && !"0".equals(item.getValue("following"))) {
			friendsRow = getTableRow(null, R.string.friends_following,
										item.getValue("following"), true, false, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, FriendsList.class);
					String friendsFollowingUrl = confMan.getFriendsFollowingListUrl(deviceId);
					intent.putExtra(IntentExtras.get("url"), friendsFollowingUrl);
					intent.putExtra(IntentExtras.get("title"), getString(R.string.friends_following));
					startActivity(intent);
				}
			});
		} else {
			friendsRow = getTableRow(null, R.string.friends_following,
										item.getValue("following"), false, false, null);
		}
		friendsTable.addView(friendsRow);
		
		addTableDivider(friendsTable);
		if (!Utils.isEmpty(item.getValue("followers")) && !"0".equals(item.getValue("followers"))) {
			friendsRow = getTableRow(null, R.string.friends_followers,
										item.getValue("followers"), true, false, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, FriendsList.class);
					String friendsFollowersUrl = confMan.getFriendsFollowersListUrl(deviceId);
					intent.putExtra(IntentExtras.get("url"), friendsFollowersUrl);
					intent.putExtra(IntentExtras.get("edit"), "false");
					intent.putExtra(IntentExtras.get("title"), getString(R.string.friends_followers));
					startActivity(intent);
				}
			});
		} else {
			friendsRow = getTableRow(null, R.string.friends_followers,
										item.getValue("followers"), false, false, null);
		}
		friendsTable.addView(friendsRow);
		
		addTableDivider(friendsTable);
		if (!Utils.isEmpty(item.getValue("blocked")) && !"0".equals(item.getValue("blocked"))) {
			friendsRow = getTableRow(null, R.string.friends_blocked,
										item.getValue("blocked"), true, false, new Runnable() {
				public void run() {
					Intent intent = new Intent(context, FriendsList.class);
					String friendsFollowingUrl = confMan.getFriendsBlockedListUrl(deviceId);
					intent.putExtra(IntentExtras.get("url"), friendsFollowingUrl);
					intent.putExtra(IntentExtras.get("edit"), "false");
					intent.putExtra(IntentExtras.get("title"), getString(R.string.friends_blocked));
					startActivity(intent);
				}
			});
		} else {
			friendsRow = getTableRow(null, R.string.friends_blocked,
										item.getValue("blocked"), false, false, null);
		}
		friendsTable.addView(friendsRow);
	}
	
	/**
	 * Each badge icon gets its own listener holding that badge's id, which is passed as the guid
	 * extra to the preview screen.
	 */
	private class OnRecentBadgesClickListener implements View.OnClickListener {
		private String badgeId;
		
		public OnRecentBadgesClickListener(String badgeId) {
			this.badgeId = badgeId;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, BadgesPreview.class);
			intent.putExtra(IntentExtras.get("guid"), badgeId);
			startActivity(intent);
		}
	}
	
	/**
	 * Fills the horizontal strip of recent badge icons; with no model or a zero count both the
	 * strip and its title are hidden.
	 */
	private void populateRecentBadges() {
		if (badgesModel != null && badgesModel.getCount() > 0) {
			badgesIconsWrapper.removeAllViews();
			ArrayList<HashMap<String, Object>> badges = badgesModel.getAllBadges();
			
			if (!Utils.isEmpty(badges)) {
	 			for (HashMap<String, Object> badge : badges) {
	 				
	 				// Badges whose thumbnail entry is not a map are skipped entirely and add no
	 				// icon.
	 				if (badge.get("thumbnail_img") instanceof HashMap) { 
		 				@SuppressWarnings("unchecked")
		 				HashMap<String, Object> badgeUrls = (HashMap<String, Object>) ((HashMap) badge.get("thumbnail_img")).get("urls");
		 				String badgeUrl = "";
		 				// Only a String stored under "@1x" is used; anything else leaves badgeUrl
		 				// empty and the box is added with no image inside.
		 				Object obj = badgeUrls.get("@1x");
		 				if (obj instanceof String) {
		 					badgeUrl = (String) obj;
		 				}
		
		 				LinearLayout outterContainer = new LinearLayout(context);
		 				outterContainer.setPadding(0, 0, 20, 0);
		 				LinearLayout innerContainer = new LinearLayout(context);
		 				innerContainer.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		 				if (!Utils.isEmpty(badgeUrl)) {
							ThreadedImageView icon = new ThreadedImageView(context);
							icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							icon.init(null, null, 50, 50);
							icon.setImageUrl(badgeUrl);
							innerContainer.addView(icon);
		 				}
		 				
						innerContainer.setPadding(10, 10, 10, 10);
						// Single-badge previews are wired only on the own-account screen or when
						// the guid matches the device id.
						if (type == AppSections.USER_ACCOUNT || ((!Utils.isEmpty(userGuid) && userGuid.equals(deviceId)))) {
							innerContainer.setOnClickListener(new OnRecentBadgesClickListener((String) badge.get("badge_id")));
						}
		 				outterContainer.addView(innerContainer);
		 				badgesIconsWrapper.addView(outterContainer);
	 				}
	 				
	 				// Set inside the loop, so the gallery becomes visible only if at least one
	 				// badge had a map thumbnail.
	 				badgesGalleryWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));
	 				badgesGalleryWrapper.setVisibility(View.VISIBLE);

	 				badgesTitle.setText(getString(R.string.most_recent));
	 				badgesTitle.setTextColor(ThemeManager.getListTextColorTitle());
	 			}
	 			
	 			// A tap on the strip outside an icon's click area opens the full badges list; the
	 			// background is then forced transparent over the highlight.
	 			ViewBuilder.rowColorHighlight(badgesIconsWrapper, 0, false);
	 			badgesIconsWrapper.setBackgroundColor(Color.TRANSPARENT);
	 			badgesIconsWrapper.setOnClickListener(new View.OnClickListener() {
	 				
	 				@Override
	 				public void onClick(View v) {
	 					Intent intent = new Intent(context, Badges.class);
	 					intent.putExtra(IntentExtras.get("userId"), userId);
	 					startActivity(intent);
	 				}
	 			});
			} else {
				badgesGalleryWrapper.setVisibility(View.GONE);
				badgesTitle.setVisibility(View.GONE);
			}
		} else {
			badgesGalleryWrapper.setVisibility(View.GONE);
			badgesTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inflates a new box on each call, but sets the same two drawable instances on every box, so
	 * all boxes share them.
	 */
	private RelativeLayout getTwoToneView(String key, String value) {
		RelativeLayout twotoneLayout = (RelativeLayout) mInflater.inflate(R.layout.twotone_box_control, null);
		twotoneLayout.setPadding(7, 0, 7, 0);
		
		RelativeLayout innerLayout = (RelativeLayout) twotoneLayout.findViewById(R.id.twotone_control);
		innerLayout.setBackgroundDrawable(twotoneBoxBackground);
		innerLayout.setPadding(0, 0, 0, 0);
		
		TextView label = (TextView) twotoneLayout.findViewById(R.id.label);
		label.setTextColor(ThemeManager.getListTextColorInfo());
		label.setText(key);

		TextView valueText = (TextView) twotoneLayout.findViewById(R.id.value);
		valueText.setTextColor(ThemeManager.getListTextColorTitle());
		valueText.setText(value);
		
		ImageView bgColor = (ImageView) twotoneLayout.findViewById(R.id.background_color);
		bgColor.setBackgroundDrawable(twotoneBoxOverlay);
		
		return twotoneLayout;
	}
	
	/**
	 * Builds one themed row from an optional icon, a label string id, an optional right-hand
	 * value, an arrow flag, a tint flag and an optional tap action. A null iconId leaves the icon
	 * as the layout defines it.
	 */
	protected TableRow getTableRow(Integer iconId, Integer labelId, String value, boolean hasArrow, boolean tintIcon, Runnable action) {
		TableRow row = (TableRow) mInflater.inflate(R.layout.table_row, null);
		ImageView rowIcon = (ImageView) row.findViewById(R.id.icon);
		
		if (iconId != null) {
			if (tintIcon) {
				rowIcon.setImageDrawable(ThemeManager.getColoredBitmap(iconId, false));	
			} else {
				rowIcon.setImageResource(iconId);
			}
			rowIcon.setVisibility(View.VISIBLE);
		}
		
		TextView label = (TextView) row.findViewById(R.id.label);
		ViewBuilder.titleText(label, getString(labelId));
		label.setTextSize(12.0f);
		
		TextView rightCopy = (TextView) row.findViewById(R.id.right_copy);
		if (value != null) {
			ViewBuilder.infoText(rightCopy, value, true);	
		}
		ViewBuilder.RtlText(rightCopy);
		
		// The arrow needs the wider 14 right padding so the value text does not run into it.
		if (hasArrow) {
			rightCopy.setPadding(0, 0, 14, 0);
		} else {
			rightCopy.setPadding(0, 0, 7, 0);
		}
		
		ImageView rightArrow = (ImageView) row.findViewById(R.id.right_arrow);
		if (hasArrow) {
			rightArrow.setVisibility(View.VISIBLE);
		} else {
			rightArrow.setVisibility(View.GONE);
		}
		
		if (action != null) {
			List<View> selectables = new ArrayList<View>();
			selectables.add(label);
			selectables.add(rightCopy);
			ViewBuilder.rowColorHighlight(row, rowCount, hasBackgroundImage(), action, rightArrow);	
		} else {
			ViewBuilder.rowColorHighlight(row, rowCount, hasBackgroundImage(), action, rightArrow);
		}
		
		// Incremented after the highlight uses it, so a row built at count 4 takes the even shade
		// and the next row, at 5, the odd one.
		rowCount++;
		return row;
	}
	
	/**
	 * Twitter, Facebook and Weibo rows depend on the configured share services, Renren and
	 * Foursquare on the check-in services, and Foursquare only when isSocial is true. Each present
	 * service shows an enabled or disabled icon from its stored login state, and every row opens
	 * SocialAccounts whatever that state is.
	 */
	protected void populateSocialTable(TableLayout table, boolean isSocial) {
		table.removeAllViews();
		Runnable action;
		TableRow socialRow;
		if (confMan.getShareServices().contains(StringHelper.capitalize("twitter"))) {		
			action = new Runnable() {
				public void run() {
					launchSocialAccounts("twitter");
				}
			};
			if (!prefMan.getBooleanPreference("isLoggedInTwitter")) {
				socialRow = getTableRow(R.drawable.twitter_disabled, R.string.twitter, null, true, false, action); 
			} else {
				socialRow = getTableRow(R.drawable.twitter, R.string.twitter, null, true, false, action); 
			}
			table.addView(socialRow);
			addTableDivider(table);
		}

		if (confMan.getShareServices().contains(StringHelper.capitalize("facebook"))) {
			action =  new Runnable() {
				public void run() {
					launchSocialAccounts("facebook");
				}
			};
			if (!prefMan.getBooleanPreference("isLoggedInFacebook")) {
				socialRow = getTableRow(R.drawable.facebook_disabled, R.string.facebook, null, true, false, action); 
			} else {
				socialRow = getTableRow(R.drawable.facebook, R.string.facebook, null, true, false, action); 
			}
			table.addView(socialRow);
			addTableDivider(table);
		}

		if (confMan.getShareServices().contains(StringHelper.capitalize("weibo"))) {
			action =  new Runnable() {
				public void run() {
					launchSocialAccounts("weibo");
				}
			};
			// Weibo and Renren logins are checked through a token and expiry preference pair
			// instead of a boolean flag.
			if (prefMan.isLoggedIn("weibo_token", "weibo_exp")) {
				socialRow = getTableRow(R.drawable.weibo, R.string.weibo, null, true, false, action); 
			} else {
				socialRow = getTableRow(R.drawable.weibo_disabled, R.string.weibo, null, true, false, action); 
			}
			table.addView(socialRow);
			addTableDivider(table);
		}

		if (confMan.getCheckinServices().contains(StringHelper.capitalize("renren"))) {
			action =  new Runnable() {
				public void run() {
					launchSocialAccounts("renren");
				}
			};
			if (prefMan.isLoggedIn("renren_token", "renren_exp")) {
				socialRow = getTableRow(R.drawable.renren, R.string.renren, null, true, false, action); 
			} else {
				socialRow = getTableRow(R.drawable.renren_disabled, R.string.renren, null, true, false, action); 
			}
			table.addView(socialRow);
			addTableDivider(table);
		}

		if (confMan.getCheckinServices().contains(StringHelper.capitalize("foursquare")) && isSocial) {
			action =  new Runnable() {
				public void run() {
					launchSocialAccounts("foursquare");
				}
			};
			if (!prefMan.getBooleanPreference("isLoggedInFoursquare")) {
				socialRow = getTableRow(R.drawable.foursquare_disabled, R.string.foursquare, null, true, false, action);
			} else {
				socialRow = getTableRow(R.drawable.foursquare, R.string.foursquare, null, true, false, action);
			}
			// Foursquare is the last possible row, so no divider is added after it.
			table.addView(socialRow);
		}
	}
	
	private void launchSocialAccounts(String account) {
		Intent intent = new Intent(context, SocialAccounts.class);
		intent.putExtra(IntentExtras.get("accountType"), account);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings item is added only when the type is USER_ACCOUNT and the user is logged in;
		// the guid match alone is not enough because of the inner check.
		if ((type == AppSections.USER_ACCOUNT || (!Utils.isEmpty(userGuid) && userGuid.equals(deviceId))) && prefMan.isLoggedIn()) {
			
			if (type == AppSections.USER_ACCOUNT) {
				MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.settings),
						R.drawable.ab_settings_icon, new OnSettingsClickListener());
				menuHelper.addMenuOption(menu, moroMenuItem);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	private class OnSettingsClickListener extends MoroActionListener {
		@Override
		public void execute() {
			Intent intent = new Intent(UserAccount.this, UserSettings.class);
			// CLEAR_TOP reuses an existing settings screen in the task and drops the activities
			// above it instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (type == AppSections.USER_ACCOUNT) {
			menu.removeItem(3);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only DIALOG_UPDATE_STATUS is built; any other id returns null. The dialog stores its
	 * EditText in statusEdit, which the Post handler reads later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogView = null;
		
		switch (id) {
		case DIALOG_UPDATE_STATUS:
			
			dialogView = factory.inflate(R.layout.dialog_update_status, null);
			
			statusEdit = (EditText) dialogView.findViewById(R.id.status_edit);
			Button clearText = (Button) dialogView.findViewById(R.id.status_clear);
			clearText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					statusEdit.setText("");
				}
			});
			
			final AlertDialog statusUpdateDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.enter_status)
				.setView(dialogView)
				.setPositiveButton(R.string.post,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							statusText = statusEdit.getText().toString().trim();
							// Text that contains the prompt wording anywhere is dropped without
							// posting, so the placeholder cannot be sent as a status.
							if (statusText.indexOf(getString(R.string.enter_status)) < 0) {
								postStatus();
							}
						}
					})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Dismissing rather than removing keeps the dialog, so the next
								// showDialog reuses it with its last text.
								dismissDialog(DIALOG_UPDATE_STATUS);
							}
						}).create();
			
			statusEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The soft keyboard is forced visible as soon as the text field gains focus.
					if (hasFocus) {
						statusUpdateDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			
			dialog = statusUpdateDialog;
			break;
		}
		return dialog;
	}
}

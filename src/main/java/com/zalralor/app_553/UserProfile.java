/*
 * Shows one user's profile in two tabs, Info and Friends, and lets a logged-in viewer follow,
 * unfollow, message, block or unblock that user. onCreate reads the user id, builds the service
 * URL and hides the tab host. When onDataReady receives the loaded model, it posts
 * profileDataReady to the handler. That runnable fills the inherited content and then the
 * profile-specific sections. Each action sends a GET request on its own thread, stores the reply
 * string in a field, and posts a runnable that shows a toast. On success that runnable calls
 * getUserProfile(true), which repeats the same load-and-populate path.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UserProfileModel;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.BeveledImageButton;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MoroToast;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

/**
*
* Container activity representing a single user profile
*/
public class UserProfile extends UserAccount implements OnUserActionLogin {

	/**
	 * Used as the log tag in populateFriends and as the prefix of each background action thread's
	 * name.
	 */
	public static final String TAG_USER_PROFILE = UserProfile.class.getName();
	
	/**
	 * May be null when the activity has no support action bar, so every use checks it first.
	 */
	private ActionBar actionBar;
	
	private LinearLayout blockWrapper;
	private BeveledImageButton blockButton;
	private RelativeLayout buttonContainerRow;
	private BeveledImageButton followButton;
	private BeveledImageButton messageButton;
	
	private RelativeLayout footerDivider;
	
	private HeaderTextView followingLabel;
	private TableLayout followingTable;
	private TableLayout allFollowingTable;
	
	private HeaderTextView followersLabel;
	private TableLayout followersTable;
	private TableLayout allFollowersTable;
	
	/**
	 * Posted by onDataReady once item and dataModel are set, and run again after each successful
	 * action reloads the profile. Comparing guid with deviceId tells whether the viewer is looking
	 * at their own profile, and the title changes only then. The tab host hidden in onCreate is
	 * shown only now. The inherited populateContent runs before populateProfileContent, which
	 * relies on item, dataModel and userGuid already being set. Last, the progress indicators are
	 * hidden and the options menu is rebuilt.
	 */
	private Runnable profileDataReady = new Runnable() {
		public void run() {
			userGuid = item.getValue("guid");
			if(userGuid.equals(deviceId) && actionBar != null) {
				actionBar.setTitle(R.string.my_profile);
			}
		
			mTabHost.setVisibility(View.VISIBLE);
			populateContent();
			populateProfileContent();
			
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
			invalidateOptionsMenu();
		}
	};

	/**************************************************
	 ******************* LIFECYCLE ********************
	 **************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Runs the parent setup first, because this method uses extras, mTabHost, confMan and
		// listDivider and never assigns them itself.
		super.onCreate(savedInstanceState);
		
		if(extras != null) {
			// When no extras were passed, userId keeps whatever value it already had.
			userId = extras.getString(IntentExtras.get("userId"));
		}
		
		actionBar = getSupportActionBar();
		
		// Built from userId, so the extras must be read before this line.
		serviceUrl = confMan.getUserProfileUrl(userId);
		type = AppSections.USER_PROFILE;
		
		//Init profile views
		buttonContainerRow = (RelativeLayout) findViewById(R.id.button_container_wrapper);
		followButton = (BeveledImageButton) findViewById(R.id.follow_button);
		messageButton = (BeveledImageButton) findViewById(R.id.message_button);
		
		blockWrapper = (LinearLayout) findViewById(R.id.block_wrapper);
		blockButton = (BeveledImageButton) findViewById(R.id.block_button);
		
		followingLabel = (HeaderTextView) findViewById(R.id.following_label);
		followingTable = (TableLayout) findViewById(R.id.following_table);
		allFollowingTable = (TableLayout) findViewById(R.id.all_following_table);
		
		followersLabel = (HeaderTextView) findViewById(R.id.followers_label);
		followersTable = (TableLayout) findViewById(R.id.followers_table);
		allFollowersTable = (TableLayout) findViewById(R.id.all_followers_table);
		
		footerDivider = (RelativeLayout) findViewById(R.id.footer_divider);
		// The footer divider gets the shared list divider drawable but stays hidden until the
		// block section is shown.
		footerDivider.setBackgroundDrawable(listDivider);
		
		LinearLayout friendsTabContent = (LinearLayout) findViewById(R.id.friends_wrapper);
		friendsTabContent.setVisibility(View.VISIBLE);

		// Tab changes go to an OnTabChangedListener bound to this same tab host.
		mTabHost.setOnTabChangedListener(new OnTabChangedListener(mTabHost));
		
		//Info Tab
		TabView infoTabView = new TabView(this);
		// The second argument is the tab's index: 0 for Info here and 1 for Friends below.
		infoTabView.init(getString(R.string.user_info), 0);
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.user_info)).setIndicator(infoTabView).setContent(R.id.userinfo_wrapper));
		
		//Friends Tab
		TabView friendsTabView = new TabView(this);
		friendsTabView.init(getString(R.string.friends), 1);
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.friends)).setIndicator(friendsTabView).setContent(R.id.friends_wrapper));
		
		// Index 1 selects the Friends tab, so the profile opens on the friends lists.
		mTabHost.setCurrentTab(1);
		
		// Stays hidden until profileDataReady runs, so empty tabs are never shown before data
		// arrives.
		mTabHost.setVisibility(View.GONE);
		
		if (actionBar != null) {
			actionBar.setTitle(R.string.profile);
		}
		
	}
	
	@Override
	public void onDataReady(Object data) {

		// The cast throws ClassCastException if the loader passes any other model type.
		dataModel = (UserProfileModel) data;
		item = dataModel.getData();
		badgesModel = dataModel.getBadgesDataModel();
		
		// Posting moves every view update onto the handler's thread, whatever thread this callback
		// runs on.
		handler.post(profileDataReady);

	}
	
	/**************************************************
	 ******************* UI HANDLING ******************
	 **************************************************/
	
	private void populateProfileContent() {
		
		//Check if this is my Profile
		if(Utils.isEmpty(userGuid) || !(userGuid.equals(deviceId))) {
			
			// This branch runs when the guid is empty or differs from deviceId, meaning the
			// profile belongs to someone else.
			youLabel.setVisibility(View.GONE);
			
			buttonContainerRow.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));
			
			//FRIENDS SECTION
			if (!(item.getValue("is_blocked").equals("1") && followButton.getButtonText().getText().equals(getString(R.string.follow))) && 
					(prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook"))) {
				
				// The follow button shows when the viewer is logged in to Twitter or Facebook,
				// unless the user is blocked and the button already reads Follow. Example: with
				// is_blocked "1" and a button reading Follow, it is hidden. With is_blocked "1"
				// and a button reading Unfollow from an earlier load, it stays visible.
				buttonContainerRow.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.VISIBLE);
				
				// A value of "1" in is_friend means the viewer already follows, so the button is
				// wired to delete. Any other value wires it to add.
				if(item.getValue("is_friend").equals("1")) {
					ViewBuilder.button(followButton, followButton.getButtonText(),
							getString(R.string.unfollow), 
							new DeleteFriendRunnable()
					);
					followButton.setIcon(R.drawable.uninvite_beveled);
				}
				else {
					ViewBuilder.button(followButton, followButton.getButtonText(), 
							getString(R.string.follow),
							new AddFriendRunnable()
					);
					followButton.setIcon(R.drawable.invite_beveled);
				}
				
			}
			else {
				// Only this button is hidden here; the row's visibility is left to the other
				// sections.
				followButton.setVisibility(View.GONE);
			}
			
			//MESSAGES SECTION
			if (	item.getValue("direct_messaging").equals("1") && 
					item.getValue("is_blocked").equals("0") && 
					(prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook"))) {
				
				// Messaging needs all three: direct_messaging "1", is_blocked exactly "0", and a
				// Twitter or Facebook login.
				buttonContainerRow.setVisibility(View.VISIBLE);
				messageButton.setVisibility(View.VISIBLE);
			
				ViewBuilder.button(messageButton, messageButton.getButtonText(), 
						getString(R.string.send_message),
						new MessageFriendRunnable()
				);
				
				messageButton.setIcon(R.drawable.comments_icon_beveled);
				
			}
			else {
				// If both buttons hide this way, the container row keeps whatever visibility it
				// had before.
				messageButton.setVisibility(View.GONE);
			}
			
			//BLOCK FRIEND SECTION (only to LoggedIn Users)
			if(prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook")) {

				// The block section is shown to any logged-in viewer, whatever the follow state
				// is.
				blockWrapper.setVisibility(View.VISIBLE);
				
				// The block message is looked up on each populate rather than stored in a field.
				TextView blockMessage = (TextView) findViewById(R.id.block_message);
				ViewBuilder.infoText(blockMessage, getString(R.string.block_message), true);

				// Passes a null action because the click listener is set separately below,
				// depending on the blocked state.
				ViewBuilder.button(blockButton, blockButton.getButtonText(), getString(R.string.block), null);
				blockButton.setIcon(R.drawable.block_beveled);
				
				footerDivider.setVisibility(View.VISIBLE);
				blockWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));

				//Check if User is Blocked
				if(item.getValue("is_blocked").equals("1")) {
					
					// For a blocked user the same button becomes Unblock and calls unblockFriend.
					blockButton.getButtonText().setText(getString(R.string.unblock));
					blockButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							unblockFriend();							
						}
					});
					
					// Blocking hides the whole follow and message row, even if it was made visible
					// above.
					buttonContainerRow.setVisibility(View.GONE);
					
				}
				else {
					
					// The text is set again here because a refresh can come right after an
					// unblock, when the button still reads Unblock.
					blockButton.getButtonText().setText(getString(R.string.block));
					blockButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							blockFriend();
						}
					});
					
				}
				
			}
			
		}
		else {
			//Block
			blockWrapper.setVisibility(View.GONE);
			
			// On the viewer's own profile only the YOU badge appears. The follow, message and
			// block controls are not set up at all.
			youLabel.setText(getString(R.string.you).toUpperCase());
			youLabel.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7, defaultColor, 1, 255));
			youLabel.setVisibility(View.VISIBLE);
		}
		
		//Hide sections from User Account
		msgTable.setVisibility(View.GONE);
		// These tables belong to the inherited account layout and have no use on a profile page.
		friendsTable.setVisibility(View.GONE);
		friendsLabel.setVisibility(View.GONE);
		inviteTable.setVisibility(View.GONE);
		
		//Following
		ArrayList<DataRow> friends = dataModel.getsFollowing();
		// The label text is set without filling in the nickname, unlike the title passed on from
		// the All row below.
		followingLabel.setText(getString(R.string.friends_following));
		// Any followed users give an All row that opens the full list, followed by one row for
		// each user.
		if(friends.size()>0) {
			
			// Passing null as the first argument means this All row has no icon. The count shown
			// comes from the item's following value.
			TableRow all = getTableRow(null, 
							R.string.all, 
							item.getValue("following"), 
							true,
							false,
						    new Runnable() {
							
								@Override
								public void run() {
									
									Intent intent = new Intent(context, FriendsList.class);
									String url = confMan.getFriendsFollowingListUrl(userGuid);
									intent.putExtra(IntentExtras.get("url"), url);
									// Fills the nickname into the same string resource to make the
									// title of the full-list screen.
									intent.putExtra(IntentExtras.get("title"), String.format(getString(R.string.friends_following), item.getValue("nickname")));
									intent.putExtra(IntentExtras.get("edit"), "false");		
									
									startActivity(intent);
									
								}
							
							});
			
			// rowCount is shared by every row built in this activity, so the stripes alternate
			// across sections. Example: with rowCount 4, 4 % 2 is 0, so this row gets the odd
			// drawable and rowCount becomes 5.
			if (rowCount++ % 2 == 0) {

				all.setBackgroundDrawable(tableRowBackgroundOdd);
				
			}
			else {
				
				all.setBackgroundDrawable(tableRowBackgroundEven);
				
			}
			
			addTableDivider(allFollowingTable);
			allFollowingTable.removeAllViews();
			// Clearing the tables before adding means a reload through getUserProfile replaces the
			// rows and does not add them again.
			allFollowingTable.addView(all);
			
			followingTable.removeAllViews();
			populateFriends(friends, followingTable);
			
		}
		else {	
			
			// With nobody followed, the table is hidden and an info message takes its place.
			followingTable.setVisibility(View.GONE);
			
			TextView followingMessage = (TextView) findViewById(R.id.following_message);
			followingMessage.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
			
			if (hasBackgroundImage()) {
		
				// The post-increment keeps the stripe order going even though this is a message
				// and not a table row.
				followingMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, 170, true));
				
			}
			else {
		
				followingMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, true));
				
			}
			
			followingMessage.setVisibility(View.VISIBLE);
			
			
		}
		
		//Followers
		friends = dataModel.getsFollowers();
		// The followers section works like the following section. The difference is that its
		// message view is looked up once, since both branches use it.
		followersLabel.setText(R.string.friends_followers);
		
		TextView followersMessage = (TextView) findViewById(R.id.followers_message);
		
		if(friends.size()>0) {
			
			//Add "All" Row	
			TableRow all = getTableRow(null, 
							R.string.all, 
							item.getValue("followers"), 
							true,
							false,
						    new Runnable() {
							
								@Override
								public void run() {
									
									Intent intent = new Intent(context, FriendsList.class);
									String url = confMan.getFriendsFollowersListUrl(userGuid);
									intent.putExtra(IntentExtras.get("url"), url);
									// This title uses the string resource as it is, without
									// filling in the nickname.
									intent.putExtra(IntentExtras.get("title"), getString(R.string.friends_followers));
									intent.putExtra(IntentExtras.get("edit"), "false");	
									
									startActivity(intent);
									
								}
							
							});
			
			if (rowCount++ % 2 == 0) {

				all.setBackgroundDrawable(tableRowBackgroundOdd);
				
			}
			else {
				
				all.setBackgroundDrawable(tableRowBackgroundEven);
				
			}
			
			addTableDivider(allFollowersTable);
			allFollowersTable.removeAllViews();
			allFollowersTable.addView(all);
			
			followersTable.removeAllViews();
			// The empty-list message may be left over from an earlier load, so it is hidden again
			// here.
			followersMessage.setVisibility(View.GONE);
			populateFriends(friends, followersTable);
			
		}
		else {
				
			// Without this, a reload that finds no followers would leave the rows from the
			// previous load on screen.
			followersTable.removeAllViews();
			allFollowersTable.removeAllViews();
			
			followersMessage.setVisibility(View.VISIBLE);
			followersMessage.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
			
			if (hasBackgroundImage()) {
		
				followersMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, 170, true));
				
			}
			else {
		
				followersMessage.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, true));
				
			}
				
		}
	
	}
	
	/**************************************************
	 ******************* RENDERING ********************
	 **************************************************/
	
	private void populateFriends(ArrayList<DataRow> friends, TableLayout table) {
		
		// Each friend gets a divider and then a row, so the divider comes before every row, the
		// first one included.
		for(DataRow friend : friends) {
			
			// Any exception while building one row skips only that friend, and the loop goes on
			// with the rest.
			try {
				
				String friendDeviceId = friend.getValue("device_id");
				String friendGuid = friend.getValue("guid");
				String nickname = friend.getValue("nickname");
				String avatarUrl = friend.getValue("profile_image");
				
				TableRow friendRow = getFriendsTableRow(avatarUrl, nickname, friendDeviceId, friendGuid);
			    
				addTableDivider(table);
				table.addView(friendRow);
			
			}
			catch(Exception e) {
				
				// Only the exception's toString is logged; the stack trace is not.
				Logger.loge(TAG_USER_PROFILE, e.toString());
				//You did not get all necessary info on friend,deliberately do not show this friend on the list
				
			}
		
		}
		
	}
	
	/**
	 * Inflates a friend row, stripes it with the next rowCount value, and sets the click action to
	 * open that friend's profile by device_id. The avatar appears only when a URL is present, and
	 * the YOU badge only when the friend's guid matches this device.
	 */
	private TableRow getFriendsTableRow(String avatarUrl, String nickname, String friendDeviceId, String friendGuid) {
		
		TableRow row = (TableRow) mInflater.inflate(R.layout.friends_table_row, null);
		
		ImageView rightArrow = (ImageView) row.findViewById(R.id.right_arrow);
		
		// The click action gets the friend's device_id, not the guid. That id becomes the userId
		// of the profile it opens.
		ViewBuilder.rowColorHighlight(row, rowCount++, hasBackgroundImage(), 
					new OnFriendClickListener(friendDeviceId), 
					rightArrow
			);
		
		// With an empty URL the avatar view keeps its layout default and no image load starts.
		if(!Utils.isEmpty(avatarUrl)) {
			ThreadedImageView friendIcon = (ThreadedImageView) row.findViewById(R.id.avatar);
			// Loads at 50 by 50, with an overlay drawable on top and corners rounded to a radius
			// of 12.
			friendIcon.init(null, null, 50,50);
			friendIcon.setChildImage(R.drawable.icon_overlay);
			friendIcon.setImageUrl(avatarUrl);
			friendIcon.setRoundedCorner(12f);
		}
		
		TextView nicknameLabel = (TextView) row.findViewById(R.id.nickname);
		nicknameLabel.setText(nickname);
		nicknameLabel.setTextColor(ThemeManager.getListTextColorTitle());
		
		//Check if this is the Device User and if so, add a notice
		if(!Utils.isEmpty(friendGuid) && deviceId.equals(friendGuid)) {
			
			// A friend whose guid equals deviceId is the viewer, so the row gets the same YOU
			// badge as the own-profile header.
			TextView youLabelRow = (TextView) row.findViewById(R.id.you_row_label);
			youLabelRow.setTextColor(ThemeManager.getListTextColorTitle());
			
			youLabelRow.setText(getString(R.string.you).toUpperCase());
			youLabelRow.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7, defaultColor, 1, 255));
			youLabelRow.setVisibility(View.VISIBLE);
			
		}
		
		return row;
		
	}
	
	/**
	 * Rebuilds the table of linked social accounts from the item's id fields, in this order:
	 * Twitter, Facebook, Weibo, Renren, then Foursquare. Dividers go only between rows, and the
	 * accounts message shows only when the table ends up empty.
	 */
	@Override
	protected void populateSocialTable(TableLayout table, boolean useFoursquare) {
		
		// Tracks whether a row has been added yet, so the first row gets no divider in front of
		// it.
		boolean isFirstRow = true;
		
		// Clearing first lets repeated calls rebuild the table instead of adding to it.
		table.removeAllViews();

		// An empty id becomes 0, which later fails the greater-than-zero test. A non-numeric value
		// makes parseInt throw NumberFormatException out of this method.
		Integer twitterId = Utils.isEmpty(item.getValue("twitter_id")) ? 0 : Integer.parseInt(item.getValue("twitter_id")); 
		Integer foursquareId = Utils.isEmpty(item.getValue("foursquare_id")) ? 0 : Integer.parseInt(item.getValue("foursquare_id"));
		// Facebook is parsed as a Long, so ids above 2147483647 still parse.
		Long facebookId = Utils.isEmpty(item.getValue("facebook_id")) ? 0 : Long.parseLong(item.getValue("facebook_id"));
		Integer weiboId = Utils.isEmpty(item.getValue("weibo_id")) ? 0 : Integer.parseInt(item.getValue("weibo_id"));
		Integer renrenId = Utils.isEmpty(item.getValue("renren_id")) ? 0 : Integer.parseInt(item.getValue("renren_id"));
		
		// A row is added only when the id is positive and the configured share services list the
		// capitalized service name.
		if(twitterId != null && twitterId > 0 &&
				confMan.getShareServices().contains(StringHelper.capitalize("twitter"))) {
		
			// Each social row has an icon and a label but no value text. A tap opens SocialProfile
			// with this profile's userId and the service type.
			TableRow socialRow = getTableRow(R.drawable.twitter, 
					R.string.twitter, 
					null, 
					true,
					false,
				    new Runnable() {
					
						@Override
						public void run() {
							
							Intent intent = new Intent(context, SocialProfile.class);
							intent.putExtra(IntentExtras.get("userId"), userId);
							intent.putExtra(IntentExtras.get("type"), "twitter");
							startActivity(intent);
						
						}
					
					});
			
			// A divider goes in front of every row except the first one added.
			if (!isFirstRow)
				addTableDivider(table);
			
			isFirstRow = false;
			table.addView(socialRow);
			
		}
		
		// Facebook is checked against the same share-services list as Twitter.
		if(facebookId != null && facebookId > 0 &&
				confMan.getShareServices().contains(StringHelper.capitalize("facebook"))) {
		
			TableRow socialRow = getTableRow(R.drawable.facebook, 
					R.string.facebook, 
					null, 
					true,
					false,
				    new Runnable() {
					
						@Override
						public void run() {
							
							Intent intent = new Intent(context, SocialProfile.class);
							intent.putExtra(IntentExtras.get("userId"), userId);
							intent.putExtra(IntentExtras.get("type"), "facebook");
							startActivity(intent);
						
						}
					
					});
			
			if (!isFirstRow)
				addTableDivider(table);
			
			isFirstRow = false;
			table.addView(socialRow);
			
		}
		
		// Weibo follows the same rule: a positive id and an entry in the share services.
		if(weiboId != null && weiboId > 0 &&
				confMan.getShareServices().contains(StringHelper.capitalize("weibo"))) {
		
			TableRow socialRow = getTableRow(R.drawable.weibo, 
					R.string.weibo, 
					null, 
					true,
					false,
				    new Runnable() {
					
						@Override
						public void run() {
							
							Intent intent = new Intent(context, SocialProfile.class);
							intent.putExtra(IntentExtras.get("userId"), userId);
							intent.putExtra(IntentExtras.get("type"), "weibo");
							startActivity(intent);
						
						}
					
					});
			
			if (!isFirstRow)
				addTableDivider(table);
			
			isFirstRow = false;
			table.addView(socialRow);
			
		}
		
		// Renren follows the same rule as the three services above.
		if(renrenId != null && renrenId > 0 &&
				confMan.getShareServices().contains(StringHelper.capitalize("renren"))) {
		
			TableRow socialRow = getTableRow(R.drawable.renren, 
					R.string.renren, 
					null, 
					true,
					false,
				    new Runnable() {
					
						@Override
						public void run() {
							
							Intent intent = new Intent(context, SocialProfile.class);
							intent.putExtra(IntentExtras.get("userId"), userId);
							intent.putExtra(IntentExtras.get("type"), "renren");
							startActivity(intent);
						
						}
					
					});
			
			if (!isFirstRow)
				addTableDivider(table);
			
			isFirstRow = false;
			table.addView(socialRow);
			
		}
		
		// Foursquare also needs the caller's useFoursquare flag, and it is looked up in the
		// check-in services, not the share services.
		if(useFoursquare && foursquareId != null && foursquareId > 0 &&
				confMan.getCheckinServices().contains(StringHelper.capitalize("foursquare"))) {
		
			TableRow socialRow = getTableRow(R.drawable.foursquare, 
					R.string.foursquare, 
					null, 
					true,
					false,
				    new Runnable() {
					
						@Override
						public void run() {
							
							Intent intent = new Intent(context, SocialProfile.class);
							intent.putExtra(IntentExtras.get("userId"), userId);
							intent.putExtra(IntentExtras.get("type"), "foursquare");
							startActivity(intent);
						
						}
					
					});
			
			if (!isFirstRow)
				addTableDivider(table);
			
			table.addView(socialRow);
			
		}
		
		//Show the message only when no accounts are listed
		if (table.getChildCount() > 0) {
			
			// The child count includes dividers. Any added row means at least one child, so the
			// message hides exactly when one or more accounts were listed.
			accountsMessage.setVisibility(View.GONE);
			
		}
		else {
			
			accountsMessage.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	/**************************************************
	 ******************* ACTIONS **********************
	 **************************************************/
	
	private String addFriendResult;
	/**
	 * Each result field is written by its background thread and read by the matching runnable
	 * after handler.post. A null or any text other than "true" counts as failure.
	 */
	private String deleteFriendResult;
	private String blockFriendResult;
	private String unblockFriendResult;
	
	/**
	 * Turns on the title-bar spinner, then requests the add-friend URL for userId on a new thread,
	 * so the network call stays off the caller's thread.
	 */
	private void addFriend() {
		
		setProgressBarIndeterminateVisibility(true);
		
		// The thread name is built from the tag and the method name, so it can be told apart in
		// thread listings.
		new Thread(StringHelper.build(TAG_USER_PROFILE, "->", "addFriend()")) {
			public void run() {
				String lUrl = confMan.getFriendsAddUrl(userId);
				HttpClient httpClient = HttpClient.getInstance(context);
				addFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
				
				// The reply is stored in the field before friendAdded is posted, so the runnable
				// reads the finished value.
				handler.post(friendAdded);
			
			}
		
		}.start();
	
	}
	
	private Runnable friendAdded = new Runnable() {
		
		@Override
		public void run() {
			
			// Succeeds only when the reply is exactly "true", compared case by case.
			if(addFriendResult != null && addFriendResult.equals("true")) {
				
				String addedMessage = getString(R.string.friend_added_successfully) + " "+item.getValue("nickname");
				MoroToast.makeText(addedMessage, Toast.LENGTH_SHORT, 215132);
				// Reloads the profile. That goes back through onDataReady and profileDataReady,
				// which hides the spinner and rewires the follow button.
				getUserProfile(true);
				
			}
			else {
				
				MoroToast.makeText(R.string.error_adding_friend, Toast.LENGTH_SHORT, 215132);
				
			}
			
		}
		
	};
	
	/**
	 * Works like addFriend but requests the delete-friend URL and posts friendDeleted.
	 */
	private void deleteFriend() {
		
		setProgressBarIndeterminateVisibility(true);
		
		new Thread(StringHelper.build(TAG_USER_PROFILE, "->", "deleteFriend()")) {
			public void run() {
				String lUrl = confMan.getFriendsDeleteUrl(userId);
				HttpClient httpClient = HttpClient.getInstance(context);
				deleteFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
				
				handler.post(friendDeleted);
			
			}
		
		}.start();
	
	}
	
	private Runnable friendDeleted = new Runnable() {
		
		@Override
		public void run() {
			
			if(deleteFriendResult != null && deleteFriendResult.equals("true")) {
				
				String deletedMessage = getString(R.string.friend_deleted_successfully) + " "+item.getValue("nickname");
				// Here the reload starts before the toast is shown. Both run on the same pass
				// through the handler.
				getUserProfile(true);
				MoroToast.makeText(deletedMessage, Toast.LENGTH_SHORT, 215132);
				
			}
			else {
				
				MoroToast.makeText(R.string.error_deleting_friend, Toast.LENGTH_SHORT, 215132);
				
			}
			
		}
		
	};
	
	/**
	 * Called from the Block button's listener. It requests the block URL for userId on a new
	 * thread.
	 */
	private void blockFriend() {
		
		setProgressBarIndeterminateVisibility(true);
		
		new Thread(StringHelper.build(TAG_USER_PROFILE, "->", "blockFriend()")) {
			public void run() {
				String lUrl = confMan.getFriendsBlockUrl(userId);
				HttpClient httpClient = HttpClient.getInstance(context);
				blockFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
				
				handler.post(friendBlocked);
			
			}
		
		}.start();
	
	}
	
	/**
	 * On success the reload hides the button row and switches the block button to Unblock.
	 */
	private Runnable friendBlocked = new Runnable() {
		
		@Override
		public void run() {
			
			if(blockFriendResult != null && blockFriendResult.equals("true")) {
				
				MoroToast.makeText(R.string.friend_blocked_successfully, Toast.LENGTH_SHORT, 215132);
				getUserProfile(true);
				
			}
			else {
				
				MoroToast.makeText(R.string.error_blocking_friend, Toast.LENGTH_SHORT, 215132);
				
			}
			
		}
		
	};
	
	/**
	 * Called from the Unblock listener. It mirrors blockFriend with the unblock URL.
	 */
	private void unblockFriend() {
		
		setProgressBarIndeterminateVisibility(true);
		
		new Thread(StringHelper.build(TAG_USER_PROFILE, "->", "unblockFriend()")) {
			public void run() {
				String lUrl = confMan.getFriendsUnblockUrl(userId);
				HttpClient httpClient = HttpClient.getInstance(context);
				unblockFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
				
				handler.post(friendUnblocked);
			
			}
		
		}.start();
	
	}
	
	/**
	 * On success the reload rewires the block button to call blockFriend again.
	 */
	private Runnable friendUnblocked = new Runnable() {
		
		@Override
		public void run() {
			
			if(unblockFriendResult != null && unblockFriendResult.equals("true")) {
				
				MoroToast.makeText(R.string.friend_unblocked_successfully, Toast.LENGTH_SHORT, 215132);
				getUserProfile(true);
				
			}
			else {
				
				MoroToast.makeText(R.string.error_unblocking_friend, Toast.LENGTH_SHORT, 215132);
				
			}
			
		}
		
	};
	
	/**************************************************
	 **************** INNER LISTENERS *****************
	 **************************************************/

	private class AddFriendRunnable implements Runnable {

		/**
		 * Passed to ViewBuilder as the follow button's action when the user is not yet followed.
		 */
		@Override
		public void run() {

			addFriend();
			
		}
		
	}
	
	/**
	 * Passed as the follow button's action when is_friend is "1", which turns the button into
	 * Unfollow.
	 */
	private class DeleteFriendRunnable implements Runnable {

		@Override
		public void run() {

			deleteFriend();
			
		}
		
	}
	
	/**
	 * Opens DirectMessaging for this profile's userId.
	 */
	private class MessageFriendRunnable implements Runnable {

		@Override
		public void run() {

			Intent intent = new Intent(context, DirectMessaging.class);
			intent.putExtra(IntentExtras.get("userId"), userId);
			// parentId is passed as the string "0" rather than a number.
			intent.putExtra(IntentExtras.get("parentId"), "0");
			startActivity(intent);
			
		}
		
	}
	
	/**
	 * Row action that opens another UserProfile for the friend it was built with.
	 */
	private class OnFriendClickListener implements Runnable {

		/**
		 * Holds the friend's device_id, which the new profile receives as its userId.
		 */
		private String friendId;
		
		public OnFriendClickListener(String friendId) {
			
			this.friendId = friendId;
			
		}
		
		@Override
		public void run() {

			Intent intent = new Intent(context, UserProfile.class);
			// With CLEAR_TOP, any activities above an existing UserProfile in the task are cleared
			// when the new one starts.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(IntentExtras.get("userId"), friendId);
			// Finishing first means going back from the friend's profile does not return to this
			// profile.
			finish();
			startActivity(intent);
			
		}
		
	}

}

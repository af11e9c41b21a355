/*
 * Robolectric tests of the social features: messages, following and invites, favorites, check-ins,
 * rankings, recent activity and badges. Each test runs against the local backend, which is started
 * before it and stopped after it. The tests reuse AccountsTest's sign-in and view helpers and open
 * screens through Host. They read list rows by having the adapter build each row, so a row can be
 * checked whether or not it has been laid out. choose and send reach menu items and dialogs the
 * way a tap does, and many tests read the backend's stored documents to show that a change reached
 * the server.
 */
package com.zalralor.app_553;

import static com.zalralor.app_553.AccountsTest.backTo;
import static com.zalralor.app_553.AccountsTest.signIn;
import static com.zalralor.app_553.AccountsTest.social;
import static com.zalralor.app_553.AccountsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.views.ThreadedImageView;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Before
	public void startBackend() throws Exception {
		Host.startBackend();
		Host.bindServices();
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void aMessageThreadOpensFromTheAccountAndAReplySentShowsInIt() throws Exception {
		signIn(Host.start(social("twitter")), "fan", "secret");
		// The Messages entry of the account screen opens the message list; its first row opens a
		// thread holding two messages before the reply.
		Host.click(Host.start(intent(UserAccount.class)).getWindow().getDecorView(), "Messages");
		Activity messages = Host.next();
		assertEquals("See you at the Harbor Hall show?", row(messages, 0, R.id.messageBody));
		list(messages).performItemClick(null, 0, 0);
		Activity thread = Host.next();
		assertEquals(2, list(thread).getCount());
		// Comment in the thread's menu opens DirectMessaging's compose dialog. Once the reply is
		// sent, that activity finishes with a success toast, and the reply is the third row after
		// the thread resumes.
		choose(thread, "Comment");
		Activity compose = Host.next();
		send("On my way");
		assertTrue(compose.isFinishing());
		assertEquals(compose.getString(R.string.message_sent_successfully), ShadowToast.getTextOfLatestToast());
		backTo(thread);
		assertEquals("On my way", row(thread, 2, R.id.messageBody));
	}

	@Test
	public void aReplyLongPressedInItsThreadIsDeleted() throws Exception {
		signIn(Host.start(social("twitter")), "fan", "secret");
		Host.click(Host.start(intent(UserAccount.class)).getWindow().getDecorView(), "Messages");
		list(Host.next()).performItemClick(null, 0, 0);
		Activity thread = Host.next();
		// A long press on the second message, the reply, opens a dialog list whose first entry is
		// Delete. Choosing it must remove the reply from both the thread and the backend's
		// messages document.
		list(thread).getChildAt(1).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Delete", Host.texts(menu.getAdapter().getView(0, null, menu)).get(0));
		menu.performItemClick(null, 0, 0);
		Host.settle();
		assertEquals(1, list(thread).getCount());
		assertEquals("See you at the Harbor Hall show?", row(thread, 0, R.id.messageBody));
		assertFalse(BackendServer.document("messages").contains("Yes, front row!"));
	}

	@Test
	public void anEmptyMessageIsRefused() throws Exception {
		Activity compose = Host.start(intent(DirectMessaging.class).putExtra(IntentExtras.get("userId"), "u2"));
		// The message is only blanks, so it counts as empty: the compose screen finishes with the
		// empty-message toast instead of sending.
		send("   ");
		assertTrue(compose.isFinishing());
		assertEquals(compose.getString(R.string.error_msg_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFriendRemovedFromTheListIsFollowedAgainFromTheirProfileAndOthersInvited() throws Exception {
		signIn(Host.start(social("twitter")), "fan", "secret");
		Host.click(Host.start(intent(UserAccount.class)).getWindow().getDecorView(), "Following");
		Activity following = Host.next();
		following.findViewById(R.id.edit_friends_button).performClick();
		ListView list = list(following);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.friend_checkbox)).setChecked(true);
		following.findViewById(R.id.delete_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(1, list.getCount());
		assertEquals("Roadie Rae", row(following, 0, R.id.title));
		// u2 is the removed friend, so the profile offers follow; following flips the button to
		// unfollow and adds u2 to u1's following document.
		Activity profile = Host.start(intent(UserProfile.class).putExtra(IntentExtras.get("userId"), "u2"));
		assertEquals("Bass Lover", text(profile, R.id.nickname));
		assertEquals(profile.getString(R.string.follow), ((TextView) profile.findViewById(R.id.follow_button).findViewById(R.id.button_text)).getText());
		profile.findViewById(R.id.follow_button).performClick();
		Host.settle();
		assertEquals(profile.getString(R.string.unfollow), ((TextView) profile.findViewById(R.id.follow_button).findViewById(R.id.button_text)).getText());
		assertTrue(BackendServer.document("friends/following/u1").contains("<string>u2</string>"));
		list(Host.start(intent(FriendsInvite.class))).performItemClick(null, 0, 0);
		Activity invite = Host.next();
		assertEquals("Drummer Dan", row(invite, 0, R.id.title));
		// Select all followed by add invites each listed contact, and the backend's invites
		// document records their ids joined by a comma, as in 1004,1005.
		invite.findViewById(R.id.select_all_button).performClick();
		invite.findViewById(R.id.add_button).performClick();
		Host.settle();
		assertEquals(invite.getString(R.string.additions_invite_success), ShadowToast.getTextOfLatestToast());
		assertTrue(BackendServer.document("invites").contains("<string>1004,1005</string>"));
	}

	@Test
	public void aFavoriteIsAddedAndRemovedListedOpenedAndDeleted() throws Exception {
		Activity video = Host.start(intent(VideosPreview.class).putExtra(IntentExtras.get("guid"), "v1"));
		// Favorite toggles: the first choice adds, the second removes and the third adds again, so
		// v1 ends as the only favorite.
		choose(video, "Favorite");
		Host.settle();
		assertEquals(video.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
		choose(video, "Favorite");
		Host.settle();
		assertEquals(video.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
		choose(video, "Favorite");
		Host.settle();
		Activity favorites = Host.start(intent(Favorites.class));
		assertEquals("Harbor Lights (official video)", row(favorites, 0, R.id.favorite_body));
		list(favorites).performItemClick(null, 0, 0);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideosPreview.class.getName(), opened.getComponent().getClassName());
		assertEquals("v1", opened.getStringExtra(IntentExtras.get("guid")));
		AdapterView.AdapterContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// A proxy MenuItem stands in for the context menu tap: getItemId answers 12, getMenuInfo
		// answers the row at position 0, and every other method returns null.
		favorites.onContextItemSelected((MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MenuItem.class},
				(item, method, args) -> method.getName().equals("getItemId") ? (Object) 12 : method.getName().equals("getMenuInfo") ? first : null));
		Host.settle();
		assertEquals(0, list(favorites).getCount());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.container).getVisibility());
		// Deleting the only favorite empties the list, shows the empty container and clears v1's
		// favorite flag, read under this exact preference key.
		assertFalse(new PreferenceManager().getBooleanPreference("favortie_VideoDetailViewController_v1"));
		// a news item's favourite opens the news item too
		choose(Host.start(intent(NewsPreview.class).putExtra(IntentExtras.get("guid"), "n1")), "Favorite");
		Host.settle();
		list(Host.start(intent(Favorites.class))).performItemClick(null, 0, 0);
		assertEquals(NewsPreview.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// a recycled row: the menu item has no image, so v1's must not stay; back on v1 its image is not stretched
		choose(video, "Favorite");
		Host.settle();
		choose(Host.start(intent(MenusItemPreview.class).putExtra(IntentExtras.get("guid"), "mi1")), "Favorite");
		Host.settle();
		ListView list = list(Host.start(intent(Favorites.class)));
		// Building position 2 into the view of child 1 reuses a row that showed another favorite.
		// The menu item has no image, so the row must not keep the earlier bitmap. Building
		// position 1 back into the same row must then leave the image at FIT_CENTER.
		View row = list.getAdapter().getView(2, list.getChildAt(1), list);
		Host.settle();
		ImageView image = ((ThreadedImageView) row.findViewById(R.id.thumb)).getImageView();
		assertFalse(image.getDrawable() instanceof BitmapDrawable);
		list.getAdapter().getView(1, row, list);
		Host.settle();
		assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
	}

	@Test
	public void aCheckInIsPostedAtANearbyVenue() throws Exception {
		// The flag is set directly, so the check-in flow acts as signed in without a login screen.
		new PreferenceManager().setBooleanPreference(PreferenceManager.IS_LOGGEDIN_FOURSQUARE, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7);
		here.setLongitude(-74.0);
		// LocationHelper keeps the location manager of the first test's device that loaded it
		shadowOf((LocationManager) ReflectionHelpers.getStaticField(LocationHelper.class, "locMgr")).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Around 40.7, -74.0 the venue list shows the nearby venue first. Picking it and checking
		// in shows the confirmation, and the backend's checkins document records the service.
		Host.start(intent(RecentActivityHelp.class)).findViewById(R.id.checkin_container).performClick();
		Activity venues = Host.next();
		assertEquals("Harbor Hall", row(venues, 0, R.id.title));
		list(venues).performItemClick(null, 0, 0);
		Activity venue = Host.next();
		venue.findViewById(R.id.checkin_button).performClick();
		Host.settle();
		assertEquals("Checked in at Harbor Hall", text(venue, R.id.message));
		assertTrue(BackendServer.document("checkins").contains("<string>foursquare</string>"));
	}

	@Test
	public void topUsersAreRankedAndRecentActivityOpensItsItem() throws Exception {
		// The tab activities hold their lists in the current tab, so rows are read from
		// getCurrentActivity; the top-ranked user is at position 1.
		Activity ranks = ((AbstractFragmentTabActivity) Host.start(intent(TopUsers.class))).getCurrentActivity();
		assertEquals("Fan One", row(ranks, 0, R.id.nickname));
		assertEquals("1", row(ranks, 0, R.id.position));
		Activity recent = ((AbstractFragmentTabActivity) Host.start(intent(RecentActivity.class))).getCurrentActivity();
		list(recent).performItemClick(null, 0, 0);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsPreview.class.getName(), opened.getComponent().getClassName());
		assertEquals("n1", opened.getStringExtra(IntentExtras.get("guid")));
	}

	@Test
	public void afterARefreshOnTheUserTabTheOfficialTabShowsTheNewRows() throws Exception {
		AbstractFragmentTabActivity recent = (AbstractFragmentTabActivity) Host.start(intent(RecentActivity.class));
		// Refresh is chosen while the User tab is showing; the Official tab opened afterwards must
		// show the server's changed feed, one row shorter, rather than rows loaded before the
		// change.
		Host.click(recent.getWindow().getDecorView(), "User");
		Host.settle();
		Field docs = BackendServer.class.getDeclaredField("docs");
		docs.setAccessible(true);
		((List<?>) ((Map<?, ?>) ((Map<?, ?>) docs.get(null)).get("recent_activity")).get("official")).remove(0); // the server's feed changes
		choose(recent, "Refresh");
		Host.settle();
		Host.click(recent.getWindow().getDecorView(), "Official");
		Host.settle();
		assertEquals(1, list(recent.getCurrentActivity()).getCount());
	}

	@Test
	public void badgesShowWhichAreEarnedAndPreviewOne() throws Exception {
		Activity badges = Host.start(intent(Badges.class).putExtra(IntentExtras.get("userId"), "u1"));
		// The first badge is earned, so its text starts with the earned date; the third is not
		// earned and its earned line is gone.
		assertTrue(row(badges, 0, R.id.earned).startsWith("Earned May 1, 2012"));
		ListView list = list(badges);
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.earned).getVisibility());
		list.performItemClick(null, 0, 0);
		Activity preview = Host.next();
		assertEquals("First Comment", row(preview, 0, R.id.badge_title));
		assertEquals("Bass Lover", row(preview, 4, R.id.title));
	}

	private static Intent intent(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String row(Activity activity, int position, int id) {
		ListView list = list(activity);
		// The adapter builds the row with no view to recycle, so this works for rows that are not
		// on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Types into the compose dialog DirectMessaging opens and sends it. */
	private static void send(String message) throws Exception {
		// The compose dialog is the most recently shown one, and its positive button sends the
		// text typed into it.
		AlertDialog compose = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) compose.findViewById(R.id.post_comment_text)).setText(message);
		compose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Chooses an item of the action bar (or its overflow) as a person's tap does. */
	private static void choose(Activity activity, String title) throws Exception {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Items are matched by title with contentEquals because getTitle returns a CharSequence.
		// The first match is run, and a title that matches no item fails the test.
		for (int i = 0; i < menu.size(); i++) {
			Object item = menu.getItem(i);
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				// the app's compat menu hands out the platform item behind a proxy
				item = Proxy.isProxyClass(item.getClass()) ? ReflectionHelpers.getField(Proxy.getInvocationHandler(item), "target") : item;
				// invoke is not part of the MenuItem interface, so it is called by reflection on
				// the platform item.
				ReflectionHelpers.callInstanceMethod(item, "invoke");
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}

/*
 * Robolectric tests of the fan wall, comment replies, news comments, the near-me view, photo
 * attachments and posting while the backend is down. Before each test the backend starts, services
 * bind, LocationHelper starts and the Facebook login preference is set to true. Tests open screens
 * through Host, press action bar items found by their title, fill the latest comment dialog, then
 * check both the lists on screen and the documents BackendServer holds. The wall's list lives two
 * activity levels down, in an ActivityGroup that FanWall hosts, and wallList unwraps both levels.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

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
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class FanWallTest {

	@Before
	public void signIn() throws Exception {
		Host.startBackend();
		Host.bindServices();
		// Main starts the location helper on the main thread before any screen posts.
		LocationHelper.init();
		new PreferenceManager().setBooleanPreference(PreferenceManager.IS_LOGGEDIN_FACEBOOK, true);
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void theWallFromHomeShowsItsPostsRefusesAnEmptyCommentAndPutsAPostedOneFirst() throws Exception {
		FanWall wall = (FanWall) Host.section("Fan Wall");
		// The progress is hidden once the wall has loaded.
		assertEquals(View.GONE, wall.findViewById(R.id.progress_component_large).getVisibility());
		ListView list = wallList(wall);
		assertEquals("Best show of the year last night!", text(list.getChildAt(0), R.id.body));
		// all four posts came on the first page, so no "More" is offered
		assertEquals(View.INVISIBLE, ((FanWallListAbstract) ((ActivityGroup) wall.getCurrentActivity()).getCurrentActivity()).footerView.getVisibility());

		clickAction(wall, "Comment");
		// An empty comment is refused: a could-not-post toast appears, and the backend's total
		// stays at 4.
		post("");
		assertEquals(wall.getString(R.string.could_not_post), ShadowToast.getTextOfLatestToast());
		assertTrue(BackendServer.document("comments/fanwall/0/553").contains("<key>total</key><string>4</string>"));

		clickAction(wall, "Comment");
		// A posted comment must reach the backend document.
		post("Great gig!");
		assertTrue(BackendServer.document("comments/fanwall/0/553").contains("<string>Great gig!</string>"));
		// The list is fetched again after posting; the new comment must be row 0 and the former
		// first post row 1.
		list = wallList(wall);
		assertEquals("Great gig!", text(list.getChildAt(0), R.id.body));
		assertEquals("Best show of the year last night!", text(list.getChildAt(1), R.id.body));
	}

	@Test
	public void aPostsRepliesOpenTakeAReplyAndAFlaggedCommentIsReported() throws Exception {
		FanWall wall = (FanWall) Host.start(new Intent(RuntimeEnvironment.getApplication(), FanWall.class));
		ListView list = wallList(wall);
		// The first row's view is passed as the clicked view, and the replies screen it opens
		// shows that post's text.
		list.performItemClick(list.getChildAt(0), 0, 0);
		CommentsReplies replies = (CommentsReplies) Host.next();
		assertEquals("Best show of the year last night!", text(replies, R.id.comment));
		assertEquals("Agreed, the encore was great.", text(replies.getListView().getChildAt(0), R.id.comment_body));

		clickAction(replies, "Comment");
		post("See you next time");
		assertEquals("See you next time", text(replies.getListView().getChildAt(0), R.id.comment_body));
		// The adapter holds one row besides the replies, so subtracting 1 counts them: three after
		// the new one, matching the backend's replies value.
		assertEquals(3, replies.getListView().getAdapter().getCount() - 1);
		assertTrue(BackendServer.document("comments/fanwall/0/553").contains("<key>replies</key><string>3</string>"));

		// The info action opens a dialog whose positive button flags the comment. The backend then
		// records g as 1 in its flags document.
		clickAction(replies, replies.getString(R.string.info));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(replies.getString(R.string.comment_flagged), ShadowToast.getTextOfLatestToast());
		assertTrue(BackendServer.document("flags"), BackendServer.document("flags").contains("<key>g</key><string>1</string>"));
	}

	@Test
	public void aNewsItemsCommentsListAndShowAPostedComment() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsPreview.class);
		intent.putExtra(IntentExtras.get("guid"), "n1");
		intent.putExtra(IntentExtras.get("newsType"), "official");
		Activity preview = Host.start(intent);
		// tap dispatches down and up and then settles, so the comments screen has started before
		// Host.next.
		tap(preview.findViewById(R.id.comment_wrapper));
		Comments comments = (Comments) Host.next();
		ListView list = ((CommentsList) comments.getCurrentActivity()).getListView();
		assertEquals("Can not wait for July.", text(list.getChildAt(0), R.id.comment_body));

		clickAction(comments, "Comment");
		post("Counting the days");
		list = ((CommentsList) comments.getCurrentActivity()).getListView();
		assertEquals("Counting the days", text(list.getChildAt(0), R.id.comment_body));
		assertEquals("Can not wait for July.", text(list.getChildAt(1), R.id.comment_body));
		// sharing the posted comment by e-mail tracks the news item it belongs to
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Waits until a tracks document exists, then checks that it names news item n1.
		Host.settle(() -> BackendServer.document("tracks") != null);
		assertTrue(BackendServer.document("tracks"), BackendServer.document("tracks").contains("<key>g</key><string>n1</string>"));
	}

	@Test
	public void nearMeListsThePostsWithAPlaceNearestToTheLoggedLocationFirstAndARefreshShowsThemOnce() throws Exception {
		// A fix near the wall's posts, stamped with the current time.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.06);
		here.setLongitude(-118.24);
		here.setTime(System.currentTimeMillis());
		// LocationHelper keeps the location manager of the first test's device that loaded it; Home logs the fix
		shadowOf((LocationManager) ReflectionHelpers.getStaticField(LocationHelper.class, "locMgr")).simulateLocation(here);
		FanWall wall = (FanWall) Host.section("Fan Wall");
		Host.click(wall.getWindow().getDecorView(), wall.getString(R.string.near_me));
		Host.settle();
		ListView list = wallList(wall);
		// Footer rows are subtracted so only posts count: three posts with a place, the nearest
		// first.
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		assertEquals("Crowd shot from the balcony.", text(list.getChildAt(0), R.id.body));
		assertEquals("Best show of the year last night!", text(list.getChildAt(1), R.id.body));
		assertEquals("Here is the stage before doors.", text(list.getChildAt(2), R.id.body));

		// A refresh must replace the rows, not append them, so the count stays at 3.
		clickAction(wall, wall.getString(R.string.refresh));
		Host.settle();
		assertEquals("a refresh shows each post once", 3, list.getCount() - list.getFooterViewsCount());
	}

	@Test
	public void aPhotoPickedForAWallCommentIsPostedWithItOnly() throws Exception {
		FanWall wall = (FanWall) Host.start(new Intent(RuntimeEnvironment.getApplication(), FanWall.class));
		// the gallery app hands the picked photo back; Android gives it to the activity that asked for it
		Intent picked = new Intent().setData(TourTest.galleryPhoto(new File("stubs/backend-data/img/red.png")));
		// The activity thread's Instrumentation is read by reflection so a monitor can answer
		// image ACTION_GET_CONTENT with RESULT_OK and the picked photo. The true flag returns that
		// result without starting any activity.
		Instrumentation android = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
		Instrumentation.ActivityMonitor gallery = android.addMonitor(new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*"),
				new Instrumentation.ActivityResult(Activity.RESULT_OK, picked), true);
		clickAction(wall, "Comment");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Host.settle();
		// The monitor is removed before posting so later starts are not intercepted.
		android.removeMonitor(gallery);
		post("Front row");
		clickAction(wall, "Comment");
		post("No photo this time");
		String wallDoc = BackendServer.document("comments/fanwall/0/553");
		assertTrue(wallDoc, wallDoc.contains("<string>No photo this time</string>"));
		// split length minus 1 counts the occurrences. Three occurrences mean one photo, so the
		// second comment carried none.
		assertEquals(wallDoc, 3, wallDoc.split("spng/comment").length - 1); // thumbnail, full size and path of the one photo
	}

	private static ListView wallList(FanWall wall) {
		// FanWall's current activity is an ActivityGroup, whose own current activity is the list
		// screen.
		return ((FanWallListAbstract) ((ActivityGroup) wall.getCurrentActivity()).getCurrentActivity()).getListView();
	}

	/** Types the text into the open comment dialog and presses Post. */
	private static void post(String body) throws Exception {
		// Works on the latest dialog, so the comment dialog must be the last one shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.post_comment_text)).setText(body);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Clicks the action bar item with this title (its dialog opens at once). */
	private static void clickAction(Activity activity, String title) {
		// Found by its text anywhere under the decor view. The assert gives a readable failure
		// instead of a NullPointerException.
		View item = Host.find(activity.getWindow().getDecorView(), title);
		assertTrue("no action " + title, item != null);
		item.performClick();
	}

	private static String text(Object in, int id) {
		// Takes either an activity or a view as the search root; any other object fails the cast.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static void tap(View view) throws Exception {
		// Down and up share a start time and are 50 ms apart. The settle afterwards lets any
		// started activity or posted work finish.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.settle();
	}

	@Test
	public void aCommentThatCannotBePostedSaysSoAndKeepsTheDraft() throws Exception {
		FanWall wall = (FanWall) Host.start(new Intent(RuntimeEnvironment.getApplication(), FanWall.class));
		clickAction(wall, "Comment");
		// The backend stops after the dialog opens, so only the post fails. The reopened dialog
		// must still hold the draft text.
		Host.stopBackend();
		post("Great gig!");
		assertEquals(wall.getString(R.string.could_not_post), ShadowToast.getTextOfLatestToast());
		clickAction(wall, "Comment");
		assertEquals("Great gig!", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.post_comment_text)).getText().toString());
	}
}

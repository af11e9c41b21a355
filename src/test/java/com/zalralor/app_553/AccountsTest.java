/*
 * Robolectric tests of the account flows, run against a local backend that each test starts, with
 * the app's services bound, before it runs and stops afterwards. The tests drive activities
 * through their views, Host and the helpers below. They then check what the screens, toasts,
 * stored preferences and the backend's documents show. social, signIn, backTo and text are
 * package-visible and reused by FriendsTest, so changing how they behave affects both classes.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void startBackend() throws Exception {
		// The backend is started before the services are bound, and stopBackend below tears it
		// down after every test, whether it passed or failed, so no test sees another's state on
		// the server.
		Host.startBackend();
		Host.bindServices();
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void signingInOnTheAccountScreenShowsTheProfileAndUnlinkingSignsOut() throws Exception {
		Activity account = Host.start(new Intent(RuntimeEnvironment.getApplication(), UserAccount.class));
		// Signed out, the account screen shows its login wrapper; the sign-in below must hide it
		// and fill the profile fields with the backend's data for fan.
		assertEquals(View.VISIBLE, account.findViewById(R.id.login_wrapper).getVisibility());
		// The click opens the social sign-in form, and signIn gets that new activity from
		// Host.next.
		Host.click(account.getWindow().getDecorView(), "Twitter");
		signIn(Host.next(), "fan", "secret");
		// Pausing and resuming the account screen is how it comes back after the form finishes;
		// the profile assertions depend on that resume.
		backTo(account);
		assertEquals("Fan One", text(account, R.id.nickname));
		assertEquals("Ready for the show", text(account, R.id.status));
		assertEquals(View.GONE, account.findViewById(R.id.login_wrapper).getVisibility());
		// Once signed in, the same entry opens a form whose button reads log out. Pressing it
		// finishes the form, and after the account screen resumes the login wrapper shows again.
		Host.click(account.getWindow().getDecorView(), "Twitter");
		Activity twitter = Host.next();
		assertEquals(twitter.getString(R.string.logout_btn), text(twitter, R.id.submit_button));
		twitter.findViewById(R.id.submit_button).performClick();
		Host.settle();
		assertTrue(twitter.isFinishing());
		backTo(account);
		assertEquals(View.VISIBLE, account.findViewById(R.id.login_wrapper).getVisibility());
	}

	@Test
	public void anEmptyFieldIsNotSentAndAWrongPasswordIsRefused() throws Exception {
		Activity twitter = Host.start(social("twitter"));
		// An empty password is not sent, so the button stays enabled and no toast appears. A wrong
		// one is sent and refused with a toast, the form stays open and nothing is stored as
		// logged in.
		signIn(twitter, "fan", "");
		assertTrue(twitter.findViewById(R.id.submit_button).isEnabled());
		assertNull(ShadowToast.getLatestToast());
		signIn(twitter, "fan", "wrong");
		assertEquals(twitter.getString(R.string.error_msg_incorrect_username_pass), ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());
		assertFalse(new PreferenceManager().isLoggedIn());
	}

	@Test
	public void aWebLoginSignsUpANewUserAndKeepsItsSession() throws Exception {
		FacebookLogin facebook = (FacebookLogin) Host.start(new Intent(RuntimeEnvironment.getApplication(), FacebookLogin.class));
		// the user fills in the sign-up form of the page the web view shows; the page redirects with the session
		String redirect = submit(shadowOf(facebook.webView).getLastLoadedUrl(), "signup=1&username=newbie&password=pw&email=newbie@example.com");
		// Passing the redirect to the web view client as a navigation lets the activity take the
		// session from it; true means the client handled the URL instead of loading it.
		assertTrue(shadowOf(facebook.webView).getWebViewClient().shouldOverrideUrlLoading(facebook.webView, redirect));
		Host.settle();
		assertTrue(facebook.isFinishing());
		PreferenceManager prefMan = new PreferenceManager();
		assertTrue(prefMan.getBooleanPreference(PreferenceManager.IS_LOGGEDIN_FACEBOOK));
		// The stored uid must be the one carried in the redirect: a redirect holding fbuid=42 must
		// leave 42 in the preference.
		assertTrue(redirect.contains("fbuid=" + prefMan.getStringPreference(PreferenceManager.PREFERENCE_FACEBOOK_FBUID)));
		assertEquals("newbie", text(Host.start(new Intent(RuntimeEnvironment.getApplication(), UserAccount.class)), R.id.nickname));
	}

	@Test
	public void settingsRefuseAnInvalidEmailAndSaveAValidOne() throws Exception {
		signIn(Host.start(social("twitter")), "fan", "secret");
		Activity settings = Host.start(new Intent(RuntimeEnvironment.getApplication(), UserSettings.class));
		EditText email = (EditText) settings.findViewById(R.id.email_edit);
		// Signed in as fan, the form starts with the email that the backend has stored for that
		// account.
		assertEquals("fan@example.com", email.getText().toString());
		// An address with no @ is refused with a toast and the screen stays open; the
		// email-updates switch is toggled as well, so the refusal holds even with a switch
		// changed.
		email.setText("fan.example.com");
		((ToggleButton) settings.findViewById(R.id.email_updates)).toggle();
		settings.findViewById(R.id.done).performClick();
		assertEquals(settings.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		// The valid address must reach the backend's profile document for u1, and a newly started
		// settings screen must show it.
		email.setText("fan@example.org");
		settings.findViewById(R.id.done).performClick();
		Host.settle();
		assertEquals(settings.getString(R.string.account_updated_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(BackendServer.document("profile/u1").contains("<string>fan@example.org</string>"));
		settings = Host.start(new Intent(RuntimeEnvironment.getApplication(), UserSettings.class));
		assertEquals("fan@example.org", text(settings, R.id.email_edit));
	}

	@Test
	public void settingsSaveAnEditedEmailWithNoSwitchChanged() throws Exception {
		signIn(Host.start(social("twitter")), "fan", "secret");
		Activity settings = Host.start(new Intent(RuntimeEnvironment.getApplication(), UserSettings.class));
		((EditText) settings.findViewById(R.id.email_edit)).setText("fan@example.net");
		settings.findViewById(R.id.done).performClick();
		Host.settle();
		assertTrue(BackendServer.document("profile/u1").contains("<string>fan@example.net</string>"));
	}

	@Test
	public void settingsWithNoEmailStoredSaveASwitchWithoutThePlaceholder() throws Exception {
		// No one signs in here, so no email is stored; toggling a switch alone must still save
		// with the success toast.
		Activity settings = Host.start(new Intent(RuntimeEnvironment.getApplication(), UserSettings.class));
		((ToggleButton) settings.findViewById(R.id.email_updates)).toggle();
		settings.findViewById(R.id.done).performClick();
		Host.settle();
		assertEquals(settings.getString(R.string.account_updated_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moroConnectListsTheAccountsAppsAndRefusesAWrongPassword() throws Exception {
		Activity refused = Host.start(moroConnect("fan@example.com", "wrong"));
		// With a wrong password the account lists no apps, so MoroAuth shows the no-apps message.
		assertEquals(refused.getString(R.string.no_apps), text(refused, R.id.message));
		Activity apps = Host.start(moroConnect("fan@example.com", "secret"));
		assertEquals("Zalralor", text(apps, R.id.app_name));
		// Launching the listed app starts Main with the app's id, 553, as an extra.
		apps.findViewById(R.id.launch_btn).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		assertEquals("553", launch.getStringExtra(IntentExtras.get("appId")));
	}

	/** Main's Moro Connect form starts MoroAuth this way. */
	private static Intent moroConnect(String user, String password) {
		return new Intent(RuntimeEnvironment.getApplication(), MoroAuth.class).putExtra(IntentExtras.get("username"), user)
				.putExtra(IntentExtras.get("password"), password);
	}

	static Intent social(String accountType) {
		return new Intent(RuntimeEnvironment.getApplication(), SocialAccounts.class).putExtra(IntentExtras.get("accountType"), accountType);
	}

	/** Fills in the Twitter sign-in form of SocialAccounts and sends it. */
	static void signIn(Activity social, String user, String password) throws Exception {
		((EditText) social.findViewById(R.id.username_edit)).setText(user);
		((EditText) social.findViewById(R.id.password_edit)).setText(password);
		social.findViewById(R.id.submit_button).performClick();
		// Settling after the click lets the work started by the submit finish before the caller
		// checks its outcome.
		Host.settle();
	}

	/** What the web view's browser does with a form: posts it and answers where the page redirects to. */
	private static String submit(String page, String form) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header come back to the test;
		// any other status fails the assertion.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(form.getBytes("UTF-8"));
		assertEquals(302, post.getResponseCode());
		return post.getHeaderField("Location");
	}

	/** The activity comes back to the front after the one it started finished. */
	static void backTo(Activity activity) throws Exception {
		// Instrumentation is reached by reflection on the activity thread; the pause followed by a
		// resume is the lifecycle an activity goes through when it returns to the front.
		Instrumentation android = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
		android.callActivityOnPause(activity);
		android.callActivityOnResume(activity);
		Host.settle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

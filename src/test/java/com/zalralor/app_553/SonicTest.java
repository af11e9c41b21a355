/*
 * Robolectric tests of the Sonic Notify beacon feature: turning detection on in its settings,
 * feeding beacon codes through the SDK's BeaconSamplerNative, and following the alarms, popups,
 * list rows and web pages that result. Before each test the backend starts and services are bound.
 * Afterwards the backend stops and the SonicAPI singleton is recycled, so every test begins with a
 * new SDK. Private helpers open the settings from the menu, flip and save the detection toggle,
 * and fire AlarmManager alarms due within a window before waiting for a screen to start. Some
 * tests first rewrite a backend document through HomeTest.backend to change the home's config or a
 * content's delay values.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalralor.app_553.cyberen.CybeRen;
import com.zalralor.app_553.cyberen.CybeRenSettings;
import com.zalralor.app_553.cyberen.DetectService;
import com.zalralor.app_553.cyberen.SNWebActivity;
import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.cyberen.sdk.SonicAPI;
import com.cyberen.sdk.audio.BeaconSamplerNative;

@RunWith(RobolectricTestRunner.class)
public class SonicTest {

	@Before
	public void startBackend() throws Exception {
		Host.startBackend();
		Host.bindServices();
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
		// The SDK is a singleton of the app's process, which ends here.
		SonicAPI.recycle();
	}

	@Test
	public void aHeardBeaconsContentShowsAsANotificationAndInTheListAndOpensInTheWebView() throws Exception {
		Activity sonic = Host.section("Sonic Notify");
		assertEquals(CybeRen.class, sonic.getClass());
		// The empty-list title shows that no content has been received yet.
		assertEquals("No Sonic Notify content yet", ((TextView) sonic.findViewById(R.id.title)).getText().toString());
		// Opening the section registered this device with the backend under application guid 553.
		assertTrue(BackendServer.document("api_devices").contains("<key>applicationGuid</key><string>553</string>"));
		// feedBeacon returns false while nothing is listening, which lets the tests probe whether
		// detection runs.
		assertFalse("listening before it is turned on", BeaconSamplerNative.feedBeacon(1002));

		// settings opens the settings screen from the list's menu, and setDetection turns
		// detection on there.
		setDetection(settings(sonic), true);
		assertTrue(BeaconSamplerNative.feedBeacon(1002));
		// Waits for the heard content to schedule an alarm, then fires whatever is already due.
		Host.settle(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
		fireAlarms(Duration.ZERO);
		// String.valueOf turns a missing document into "null", so an absent delivery report fails
		// with this message instead of a NullPointerException.
		assertTrue("the SDK asked for no activation", String.valueOf(BackendServer.document("api_delivered")).contains("<key>beaconCode</key><string>1002</string>"));
		assertEquals(NotificationServicePopup.class, Host.next().getClass());
		// The popup presents the content's title and a fixed message in an alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Merch special", shadowOf(dialog).getTitle().toString());
		assertEquals("New content is available near you.", shadowOf(dialog).getMessage().toString());

		// The beacon of the offline cache is answered without asking the server; the list reloads once per message.
		assertTrue(BeaconSamplerNative.feedBeacon(1001));
		Host.settle();
		ListView list = (ListView) sonic.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		fireAlarms(Duration.ZERO);
		assertFalse(BackendServer.document("api_delivered").contains("<string>1001</string>"));
		// This popup is read as a queued start intent rather than as a running activity.
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationServicePopup.class.getName(), popup.getComponent().getClassName());
		assertEquals("Free download", popup.getStringExtra(IntentExtras.get("title")));
		// The second row arrives after the popup, so the test waits for the count to reach 2.
		Host.settle(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());

		// Checks both rows and clicks the one titled Merch special.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("Merch special".equals(((TextView) row.findViewById(R.id.action_text)).getText().toString())) {
				list.performItemClick(row, i, i);
			}
		}
		Activity web = Host.next();
		assertWebPage(web, "http://127.0.0.1:8553/page/beacon2");

		// the page's takePicture link, then Take Photo: the camera writes the shot where the app asked, and the page gets it
		WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.webview_wrapper)).getChildAt(0);
		// Hands the page's takePicture link straight to the WebViewClient; NO_WRAP keeps line
		// breaks out of the Base64 inside the URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8553/takePicture?json="
				+ Base64.encodeToString("{\"cb\":\"gotPicture\"}".getBytes(), Base64.NO_WRAP));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Acts as the camera: it writes a PNG to the output URI the app put in the intent, then
		// returns RESULT_OK.
		Files.copy(Paths.get("stubs/backend-data/img/red.png"), web.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
		// The app answers by loading javascript:gotPicture('…'), and the regex keeps only the
		// quoted Base64, which must decode to an image 16 pixels wide.
		String picture = shadowOf(view).getLastLoadedUrl().replaceAll("javascript:gotPicture\\('(.*)'\\)", "$1");
		assertEquals(16, BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(picture, Base64.DEFAULT))).getWidth());
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onTheProHomeAnAutoEngageContentOpensAtOnceAndTheIconFlashesEveryHalfSecond() throws Exception {
		// Detection is turned on before Home loads, and config.xml is served with "plus" replaced
		// by "pro".
		setDetection(Host.start(new Intent(RuntimeEnvironment.getApplication(), CybeRenSettings.class)), true);
		HomeTest.backend(folder, "config.xml", "<string>plus</string>", "<string>pro</string>");
		Activity home = HomeTest.home();
		assertTrue(BeaconSamplerNative.feedBeacon(1002));
		// Hearing 1002 must open CybeRen by itself; the wait ends once a start is queued.
		Host.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(CybeRen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		ImageView icon = (ImageView) home.findViewById(R.id.sonic_logo);
		StringBuilder lit = new StringBuilder(); // each 10 ms for a second: the icon is lit half a second, then off half a second
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			lit.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.sonic_logo_on ? 1 : 0);
		}
		// One second of samples must hold a single run of 50 lit or 50 dark samples bordered by
		// the other state, for example 20 off, 50 on, 30 off.
		assertTrue(lit.toString(), lit.toString().matches("0*1{50}0*|1*0{50}1*"));
	}

	@Test
	public void turnedOffTheServiceStopsAndTheDelayedContentsAlarmRestartsDetectionAndOpensIt() throws Exception {
		setDetection(Host.start(new Intent(RuntimeEnvironment.getApplication(), CybeRenSettings.class)), true);
		assertTrue(BeaconSamplerNative.feedBeacon(1003));

		// Turning detection off uses a new settings screen, whose toggle must now read on.
		setDetection(Host.start(new Intent(RuntimeEnvironment.getApplication(), CybeRenSettings.class)), false);
		// Nothing may have been shown yet for beacon 1003.
		assertNull("shown before its delay", Host.next());
		// After unbinding, a minute of idle time is given for the service to stop itself.
		Host.unbind(DetectService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue("the service did not stop", shadowOf(Host.service(DetectService.class)).isStoppedBySelf());
		assertFalse("still listening", BeaconSamplerNative.feedBeacon(1002));

		// Looking ten minutes ahead reaches the delayed content's alarm, which must restart
		// listening and open CybeRen on beacon3's page.
		fireAlarms(Duration.ofMinutes(10));
		assertTrue("the alarm did not restart detection", BeaconSamplerNative.feedBeacon(1002));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CybeRen.class.getName(), open.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8553/page/beacon3", open.getStringExtra(IntentExtras.get("autoStartUrl")));
	}

	/** Opens the settings from the list's menu. */
	private static Activity settings(Activity sonic) throws Exception {
		// Clicks each menu item titled Settings, then returns the screen that started.
		Menu menu = shadowOf(sonic).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if ("Settings".equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		return Host.next();
	}

	/** Flips the toggle and saves. */
	private static void setDetection(Activity settings, boolean on) throws Exception {
		assertEquals(CybeRenSettings.class, settings.getClass());
		ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.sonic_notify);
		// The toggle must start in the opposite state, so two calls with the same value fail here.
		assertEquals(!on, toggle.isChecked());
		toggle.performClick();
		if (on) {
			// Android creates the service when the app binds it.
			Host.bind(DetectService.class);
		}
		// Save must close the screen; the wait ends once it is finishing.
		Host.click(settings.getWindow().getDecorView(), "Save");
		Host.settle(settings::isFinishing);
		assertTrue(settings.isFinishing());
	}

	private static AlarmManager alarms() {
		// The application's AlarmManager, whose shadow lists and fires the alarms.
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** Fires the alarms due within the given time, as Android does when their time comes, and lets the app open a screen. */
	private static void fireAlarms(Duration within) throws Exception {
		// Walks a copy, so alarms set or cancelled while one fires do not alter the list being
		// looped over. An alarm fires if its trigger time is at most now plus within: ZERO fires
		// only what is already due, ten minutes also what falls in the next 600000 ms.
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(shadowOf(alarms()).getScheduledAlarms())) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + within.toMillis()) {
				shadowOf(alarms()).fireAlarm(alarm);
			}
		}
		// Then waits until some activity start is queued.
		Host.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	/**
	 * Checks that the screen is SNWebActivity and that its WebView, the wrapper's first child,
	 * last loaded the given URL.
	 */
	private static void assertWebPage(Activity web, String url) {
		assertEquals(SNWebActivity.class, web.getClass());
		WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.webview_wrapper)).getChildAt(0);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void theAlarmOfAContentDueAfterTheAlarmTimeoutIsSetAgainWhenItFires() throws Exception {
		// Serves api_activations.xml with the integer 600 raised to 3600.
		HomeTest.backend(folder, "api_activations.xml", "<integer>600</integer>", "<integer>3600</integer>");
		setDetection(Host.start(new Intent(RuntimeEnvironment.getApplication(), CybeRenSettings.class)), true);
		assertTrue(BeaconSamplerNative.feedBeacon(1003));
		Host.settle(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
		// Fires only the earliest alarm, after which another must be scheduled for the content.
		shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
		Host.settle(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertFalse("the content's alarm is lost", shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aContentDueLaterKeepsItsAlarmWhenAnotherDueAfterTheAlarmTimeoutIsHeard() throws Exception {
		// (?s) lets . cross line breaks, and the lazy match runs from <integer>2</integer> to the
		// next deployDelay key, whose 0 becomes 7200 while the rest stays.
		HomeTest.backend(folder, "api_activations.xml", "(?s)(<integer>2</integer>.*?<key>deployDelay</key>)<integer>0</integer>", "$1<integer>7200</integer>");
		setDetection(Host.start(new Intent(RuntimeEnvironment.getApplication(), CybeRenSettings.class)), true);
		assertTrue(BeaconSamplerNative.feedBeacon(1003));
		Host.settle(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertTrue(BeaconSamplerNative.feedBeacon(1002));
		// Two alarms must coexist after 1002 is heard, so the one set for 1003 was not replaced.
		Host.settle(() -> shadowOf(alarms()).getScheduledAlarms().size() > 1);
		assertEquals("the first content's alarm is lost", 2, shadowOf(alarms()).getScheduledAlarms().size());
		// Firing what falls due within ten minutes must open beacon3's page.
		fireAlarms(Duration.ofMinutes(10));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8553/page/beacon3", open.getStringExtra(IntentExtras.get("autoStartUrl")));
	}
}

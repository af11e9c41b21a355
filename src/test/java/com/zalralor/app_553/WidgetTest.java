/*
 * Drives the home-screen widget end to end under Robolectric: it starts Host's backend, creates a
 * widget, clicks its buttons and checks the rows and track title the widget then shows. settle()
 * advances the main looper and hands each queued start of the update service to one service
 * instance. rows() flattens the visible texts under activity_wrapper into a list string for the
 * assertions.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralor.widget.MoroWidgetProvider;
import com.zalralor.widget.MoroWidgetUpdateService;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created from the first update-service intent settle() sees, then reused for every later
	 * start, so state the service keeps carries over between clicks.
	 */
	private ServiceController<MoroWidgetUpdateService> service;
	/**
	 * Start id passed to startCommand; it is incremented before use, so the ids run 1, 2, 3 and so
	 * on.
	 */
	private int started;

	@After
	public void stopBackend() {
		// Runs after the test even if an assertion fails, so the backend is stopped before the
		// next test.
		Host.stopBackend();
	}

	@Test
	public void widgetShowsTheRecentActivityAndItsButtonsRefreshAndToggleItOpenTheAppAndPlayTheMusic() throws Exception {
		Host.startBackend();
		Host.bindServices();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		settle();
		View widget = widgets.getViewFor(id);
		assertTrue(rows(widget), rows(widget).contains("Bass Lover posted on the fan wall"));

		widget.findViewById(R.id.refresh_button).performClick();
		settle();
		// Fetched again after each settle so the assertions read the widget as it was last
		// updated.
		widget = widgets.getViewFor(id);
		assertEquals("[Bass Lover, Bass Lover posted on the fan wall, Roadie Rae, Roadie Rae checked in]", rows(widget));

		widget.findViewById(R.id.logo).performClick();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		widget.findViewById(R.id.official_activity_button).performClick();
		settle();
		widget = widgets.getViewFor(id);
		assertEquals("[Ten new songs., Summer tour dates announced]", rows(widget));
		widget.findViewById(R.id.refresh_button).performClick();
		settle();
		widget = widgets.getViewFor(id);
		assertEquals("the Official tab refreshes its own rows", "[Ten new songs., Summer tour dates announced]", rows(widget));

		widget.findViewById(R.id.play_button).performClick();
		settle();
		widget = widgets.getViewFor(id);
		assertEquals("Harbor Lights", MoroWidgetProvider.getMediaStreamer().getCurrentPlayingItem().getValue("title"));
		assertEquals("Harbor Lights", ((TextView) widget.findViewById(R.id.track_title)).getText().toString());
	}

	/**
	 * Runs the looper and background loads. Each start of the update service goes to its one running instance, as on
	 * Android (the service stays up between starts); the player runs as the instance Host.bindServices bound.
	 */
	private void settle() throws Exception {
		// Thirty rounds of 250 ms looper time plus 50 ms real sleep come to 7.5 s on the looper
		// clock and about 1.5 s of wall time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent intent;
			// Drains the queue fully, so starts queued while a command runs are handled in the
			// same round.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (MoroWidgetUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
					if (service == null) {
						service = Robolectric.buildService(MoroWidgetUpdateService.class, intent).create();
					}
					service.withIntent(intent).startCommand(0, ++started);
				}
			}
			// idleFor only moves the looper clock, so this real sleep gives background threads
			// time to post their results.
			Thread.sleep(50);
		}
	}

	private static String rows(View widget) {
		return texts(widget.findViewById(R.id.activity_wrapper), new ArrayList<String>()).toString();
	}

	private static List<String> texts(View view, List<String> texts) {
		// Hidden TextViews are skipped, so rows of a tab that is not shown stay out of the list.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		// A view that is not a ViewGroup fails the loop test at once, which ends the recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}
}

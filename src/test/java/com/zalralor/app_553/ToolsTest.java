/*
 * Robolectric tests for the tip calculator, the QR launcher, the mailing-list form and a home
 * section that needs a separate app. Each test runs against a backend that Host starts and binds
 * before the test and stops after it. Tests drive real views, dialogs, menus and activity results
 * through Robolectric shadows. They then check the screen, the latest toast, the intents that were
 * started, or the document the backend recorded. The private helpers scan, birthday, submit and
 * menu replay user steps, and each settles pending work so the assertions that follow see its
 * effects.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Runs before every test. Starting and then binding gives each test a fresh backend, which the
	 * After method stops again.
	 */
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
	public void tipCalculatorSplitsTheBillWithTheTipAndSharesTheReceipt() throws Exception {
		// Host.section opens a home section by its title; the assertion pins which activity that
		// title resolves to.
		Activity calc = Host.section("Tip Calculator");
		assertEquals(TipCalculator.class, calc.getClass());
		EditText bill = (EditText) calc.findViewById(R.id.check_amount);
		// Digits are appended one at a time, as typing would. The expected "$50.00" shows they
		// enter as cents: 5 → 0.05, 50 → 0.50, 500 → 5.00, 5000 → 50.00.
		for (char c : "5000".toCharArray()) {
			bill.getText().append(c);
		}
		((Spinner) calc.findViewById(R.id.split_amount)).setSelection(2);
		// Idling the main looper lets posted selection and text callbacks run before the amounts
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$50.00", bill.getText().toString());
		// $7.50 is 15% of $50.00, and the total is 50.00 + 7.50 = 57.50.
		assertEquals("$7.50", ((TextView) calc.findViewById(R.id.tip_amount)).getText().toString());
		assertEquals("$57.50", ((TextView) calc.findViewById(R.id.total_amount)).getText().toString());
		assertEquals("the tip reads as the check does", bill.getCurrentTextColor(), ((TextView) calc.findViewById(R.id.tip_amount)).getCurrentTextColor());
		List<String> shares = Host.texts(calc.findViewById(R.id.item_table));
		// 57.50 / 3 = 19.1666…, so the first two shares round to 19.17 and the last takes the
		// rest, 57.50 − 2 × 19.17 = 19.16, so the shares still sum to the total.
		assertEquals("[1, x, $19.17, 2, x, $19.17, 3, x, $19.16]", shares.toString());

		// Share opens a list dialog. Item 0 starts a chooser whose wrapped EXTRA_INTENT carries
		// the receipt as EXTRA_TEXT.
		menu(calc, "Share");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String receipt = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(receipt, receipt.contains("Tip Amount:$7.50") && receipt.contains("split 3") && receipt.contains("TOTAL: $57.50"));
		assertTrue(receipt, receipt.contains("Split 3 - "));
		assertTrue(receipt, receipt.contains("Check Amount:$50.00") && receipt.contains("Split 1 - $19.17") && receipt.contains("Split 3 - $19.16"));
	}

	@Test
	public void qrLaunchOpensTheSectionOrThePageTheScannedCodeHolds() throws Exception {
		Activity qr = Host.start(new Intent(RuntimeEnvironment.getApplication(), QRLaunch.class));
		// Info starts the help screen, whose list is expected to hold five entries.
		menu(qr, "Info");
		Activity help = Host.next();
		assertEquals(QRHelp.class, help.getClass());
		assertEquals(5, ((ListView) help.findViewById(android.R.id.list)).getAdapter().getCount());

		// A scanned code naming a section opens that section inside the app.
		scan(qr, "http://127.0.0.1:8553/qr/roster");
		assertEquals(Roster.class, Host.next().getClass());

		String page = "http://127.0.0.1:8553/page/site";
		// A resolver entry for a view intent on the page address makes that page openable.
		// Scanning the site code should then hand off to an ACTION_VIEW intent for the page
		// instead of opening a section.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(qr.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		scan(qr, "http://127.0.0.1:8553/qr/site");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(page, view.getDataString());
	}

	@Test
	public void mailingListPostsNameAndEmailToTheBackend() throws Exception {
		Activity form = Host.start(new Intent(RuntimeEnvironment.getApplication(), MailingList.class));
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
		// DatePickerDialog months are zero-based, so 4 is May and the backend receives 5-17-1990.
		birthday(form, 1990, 4, 17);
		((CheckBox) form.findViewById(R.id.moro_agree)).setChecked(true);
		submit(form);
		// The recorded mailing_list document is read only after Host has settled, so the post has
		// reached the backend.
		Host.settle();
		String posted = BackendServer.document("mailing_list");
		assertTrue(posted, posted.contains("<string>Ann Lee</string>") && posted.contains("<string>ann@example.com</string>")
				&& posted.contains("<string>5-17-1990</string>"));
		// A successful post shows the feedback_submitted toast and finishes the form.
		assertEquals(form.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void mailingListRefusesAMissingNameABadEmailAndAnUntickedPolicy() throws Exception {
		// Validation runs in a fixed order: name, then email format, then the policy box. Each
		// later submit fixes one field and expects the next error.
		Activity form = Host.start(new Intent(RuntimeEnvironment.getApplication(), MailingList.class));
		birthday(form, 1990, 4, 17);
		submit(form);
		assertEquals(form.getString(R.string.error_name_required), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.email)).setText("ann@example");
		submit(form);
		assertEquals(form.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
		submit(form);
		assertEquals(form.getString(R.string.error_mailing_list_privacy_policy_required), ShadowToast.getTextOfLatestToast());
		// Either no document at all or one without the entered name shows that nothing was posted.
		assertTrue(BackendServer.document("mailing_list") == null || !BackendServer.document("mailing_list").contains("Ann Lee"));
	}

	@Test
	public void aurasmaFromHomeTellsThatTheAurasmaAppIsNeeded() throws Exception {
		Host.section("Aurasma");
		// Opening this section should produce only the toast saying the needed app is missing.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_aurasma), ShadowToast.getTextOfLatestToast());
	}

	/** Presses Scan and answers as the barcode scanner app would, with the code's contents. */
	private static void scan(Activity qr, String contents) throws Exception {
		// Host.click finds the view labelled with the Scan string under the decor view.
		Host.click(qr.getWindow().getDecorView(), qr.getString(R.string.qr_scan_button));
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		// The request must be started for a result with the scanner's action. receiveResult then
		// hands back SCAN_RESULT just as that app would.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
		Host.settle();
	}

	/** Picks the birthday in the form's date dialog. */
	private static void birthday(Activity form, int year, int month, int day) {
		// Clicking the birthday field opens the date dialog, and the latest dialog shown is taken
		// to be that one.
		form.findViewById(R.id.birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		// The positive button fires the date-set listener, and idling runs any UI work it posts.
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the view labelled with the submit string, then idles the main looper so validation
	 * toasts or the post have started before the caller checks.
	 */
	private static void submit(Activity form) {
		Host.click(form.getWindow().getDecorView(), form.getString(R.string.submit));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an options-menu item as a tap on it would. */
	private static void menu(Activity activity, String title) {
		// Titles are compared as plain text and the first match runs as if tapped. A title with no
		// match fails the test instead of silently doing nothing.
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				menu.performIdentifierAction(item.getItemId(), 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * A per-test folder that HomeTest.backend uses in the radio-station test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mailingListPostsTheFavouriteRadioStationWhenTheConfigurationAsksForIt() throws Exception {
		// HomeTest.backend gets the folder, the config.xml name and a text to swap for another,
		// turning kHasRadioInput from 0 to 1 so the form asks for a radio station.
		HomeTest.backend(folder, "config.xml", "kHasRadioInput</key><string>0", "kHasRadioInput</key><string>1");
		Activity form = Host.section("Mailing List");
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) form.findViewById(R.id.radio)).setText("KEXP");
		birthday(form, 1990, 4, 17);
		((CheckBox) form.findViewById(R.id.moro_agree)).setChecked(true);
		submit(form);
		Host.settle();
		// The typed station must appear among the posted strings.
		assertTrue(BackendServer.document("mailing_list"), BackendServer.document("mailing_list").contains("<string>KEXP</string>"));
	}

	@Test
	public void aMailingListFormThatCannotBePostedSaysSoAndStaysOpen() throws Exception {
		Activity form = Host.start(new Intent(RuntimeEnvironment.getApplication(), MailingList.class));
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
		birthday(form, 1990, 4, 17);
		((CheckBox) form.findViewById(R.id.moro_agree)).setChecked(true);
		// Stopping the backend before submitting makes the post fail. The form must then show
		// could_not_post and stay open.
		Host.stopBackend();
		submit(form);
		Host.settle();
		assertEquals(form.getString(R.string.could_not_post), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}

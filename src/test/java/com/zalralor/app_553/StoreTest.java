/*
 * Covers the store side of the app against the local backend. It checks the store and commerce web
 * pages, the items cover flow and its preview, an email unlock of a locked track, an in-app
 * purchase of a category, and the time limit of a purchase. Each test starts the backend and binds
 * services before it runs. After it, the backend stops and LockedContentManager's static lockedMan
 * is reset to null. Web screens are read through loaded and page, unlocks through
 * LockedContentManager, and backend state through BackendServer.document.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.billing.BillingService;
import com.zalralor.billing.InAppPurchase;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.models.DataRow;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void startBackend() throws Exception {
		Host.startBackend();
		Host.bindServices();
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
		// the unlocks of a test stay on its own device
		ReflectionHelpers.setStaticField(LockedContentManager.class, "lockedMan", null);
	}

	@Test
	public void storeLoadsTheBackendsStoreLinkAndCommerceOpensAProductPage() throws Exception {
		Activity store = Host.start(section(Store.class));
		// The store screen must load the store link taken from the backend.
		assertEquals("http://127.0.0.1:8553/page/store", loaded(store));

		Activity commerce = Host.start(new Intent(store, Commerce.class));
		// Commerce's page, fetched from the backend, must list the product together with the link
		// to its product page.
		String page = page(loaded(commerce));
		assertTrue(page, page.contains("Tour T-shirt") && page.contains("http://127.0.0.1:8553/page/product1"));
		WebView web = webView(commerce);
		// shouldOverrideUrlLoading returns true when the app handles the link itself. The screen
		// it started must then load the product page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8553/page/product1"));
		assertEquals("http://127.0.0.1:8553/page/product1", loaded(Host.next()));
	}

	@Test
	public void booksShowTheItemsAndAnItemsInfoWithItsExtras() throws Exception {
		Activity items = Host.start(section(Items.class));
		CoverFlow coverFlow = (CoverFlow) items.findViewById(R.id.coverflow);
		// Index 1 selects the second item, and the title follows only after Host.settle.
		coverFlow.setSelection(1);
		Host.settle();
		assertEquals("Echo Port vinyl", ((TextView) items.findViewById(R.id.title)).getText().toString());
		coverFlow.performItemClick(coverFlow.getSelectedView(), 1, 1);
		ItemsPreview preview = (ItemsPreview) Host.next();
		assertEquals("Echo Port vinyl", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		assertEquals("$25", ((TextView) preview.findViewById(R.id.subtitle)).getText().toString());
		// The info list belongs to the activity that the preview currently hosts, not to the
		// preview itself.
		ListView info = (ListView) preview.getCurrentActivity().findViewById(android.R.id.list);
		// Each row is a Hashtable read by key: the description row comes first, then Liner notes.
		assertEquals(3, info.getCount());
		assertEquals("Echo Port vinyl: $25.", ((Hashtable<?, ?>) info.getItemAtPosition(0)).get("description"));
		assertEquals("Liner notes", ((Hashtable<?, ?>) info.getItemAtPosition(1)).get("title"));
	}

	@Test
	public void aLockedTrackOpensOnlyOnceTheBackendTookAValidEmail() throws Exception {
		Activity music = Host.start(section(Music.class));
		ListView list = (ListView) music.findViewById(android.R.id.list);
		// The loop has no upper bound, so the Bonus Demo row must exist in the music list.
		int bonus = 0;
		while (!"Bonus Demo".equals(((DataRow) list.getItemAtPosition(bonus)).getValue("title"))) {
			bonus++;
		}
		// A locked track opens ContentUnlock in place of its preview.
		list.performItemClick(null, bonus, bonus);
		Activity unlock = Host.next();
		assertEquals(ContentUnlock.class, unlock.getClass());

		// Three addresses are tried in turn. The first has no dot in its domain and the second
		// contains a space, so each must be refused with a toast, must not reach the backend's
		// emails document, and must leave the screen open. Only the third is valid.
		submitEmail(unlock, "fan@harbor");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(emails().contains("fan@harbor"));
		submitEmail(unlock, "fan club@harbor.example");
		assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing() || emails().contains("fan club"));

		submitEmail(unlock, "fan@harbor.example");
		// Only a valid address is stored, as a plist string element.
		assertTrue(emails().contains("<string>fan@harbor.example</string>"));
		assertTrue(unlock.isFinishing());
		// Once the backend has the address, the unlock screen finishes with result 101. The same
		// row then opens MusicPreview, so the unlock holds.
		assertEquals(101, shadowOf(unlock).getResultCode());
		list.performItemClick(null, bonus, bonus);
		assertEquals(MusicPreview.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aConfiguredCategoryOpensItsPurchaseWhichStaysLockedUntilBillingReportsItThenItsContent() throws Exception {
		// The tabType extra goes through IntentExtras' key mapping, as categoryId does in section.
		Activity categories = Host.start(section(Categories.class).putExtra(IntentExtras.get("tabType"), "Categories_Music"));
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		list.performItemClick(null, 2, 0); // Garage Days: no "All" row with products configured
		Activity purchase = Host.next();
		assertEquals(InAppPurchase.class, purchase.getClass());
		assertEquals("All the bonus tracks.", ((TextView) purchase.findViewById(R.id.summary)).getText().toString());

		// With no purchase reported yet, Buy ends in the generic error toast. The purchase screen
		// stays open and bonus.tracks stays locked.
		purchase.findViewById(R.id.buy).performClick();
		Host.settle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(purchase.isFinishing());
		assertFalse(LockedContentManager.getInstance().isIapUnlocked("bonus.tracks", null));

		// reportPurchaseForTest makes the billing service report the purchase. The purchase screen
		// then finishes and starts Music, and the same category row now opens Music directly.
		BillingService.reportPurchaseForTest("bonus.tracks", System.currentTimeMillis());
		Host.settle();
		assertTrue(purchase.isFinishing());
		assertEquals(Music.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 2, 0);
		assertEquals(Music.class.getName(), shadowOf(categories).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPurchaseWithATermIsUnlockedOnlyWithinIt() throws Exception {
		LockedContentManager locks = LockedContentManager.getInstance();
		locks.unlockInApp("month.pass", System.currentTimeMillis());
		// The old pass was bought 31 × 24 × 3600 × 1000 = 2,678,400,000 ms ago. That exceeds int's
		// maximum of 2,147,483,647, so the L makes the last multiplication long. With the term
		// "30", the pass bought now counts as unlocked and the old one does not.
		locks.unlockInApp("old.pass", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);
		assertTrue(locks.isIapUnlocked("month.pass", "30"));
		assertFalse(locks.isIapUnlocked("old.pass", "30"));
	}

	/** A section as Home opens it: the top category. */
	private static Intent section(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(IntentExtras.get("categoryId"), "0");
	}

	private static String emails() {
		// String.valueOf turns a missing emails document into "null", so the contains checks fail
		// instead of throwing.
		return String.valueOf(BackendServer.document("emails"));
	}

	private static void submitEmail(Activity unlock, String email) throws Exception {
		unlock.findViewById(R.id.submit_email_button).performClick();
		// Submit opens a dialog that holds the email field. The neutral button sends the address,
		// and Host.settle lets the backend call and the toast complete.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.email_edit)).setText(email);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.settle();
	}

	/** The address the screen's web view loaded; the page is then finished as the web view would. */
	private static String loaded(Activity activity) throws Exception {
		WebView web = webView(activity);
		String url = shadowOf(web).getLastLoadedUrl();
		// Finishing the page as the WebView would must hide the large progress view.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		Host.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.progress_component_large).getVisibility());
		return url;
	}

	private static String page(String url) throws Exception {
		// Reads the page over HTTP from the backend and decodes it as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static WebView webView(Activity activity) {
		// The WebView has no id of its own; it is the wrapper's first child.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_wrapper)).getChildAt(0);
	}
}

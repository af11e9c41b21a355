/*
 * Shows one in-app product picked from the config by a URL extra, with a buy button carrying its
 * price, and reacts to billing callbacks. onCreate builds the BillingService and its observer. If
 * transactions have never been restored, it requests a restore and hides the content until the
 * restore response, which records the flag and shows the content three seconds later. A purchase
 * state change unlocks the item when flagged, then finishes the screen and hands moroUrl to
 * LaunchActionHelper. The observer is registered in onStart and unregistered in onStop.
 */
package com.zalralor.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;

import java.util.Hashtable;

/**
 * Activity for initiating an in-app purchase transaction.  Utilizes a native
 * store service
 *
 */
public class InAppPurchase extends AbstractFragmentActivity {
	public static final String TAG = InAppPurchase.class.getName();
	
	private InAppPurchaseObserver inAppPurchaseObserver;
	private BillingService mBillingService;
	
	private String productId;
	private String moroUrl;
	
	private PreferenceManager prefMan;
	private LockedContentManager lockedMan;
	private ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefMan = new PreferenceManager();
		inAppPurchaseObserver = new InAppPurchaseObserver(handler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		
		ResponseHandler.register(inAppPurchaseObserver);
		
		if (!mBillingService.checkBillingSupported()) {
			MoroToast.makeText(R.string.error, Toast.LENGTH_SHORT);
			finish();
		}
		
		setContentView(R.layout.inapp_purchase);
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();

		lockedMan = LockedContentManager.getInstance();
		
		String id = IntentExtras.get("url");
		// The extra's value keys the in-app purchase table in the config and is reused by
		// finishActivity. Its entry must hold "product", "description" and "price" strings.
		moroUrl = extras.getString(id);
		
		@SuppressWarnings("unchecked")
		Hashtable<String, String> props = (Hashtable<String, String>) confMan.getInAppPurchase().get(moroUrl);
		
		productId = props.get("product");
		
		final String desc = props.get("description");
		final String price = props.get("price");
	
		// build the buy button text with the product price included
		StringBuffer priceBuffer = new StringBuffer(getString(R.string.BUY));
		
		// With price "0.99" the button reads the BUY string followed by " 0.99 ", trailing space
		// included. A null or empty price leaves the BUY string alone.
		if (!Utils.isEmpty(price)) {
			priceBuffer.append(" ")
				.append(price)
				.append(" ");
		}
		
		configActionBar();
		
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		if (hasBackgroundImage()) {
			scrollView.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}

		final TextView summary = (TextView) findViewById(R.id.summary);
		ViewBuilder.bodyText(summary, desc);
		summary.setTextSize(14);
		
		final Button buyButton = (Button) findViewById(R.id.buy);
		ViewBuilder.button(buyButton, priceBuffer.toString(), buyAction);
		
		// Defaults to false, so the first visit always starts a restore.
		boolean restored = prefMan.getBooleanPreference("iapRestoreTransactions", false);
		
		if (!restored) { // attempt to restore previous purchases
			mBillingService.restoreTransactions();
			scrollView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(inAppPurchaseObserver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(inAppPurchaseObserver);
	}
	
	@Override
	protected void onResume() {
			super.onResume();
	}
	
	private Runnable buyAction = new Runnable() {
		
		public void run() {
			// A false return shows a long error toast. Otherwise nothing more happens here, and
			// the outcome is handled in InAppPurchaseObserver.
			if (!mBillingService.requestPurchase(productId, null)) {
				MoroToast.makeText(R.string.error, Toast.LENGTH_LONG);
			}
		}
	};

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	private Runnable display = new Runnable() {
		
		public void run() {
			scrollView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application so that we can update the UI.
	 */
	private class InAppPurchaseObserver extends PurchaseObserver {

		public InAppPurchaseObserver(Handler handler) {
			super(InAppPurchase.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				long purchaseTime, String developerPayload, boolean unlocked) {
			// Any purchase state change finishes the screen. The item is unlocked, with its
			// purchase time, only when the callback reports it unlocked.
			if (unlocked) {
				lockedMan.unlockInApp(itemId, purchaseTime);
			}
			
			handler.post(finishActivity);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			
		}
		
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
		        Consts.ResponseCode responseCode) {
			// Set whatever responseCode is, so one response of any kind stops later visits from
			// restoring again. The content shows 3000 ms later.
			prefMan.setBooleanPreference("iapRestoreTransactions", true);
			handler.postDelayed(display, 3000);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only records this activity as current; the request code, result code and data are
		// ignored.
		AppContext.setCurrentActivity(this);
	}
	
	private Runnable finishActivity = new Runnable() {

		public void run() {
			// finish() is called before LaunchActionHelper is created with the same moroUrl that
			// chose the product. The helper instance is not kept.
			finish();
			new LaunchActionHelper(context, moroUrl, "", title);
		}
	};
}

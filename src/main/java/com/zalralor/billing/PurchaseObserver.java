/*
 * Base for a screen that wants billing answers. ResponseHandler calls the package-private post
 * methods, and each one wraps the call to the matching abstract callback in a Runnable posted to
 * the handler given at construction. Subclasses therefore get their callbacks on that handler's
 * thread, in the order they were posted.
 */
package com.zalralor.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of the billing service. Registered with ResponseHandler; every callback
 * is posted to the given handler, so it runs on that handler's thread.
 */
public abstract class PurchaseObserver {

	/**
	 * Must be non-null, because every post method calls it.
	 */
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * @param unlocked true only when the item was purchased
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			long purchaseTime, String developerPayload, boolean unlocked);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * supported is final so that the Runnable can capture it for the later call.
	 */
	void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			public void run() {
				// unlocked is derived from the state: PURCHASED gives true, while CANCELED or
				// REFUNDED give false.
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload,
						purchaseState == Consts.PurchaseState.PURCHASED);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}

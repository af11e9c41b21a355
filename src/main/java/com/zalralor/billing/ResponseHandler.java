/*
 * Static switchboard between the billing side and one PurchaseObserver. register sets the observer
 * and unregister clears it. Each response method forwards to the observer's matching post method,
 * which queues the callback on that observer's handler. All methods lock the class, so a response
 * never reaches an observer while it is being swapped.
 */
package com.zalralor.billing;

import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;

/**
 * Hands the answers of the billing service to the registered PurchaseObserver. Only one observer
 * is registered at a time; answers that arrive without one are dropped.
 */
public class ResponseHandler {

	public static final String TAG = ResponseHandler.class.getName();

	/**
	 * Shared by all callers; register replaces any earlier observer.
	 */
	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Identity check: when an older observer unregisters after a newer one has registered, the
		// newer one stays in place.
		if (purchaseObserver == observer) {
			purchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (purchaseObserver != null) {
			purchaseObserver.postBillingSupported(supported);
		}
	}

	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		// This is logged even when no observer is registered; purchaseState must be non-null,
		// since its name is read.
		Logger.logi(TAG, StringHelper.build("purchase state of ", productId, ": ", purchaseState.name()));
		if (purchaseObserver != null) {
			purchaseObserver.postPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (purchaseObserver != null) {
			purchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (purchaseObserver != null) {
			purchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}

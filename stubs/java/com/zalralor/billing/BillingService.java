/*
 * STAND-IN for the store's in-app billing service (Android Market in-app billing), which is not
 * rebuilt here. It never charges or buys anything and answers unpaid:
 * - checkBillingSupported() reports that billing is supported;
 * - requestPurchase(...) can't send the request, as there is no store here to take a payment: it
 *   returns false (the app then tells the user) and nothing is bought;
 * - restoreTransactions() restores nothing (RESULT_OK with no purchase).
 * Only a test's own call to reportPurchaseForTest(...) makes it report a PURCHASED state.
 * All answers go through ResponseHandler, as the real service's would.
 */
package com.zalralor.billing;

import android.content.Context;

public class BillingService {

	/**
	 * A purchase request that was sent.
	 */
	public class RequestPurchase {
		public final String productId;
		public final String developerPayload;

		public RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	/**
	 * A restore request that was sent.
	 */
	public class RestoreTransactions {
	}

	private Context context;

	public BillingService() {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	/**
	 * Both arguments are ignored and no ResponseHandler callback follows, unlike the store
	 * service, which sends the request and answers later.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	/**
	 * For tests only: reports that productId was purchased at purchaseTime.
	 */
	public static void reportPurchaseForTest(String productId, long purchaseTime) {
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, purchaseTime, null);
	}
}

package com.zalralor.billing;

/**
 * Values exchanged with the store's in-app billing service.
 */
public class Consts {

	/**
	 * Answer of the billing service to a request.
	 */
	public enum ResponseCode {
		/**
		 * The only answer code defined here.
		 */
		RESULT_OK
	}

	/**
	 * State of a purchase as the billing service reports it; only PURCHASED unlocks the item.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}

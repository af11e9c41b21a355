/*
 * Builds Transactions with ids from one shared static counter. The counter starts at -1 and is
 * pre-incremented, so the first id after class load or reset is 0.
 */
package com.zalralor.batchdownload;

class Factory {
	private static int id = -1;
	
	static synchronized Transaction newTransaction(String url, String appSection) {
		Transaction trx = new Transaction();
		trx.setUrl(url);
		trx.setFeedType(appSection);
		trx.setId(++id);
		return trx;
	}
	
	static synchronized Transaction newTransaction(String url, Transaction.TransactionType type) {
		Transaction trx = new Transaction();
		trx.setUrl(url);
		trx.setType(type);
		trx.setId(++id);
		return trx;
	}
	
	static void resetIdGenerator() {
		id = -1;
	}
}

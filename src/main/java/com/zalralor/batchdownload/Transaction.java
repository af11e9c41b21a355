package com.zalralor.batchdownload;

import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One queued download, either a data feed or an image, carrying its result rows and a callback to
 * run when finished.
 */
class Transaction {
	static final String TAG = Transaction.class.getName();
	
	enum TransactionType {DataFeed, Image}
	
	private String url;
	private String feedType;
	private List<DataRow> results;
	private Runnable finishedRunnable;
	private int id;
	private boolean complete;
	/**
	 * Defaults to DataFeed, so transactions built by the feed-type factory method are data feeds.
	 */
	private TransactionType type = TransactionType.DataFeed;
	private Object dataModel;
	private DataRow result;
	
	/**
	 * @return the url
	 */
	String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @return the feed type
	 */
	String getFeedType() {
		return feedType;
	}

	/**
	 * @param tag the feed type to set
	 */
	void setFeedType(String tag) {
		this.feedType = tag;
	}

	/**
	 * @return the finishedRunnable
	 */
	Runnable getFinishedRunnable() {
		return finishedRunnable;
	}

	/**
	 * @param finishedRunnable the finishedRunnable to set
	 */
	void setFinishedRunnable(Runnable finishedRunnable) {
		this.finishedRunnable = finishedRunnable;
	}

	/**
	 * @return the results
	 */
	List<DataRow> getResults() {
		if (results == null) {
			results = new ArrayList<DataRow>();
		}
		return results;
	}
	
	/**
	 * @return the id
	 */
	int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the complete
	 */
	boolean isComplete() {
		return complete;
	}

	/**
	 * @param complete the complete to set
	 */
	void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * @return the type
	 */
	TransactionType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	void setType(TransactionType type) {
		this.type = type;
	}

	/**
	 * @return the dataModel
	 */
	Object getDataModel() {
		return dataModel;
	}

	/**
	 * @param dataModel the dataModel to set
	 */
	void setDataModel(Object dataModel) {
		this.dataModel = dataModel;
	}
	
	
	/**
	 * @return the result
	 */
	DataRow getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	void setResult(DataRow result) {
		this.result = result;
	}

	/**
	 * Equality uses only the id, so two transactions for the same URL are still distinct unless
	 * their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		if (obj != null && obj instanceof Transaction) {
			Transaction trx = (Transaction) obj;
			ret = trx.id == this.id;
		}
		return ret;
	}

	/**
	 * The hash comes from the url while equality comes from the id, so equal transactions share a
	 * hash only if their urls also match.
	 */
	@Override
	public int hashCode() {
		return !Utils.isEmpty(url) ? url.hashCode() : super.hashCode();
	}
	
	
}

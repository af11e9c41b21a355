package com.cyberen.sdk.tasks;

/**
 * Outcome of an HTTPTask as handed to its listener: result code 1 is success, anything else a
 * failure; the extra info is the task's payload (or null).
 */
public class TaskResult {

	private HTTPTask mTask;
	private int mResultCode;
	private String mMessage;
	private Object mExtraInfo;

	/**
	 * On success the tasks pass an empty message.
	 */
	public TaskResult(HTTPTask task, int resultCode, String message, Object extraInfo) {
		mTask = task;
		mResultCode = resultCode;
		mMessage = message;
		mExtraInfo = extraInfo;
	}

	public Object getExtraInfo() {
		return mExtraInfo;
	}

	public HTTPTask getTask() {
		return mTask;
	}

	public boolean isSuccess() {
		// Only 1 counts; the tasks set 1 or 0.
		return mResultCode == 1;
	}
}

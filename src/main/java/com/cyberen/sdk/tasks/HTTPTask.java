package com.cyberen.sdk.tasks;

import android.content.Context;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicSDKConfig;

import org.json.JSONObject;

/**
 * A request to the SDK's server: the body is JSON posted to SonicSDKConfig.URL_SERVER + path. The
 * response is handled off the main thread by handleSuccessfulResponse or handleFailedResponse, and
 * the result then goes to the listener on the main thread.
 */
public abstract class HTTPTask implements Task {

	private final static String TAG = "HTTPTask";

	private int mRequestCode;
	private HTTPTaskListener mListener;

	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask orders after it.
	 */
	private TaskResult mResult;

	/**
	 * The context is not kept.
	 */
	public HTTPTask(Context context, int requestCode, HTTPTaskListener taskListener) {
		mRequestCode = requestCode;
		mListener = taskListener;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	protected HttpRequest createRequest(Context context, String path, JSONObject json) {
		String url = SonicSDKConfig.URL_SERVER + path;

		return HttpRequest.generateStringEntityPostRequest(context, url, false,
				"application/json", "UTF-8", json.toString(), mRequestCode, this);
	}

	/**
	 * Result code 0 makes TaskResult.isSuccess false.
	 */
	protected TaskResult createTaskResultFailed(String message, Object extraInfo) {
		return new TaskResult(this, 0, message, extraInfo);
	}

	/**
	 * Runs the request on a background thread; must be called on the main thread.
	 */
	protected void execute(HttpRequest httpRequest) {
		// The background callbacks write mResult; the main-thread callbacks below read it.
		httpRequest.executeAsync(new HttpRequest.HttpRequestCompleteListener() {

			@Override
			public void onHttpRequestSuccessInBackground(HttpRequest.HttpResponse response) throws Exception {
				// If this throws, HttpRequest marks the response failed and calls
				// onHttpRequestFailedInBackground instead.
				mResult = handleSuccessfulResponse(response);
			}

			@Override
			public void onHttpRequestFailedInBackground(HttpRequest.HttpResponse response) {
				try {
					mResult = handleFailedResponse(response);
				} catch (Exception e) {
					Log.e(TAG, "Failed to handle failed response", e);
					// A handler that throws still yields a failed result for the listener.
					mResult = createTaskResultFailed(response.getResponseText(), null);
				}
			}

			@Override
			public void onHttpRequestSuccess(HttpRequest.HttpResponse response) {
				// Both outcomes reach the listener the same way; TaskResult.isSuccess tells them
				// apart.
				notifyListener();
			}

			@Override
			public void onHttpRequestFailed(HttpRequest.HttpResponse response) {
				notifyListener();
			}
		});
	}

	private void notifyListener() {
		// Without a listener the result is dropped; the request still runs.
		if (mListener != null) {
			mListener.onTaskComplete(mResult);
		}
	}

	public abstract TaskResult handleFailedResponse(HttpRequest.HttpResponse httpResponse) throws Exception;

	public abstract TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception;

	public static interface HTTPTaskListener {
		void onTaskComplete(TaskResult result);
	}
}

/*
 * The constructor sends the device id, the stored application GUID and the activation uuid. A
 * success reply stamps engagedAt on the local row found by that uuid, while the listener receives
 * no extra info on either path. A failed HTTP response is logged, and the response text becomes
 * the failure message.
 */
package com.cyberen.sdk.tasks;

import android.content.Context;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;
import com.cyberen.sdk.SonicSystem;
import com.cyberen.sdk.db.DatabaseHelper;
import com.cyberen.sdk.db.objects.Activation;

import java.util.Date;

import org.json.JSONObject;

/**
 * Tells the server that the user engaged with an activation; once the server accepts it, the
 * stored activation gets its engagedAt time. The request is sent as soon as the constructor runs.
 */
public class MarkEngagedTask extends HTTPTask implements SonicConstants {

	private final static String TAG = "MarkEngagedTask";

	private Context mContext;
	private String mActivationUuid;

	public MarkEngagedTask(Context context, String activationUuid, HTTPTaskListener taskListener) {
		super(context, REQ_MARK_ENGAGED, taskListener);

		mContext = context;
		mActivationUuid = activationUuid;

		JSONObject request = new JSONObject();

		try {
			request.put("deviceId", SonicSystem.getDeviceId(mContext));
			request.put("applicationGuid", mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(APPLICATION_GUID, null));
			// This uuid is also the key that handleSuccessfulResponse passes to queryForId.
			request.put("activationUuid", activationUuid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		execute(createRequest(mContext, "/api/markEngaged", request));
	}

	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
		Log.e(TAG, "Mark engaged failed (" + httpResponse.getResponseCode() + "): " + httpResponse.getResponseText());
		return createTaskResultFailed(httpResponse.getResponseText(), null);
	}

	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
		JSONObject content = new JSONObject(httpResponse.getResponseText());

		// A false success leaves the local row untouched and gives result code 0.
		boolean success = content.getBoolean("success");
		if (success) {
			Activation activation = DatabaseHelper.get().getActivationDao().queryForId(mActivationUuid);
			// An activation not stored on this device is skipped, yet the result still reports the
			// server's success.
			if (activation != null) {
				activation.setEngagedAt(new Date());
				DatabaseHelper.get().getActivationDao().update(activation);
			}
		}

		Log.d(TAG, "Mark engaged received: " + (success ? 1 : 0));

		TaskResult taskResult = new TaskResult(this,
				success ? 1 : 0,
				"",
				null);

		return taskResult;
	}
}

/*
 * The constructor builds the request from the device id, the stored application GUID and the
 * beacon code, and hands it to HTTPTask.execute. Off the main thread, handleSuccessfulResponse
 * walks the returned activations, saving each content before the Activation row that points to it.
 * A reply whose success is false yields an empty list and result code 0. A failed HTTP response is
 * logged and becomes a failed result that carries the response text.
 */
package com.cyberen.sdk.tasks;

import android.content.Context;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;
import com.cyberen.sdk.SonicSystem;
import com.cyberen.sdk.db.DatabaseHelper;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the activations of a heard beacon; each one and its content is stored, and
 * the list of Activation rows is the result's extra info. The request is sent as soon as the
 * constructor runs.
 */
public class GetActivationTask extends HTTPTask implements SonicConstants {

	private final static String TAG = "GetActivationTask";

	private Context mContext;
	private long mBeaconId;

	public GetActivationTask(Context context, long beaconCode, HTTPTaskListener taskListener) {
		super(context, REQ_GET_ACTIVATION, taskListener);

		mContext = context;
		mBeaconId = beaconCode;

		JSONObject request = new JSONObject();

		try {
			request.put("deviceId", SonicSystem.getDeviceId(mContext));
			// With no GUID stored this is null, and JSONObject.put with null leaves the key out of
			// the request.
			request.put("applicationGuid", mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(APPLICATION_GUID, null));
			request.put("beaconCode", beaconCode);
		} catch (Exception e) {
			// JSON errors become unchecked, so the constructor fails before anything is sent.
			throw new RuntimeException(e);
		}

		// Runs in the constructor, so the task must be created on the main thread, as execute
		// requires.
		execute(createRequest(mContext, "/api/activate", request));
	}

	public long getBeaconId() {
		return mBeaconId;
	}

	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
		Log.e(TAG, "Activate failed (" + httpResponse.getResponseCode() + "): " + httpResponse.getResponseText());
		return createTaskResultFailed(httpResponse.getResponseText(), null);
	}

	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
		JSONObject result = new JSONObject(httpResponse.getResponseText());

		List<Activation> activations = new ArrayList<Activation>();

		// A missing "success" key throws; HTTPTask then routes the response to
		// handleFailedResponse.
		boolean success = result.getBoolean("success");
		if (success) {
			JSONArray listOfActivations = result.getJSONArray("activations");

			for (int i = 0; i < listOfActivations.length(); i++) {
				JSONObject a = listOfActivations.getJSONObject(i);
				String uuid = a.getString("uuid");

				// The content is stored first because the activation keeps its id.
				Content content = saveContent(uuid, a.getJSONObject("content"));

				Activation activation = new Activation();
				activation.setUuid(uuid);
				activation.setBeaconId(mBeaconId);
				activation.setContentId(content.getId());
				activation.setDeliveredAt(new Date());
				// The uuid is the key that MarkEngagedTask queries by, so a uuid heard again
				// updates its row instead of adding one.
				DatabaseHelper.get().getActivationDao().createOrUpdate(activation);

				activations.add(activation);
			}
		}

		Log.d(TAG, "Activate received: " + activations.size());

		// Code 1 only when the server reported success; the message is empty either way.
		TaskResult taskResult = new TaskResult(this,
				success ? 1 : 0,
				"",
				activations);

		return taskResult;
	}

	/**
	 * Stores one content object; it has the same shape as the contents of a content trigger (see
	 * ContentTriggers.setContents), plus an optional "expiresOn" (millis, 0 = never) and an optional
	 * "autoEngage" (false if absent). The content counts as activated now.
	 */
	private Content saveContent(String activationUuid, JSONObject value) throws Exception {
		// An existing row with this id is reused, so its activation count carries over and keeps
		// growing.
		int id = value.getInt("id");
		Content content = DatabaseHelper.get().getContentDao().queryForId(id);
		if (content == null) {
			content = new Content();
			content.setId(id);
		}

		content.setTitle(value.getString("name"));
		content.setDescription(value.getString("description"));
		content.setActivationUuid(activationUuid);
		content.setTypeAlias(value.getString("contentTypeAlias"));
		content.setAlias(value.getString("deployAlias"));
		// deployDelay arrives in seconds and is kept in milliseconds.
		content.setDelayTime(value.getLong("deployDelay") * 1000);
		content.setScheduledTime(value.getLong("deployDate"));
		// The delay wins, then a scheduled date, else now. For example, deployDelay 30 gives a
		// show time of now plus 30000 even when deployDate is set; delay 0 and deployDate 0 show
		// it at once.
		content.setShowTime(content.getDelayTime() > 0 ? System.currentTimeMillis() + content.getDelayTime() : content.getScheduledTime() > 0 ? content.getScheduledTime() : System.currentTimeMillis());
		content.setExpiresOn(value.optLong("expiresOn", 0));
		content.setAutoEngage(value.optBoolean("autoEngage"));
		content.setFields(value.getJSONObject("fields"));
		content.setMetadata(value.getJSONObject("metadata"));
		content.setLastUpdated(System.currentTimeMillis());
		content.incrementNumberActivations();

		DatabaseHelper.get().getContentDao().createOrUpdate(content);

		return content;
	}
}

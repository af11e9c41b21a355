/*
 * Registers the device with the server as soon as the task is constructed. The constructor builds
 * a JSON body with the device id, the application guid stored under "sonic.guid" and a fixed
 * "ANDROID" type alias, then posts it to "/api/registerDevice" under request code 0. The inherited
 * HTTP handling then calls one of the two handlers, which turn the reply into a TaskResult with no
 * payload.
 */
package com.cyberen.sdk.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;
import com.cyberen.sdk.SonicSystem;

import org.json.JSONObject;

public class RegisterDeviceTask extends HTTPTask implements SonicConstants { 
	
	private final static String TAG = "RegisterDeviceTask";
	
	private Context mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences mCorePrefs;
	
	public RegisterDeviceTask(Context context, HTTPTaskListener taskListener) {
        super(context, 0, taskListener);

        mContext = context;
        
        JSONObject request = new JSONObject();
        
        try {
	        request.put("deviceId", SonicSystem.getDeviceId(mContext));
	        // If no guid has been stored, the lookup gives null and org.json's put removes the
	        // key, so the body is sent without applicationGuid.
	        request.put("applicationGuid", getPreferences().getString("sonic.guid", null));
	        request.put("deviceTypeAlias", "ANDROID");
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        
        execute(createRequest(mContext,"/api/registerDevice", request));
    }
    
    public SharedPreferences getPreferences() {
        if (mPrefs == null) {
            synchronized (this) {
                if (mPrefs == null) {
                    mPrefs = mContext.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE);
                }
            }
        }
        
        return mPrefs;
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
        Log.e(TAG, "Register device failed (" + httpResponse.getResponseCode() + "): " + httpResponse.getResponseText());
        return createTaskResultFailed(httpResponse.getResponseText(), null);
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {

        String responseText = httpResponse.getResponseText();
        JSONObject content = new JSONObject(responseText);
        
        Log.d(TAG, "Register device received: " + (content.getBoolean("success") ? 1 : 0));

        // The result code is 1 only when the reply's "success" is true; a reply without that key
        // makes getBoolean throw out of this method.
        TaskResult taskResult = new TaskResult(this,
        		content.getBoolean("success") ? 1 : 0,
                "",
                null);

        return taskResult;
    }
}

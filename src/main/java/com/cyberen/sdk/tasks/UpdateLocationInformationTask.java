/*
 * Fetches location triggers near a point and stores them locally. The constructor posts the device
 * id, guid, result limit, optional coordinates and a search radius to "/api/locations" under
 * request code 4 right away. On success the locations table is emptied and refilled from
 * "locationTriggers", with each radius turned back from feet into meters; the result carries code
 * 1 or 0 and no payload.
 */
package com.cyberen.sdk.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;
import com.cyberen.sdk.SonicSystem;
import com.cyberen.sdk.db.DatabaseHelper;
import com.cyberen.sdk.db.objects.SNLocation;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLocationInformationTask extends HTTPTask implements SonicConstants {

    private final static String TAG = "UpdateLocationInformationTask";

    private Context mContext;
    private SharedPreferences mPrefs;
    private long mBeaconId;


    public UpdateLocationInformationTask(Context context,float radius,float latitude, float longitude, int limit, HTTPTaskListener taskListener) {
        super(context, 4, taskListener);

        mContext = context;

        Log.d(TAG,"Getting locations for: ");


        JSONObject register = new JSONObject();

        try {
            register.put("deviceId", SonicSystem.getDeviceId(mContext));
            register.put("applicationGuid", getPreferences().getString("sonic.guid", null));
            register.put("limit",limit);
            // Coordinates are sent only when latitude is non-zero, so a latitude of exactly 0
            // omits the longitude too.
            if(latitude != 0){
                register.put("latitude",latitude);
                register.put("longitude",longitude);
            }

            // Example: a radius of 100 is sent as (int)(100 * 3.28) = 328.
            register.put("radius",covertMetersToFeet(radius));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HttpRequest httpRequest = createRequest(context,"/api/locations", register);

        Log.d(TAG,"Reguest is" + register.toString());

        execute(httpRequest);
    }

    /**
     * Truncates toward zero: 328 gives 328 * 0.3048 = 99.97, stored as 99, so a round trip through
     * both conversions can lose one unit.
     */
    public int convertFeetToMeters(float feet){
       return (int)(feet * 0.3048);

    }
    public int covertMetersToFeet(float meters){
       return (int)(meters * 3.28);
   }

    /**
     * Loads "sonic.prefs" once and reuses it; a missing "sonic.guid" reads as null and leaves
     * applicationGuid out of the body.
     */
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
        Log.e(TAG, "Location failed (" + httpResponse.getResponseCode() + "): " + httpResponse.getResponseText());
        return createTaskResultFailed(httpResponse.getResponseText(), null);
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {

        TaskResult taskResult=null;
        JSONObject result = new JSONObject(httpResponse.getResponseText());


        Log.d(TAG,"Received" + httpResponse.getResponseText());


        boolean success = result.getBoolean("success");
        // A false success leaves the stored locations as they were.
        if(success) {
            SQLiteDatabase db = DatabaseHelper.get().getWritableDatabase();
            // Ids are the array positions 0 to n-1, so the table is cleared first and every id is
            // rewritten on each refresh.
            db.execSQL("delete from locations");

            JSONArray listOfLocations = result.getJSONArray("locationTriggers");
            for(int i=0; i<listOfLocations.length();i++){
                JSONObject location = listOfLocations.getJSONObject(i);
                SNLocation snLocation = new SNLocation();
                snLocation.setId(i);
                snLocation.setName(location.getString("name"));
                snLocation.setSNLocationLatitude((float)location.getDouble("latitude"));
                snLocation.setSNLocationLongitude((float)location.getDouble("longitude"));
                snLocation.setRadiusSNLocation(convertFeetToMeters((float) location.getDouble("radius")));
                DatabaseHelper.get().getSNLocationDao().createOrUpdate(snLocation);
            }
        }

        taskResult = new TaskResult(this,
                success ? 1 : 0,
                "",
                null);

        return taskResult;
    }

}

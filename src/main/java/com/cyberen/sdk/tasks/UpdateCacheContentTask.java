/*
 * Refreshes the offline cache of content triggers from the server. The constructor posts the
 * device id and application guid to "/api/offlineContentTriggers" under request code 3 right away.
 * On a successful reply, the trigger and mapping tables are emptied and refilled from the
 * "triggers" array, activations are upserted, and the activations whose content changed since the
 * last stored sync time become the result payload. The sync time lives in the "Caching Content"
 * preferences and moves forward only after a successful refill.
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
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;
import com.cyberen.sdk.db.objects.ContentTriggerContentMapping;
import com.cyberen.sdk.db.objects.ContentTriggers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCacheContentTask extends HTTPTask implements SonicConstants { 
	
	private final static String TAG = "UpdateCacheContentTask";
	
	private Context mContext;
	private SharedPreferences mPrefs;
	
	public UpdateCacheContentTask(Context context, HTTPTaskListener taskListener) {
        super(context, 3, taskListener);

        mContext = context;
        
        JSONObject request = new JSONObject();
        
        try {
	        request.put("deviceId", SonicSystem.getDeviceId(mContext));
	        request.put("applicationGuid", getPreferences().getString("sonic.guid", null));
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        
        execute(createRequest(mContext,"/api/offlineContentTriggers", request));
    }
    
    /**
     * Loads the "sonic.prefs" store on first use and keeps it; the constructor relies on it to
     * read the guid, which is left out of the body when absent because org.json drops null values.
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
        Log.e(TAG, "Activate failed (" + httpResponse.getResponseCode() + "): " + httpResponse.getResponseText());
        return createTaskResultFailed(httpResponse.getResponseText(), null);
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {

        String responseText = httpResponse.getResponseText();

        SharedPreferences lastUpdatedContent = mContext.getSharedPreferences("Caching Content", Context.MODE_PRIVATE);

        JSONObject result = new JSONObject(httpResponse.getResponseText());

        List<ContentTriggers> triggerContents = new ArrayList<ContentTriggers>();
        List<Activation> activationContents = new ArrayList<Activation>();

        // Defaults to 0, so on the first sync every content with a positive lastUpdated counts as
        // changed.
        Long lastUpdated = lastUpdatedContent.getLong("lastUpdatedCacheContent", 0);

        boolean success = result.getBoolean("success");
        if(success) {

            // replace the cached content triggers and their mappings
            SQLiteDatabase  db = DatabaseHelper.get().getWritableDatabase();
            // Mappings are cleared together with the triggers they refer to by trigger id; the
            // activation table is not cleared, only upserted below.
            db.execSQL("delete from content_trigger_content_mapping");
            db.execSQL("delete from contentTriggers");

            JSONArray listOfContentTriggers = result.getJSONArray("triggers");

            for(int i=0;i<listOfContentTriggers.length();i++){
                ContentTriggers contentTriggers = new ContentTriggers();
                JSONObject c = listOfContentTriggers.getJSONObject(i);
                JSONArray contentArray = c.getJSONArray("contents");

                contentTriggers.setProgramType(c.getInt("programType"));
                contentTriggers.setBeaconId(c.getInt("beaconCode"));
                contentTriggers.setProgramId(c.getInt("programId"));
                contentTriggers.setStartTimeMillisGMT(c.getLong("startTime"));
                contentTriggers.setEndTimeMillisGMT(c.getLong("endTime"));
                contentTriggers.setContents(contentArray);

                contentTriggers.setContentsString(contentArray.toString());

                // The trigger is saved before its mappings are built, since each mapping takes the
                // trigger's id from it afterwards.
                DatabaseHelper.get().getContentTriggersDao().createOrUpdate(contentTriggers);
                List<Content> contentList = contentTriggers.getContentsObject();
                for(Content content:contentList ){
                    Activation activationObj = new Activation();
                    activationObj.setUuid(content.getActivationUuid());
                    activationObj.setContentId(content.getId());

                    DatabaseHelper.get().getActivationDao().createOrUpdate(activationObj);

                    ContentTriggerContentMapping mapping = new ContentTriggerContentMapping();



                    // Example: with a stored sync time of 1000, content updated at 1500 is
                    // returned and content updated at 900 is not; its activation and mapping are
                    // written either way.
                    if(content.getLastUpdated() > lastUpdated){
                        activationContents.add(activationObj);
                    }
                    mapping.setContentId(content.getId());
                    mapping.setContentTriggerId(contentTriggers.getId());
                    // Mappings use create rather than createOrUpdate, since the mapping table was
                    // emptied above and each pair is inserted fresh.
                    DatabaseHelper.get().getContentTriggerContentMappingDao().create(mapping);



                }
                if(contentTriggers.getLastUpdated() > lastUpdated) {
                    triggerContents.add(contentTriggers);
                }

            }



        }

        // The sync time is stored only when success is true, so content the server changed before
        // a failed response still counts as new next time.
        if(success) {
            SharedPreferences.Editor editor = lastUpdatedContent.edit();
            editor.putLong("lastUpdatedCacheContent", System.currentTimeMillis());
            editor.commit();
        }


        // A reply with success false leaves the tables untouched and gives code 0 with an empty
        // list.
        TaskResult taskResult = new TaskResult(this,
                success ? 1 : 0,
                "",
                activationContents);
        return taskResult;
    }
}

/*
 * Turns server replies into TaskResults and wraps an activation's content in a parcelable item
 * that Android components can pass to one another. Unlike the other tasks, the constructor sends
 * nothing; it only forwards the request code and listener. When a successful reply arrives,
 * kindOfRequest decides the payload: CALL_ACTIVATION parses the "activation" object into a
 * CybeRenServerItem, and any other value yields code 1 with no payload. Failed replies become a
 * failed result carrying the response text.
 */
package com.cyberen.sdk.tasks;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyberen.core.http.HttpRequest;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;

import org.json.JSONObject;

public class ServerTask extends HTTPTask implements SonicConstants {

    private final static String TAG = "ServerTaskt";
    public static final int REGISTER_DEVICE = 0;
    public static final int CALL_ACTIVATION = 1;

    /**
     * Stays -1 unless a caller sets it; with -1 or REGISTER_DEVICE the success handler reads no
     * activation fields.
     */
    public int kindOfRequest = -1;

    public ServerTask(Context context, int requestCode, int timeout, ServerTaskListener taskListener) {

        // Passes requestCode and taskListener on; timeout is not used.
        super(context, requestCode, taskListener);

      }
  

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
        TaskResult taskResult=null;
        Log.v(TAG,"Download next train failed: " + httpResponse.getResponseCode());

        taskResult = createTaskResultFailed(httpResponse.getResponseText(), null);

        return taskResult;

    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse httpResponse) throws Exception {
       Log.v(TAG, "Download received: " + httpResponse.getResponseText());

       TaskResult taskResult;
       // The body is parsed for every kind of request, so a reply that is not JSON throws here
       // even when no fields are read from it.
       JSONObject content = new JSONObject(httpResponse.getResponseText());

        // Every field must exist under activation and activation.content; one missing key makes
        // getString or getBoolean throw, so no partial item is built. The content type passed in
        // is always 1.
        if(kindOfRequest == CALL_ACTIVATION){
              String uuid=content.getJSONObject("activation").getString("uuid");
              String alias=content.getJSONObject("activation").getJSONObject("content").getString("alias");
              String title=content.getJSONObject("activation").getJSONObject("content").getString("title");
              String desc=content.getJSONObject("activation").getJSONObject("content").getString("description");
              Boolean autoEngage=content.getJSONObject("activation").getJSONObject("content").getBoolean("autoEngage");
              String url=content.getJSONObject("activation").getJSONObject("content").getString("url");
              String thumbnail=content.getJSONObject("activation").getJSONObject("content").getString("thumbnailUrl");
              String From=content.getJSONObject("activation").getJSONObject("content").getString("class");

              CybeRenServerItem item = new CybeRenServerItem(uuid,alias,title,desc,autoEngage, 1,url,thumbnail,From);
              Log.v(TAG, " "+ title+" "+ desc+" "+"url "+url+"thumb nail"+thumbnail);
              taskResult = new TaskResult(this, 1, "", item );}

      else{  taskResult = new TaskResult(this,1,"",null); }

       return taskResult;
    }

/**
 * Adds nothing to HTTPTaskListener; it names the listener type the constructor takes.
 */
public static interface ServerTaskListener extends HTTPTaskListener {};

    /**
     * Class to read/write an item from a parcel that would be provided by the server.
     */

    public static class CybeRenServerItem implements Parcelable {



        private String murl;
        private String muuid;
        private String malias;
        private String mtitle;
        private String mdescription;
        /**
         * Held in a one-element array because Parcel.readBooleanArray fills an existing array
         * whose length must match what was written, so the single flag is written and read with
         * length 1.
         */
        boolean[] mautoEngage = {false} ;

        private int mContentType;
        private String mThumbnailURL;
        private String mContentClass;

        /**
         * Leaves every string field null, autoEngage false and the content type 0.
         */
        public CybeRenServerItem(){};

        CybeRenServerItem(String uuid, String alias, String title, String description, boolean autoEngage, int ContentType,String URL,String ThumbnailURL,String contentClass){
            this.muuid=uuid;
            this.malias=alias;
            this.mtitle=title;
            this.mdescription=description;
            this.mautoEngage[0]=autoEngage;
            this.mContentType=ContentType;
            this.murl=URL;
            this.mContentClass=contentClass;
            this.mThumbnailURL=ThumbnailURL;
        };

        public String getTitle(){
            return mtitle;
        }

        public String getThumbnailURL(){
            return mThumbnailURL;
        }

        public String getContentClass(){
            return mContentClass;
        }

        public String getDescription(){
            return mdescription;
        }
        public boolean getAutoEngage(){
            return mautoEngage[0];
        }

        public String getURL(){
            return murl;
        }



        /**
         * Lets Android rebuild items from a parcel through the Parcel constructor and allocate
         * arrays of them.
         */
        public static final Creator CREATOR = new Creator() {
            public CybeRenServerItem createFromParcel(Parcel in) {
                 return new CybeRenServerItem(in);
            }

            public CybeRenServerItem[] newArray(int size) {
                return new CybeRenServerItem[size];
            }
        };


        /**
         * Reads fields in exactly the order writeToParcel writes them (url, thumbnail, uuid,
         * alias, title, description, autoEngage, content type, class); changing one side without
         * the other shifts every later field.
         */
        public CybeRenServerItem(final Parcel source){

            Log.v(TAG , "ParcelData(Parcel source): time to put back parcel data" );
            murl = source.readString();

            mThumbnailURL = source.readString();
            muuid = source.readString();
            malias = source.readString();
            mtitle = source.readString();
            mdescription = source.readString();
            source.readBooleanArray(mautoEngage);
            mContentType = source.readInt();
            mContentClass = source.readString();
            Log.v(TAG , "ParcelData(Parcel source): time to put back parcel data" );

        }

        public int describeContents() {
            // No file descriptors are written into the parcel, so no special content flags are
            // reported.
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(murl);
            dest.writeString (mThumbnailURL);
            dest.writeString (muuid);
            dest.writeString (malias);
            dest.writeString(mtitle);
            dest.writeString(mdescription);
            dest.writeBooleanArray(mautoEngage);
            dest.writeInt(mContentType);
            dest.writeString(mContentClass);


        }
    }
}

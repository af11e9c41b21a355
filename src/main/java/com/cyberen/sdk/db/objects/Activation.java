/*
 * Persisted row for table Activation, keyed by a string uuid and holding a beacon id, a content id
 * and two timestamps. Its Content row is loaded lazily through the shared database helper and
 * cached on the object.
 */
package com.cyberen.sdk.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.DatabaseHelper;

import java.util.Date;

@DatabaseTable(tableName = "Activation")
public class Activation {

    private static final String TAG = "Activation";

    @DatabaseField(id = true) private String uuid;
    @DatabaseField private long beaconId;

    @DatabaseField private long contentId;
    @DatabaseField private Date engagedAt;
    @DatabaseField private Date deliveredAt;

    /**
     * Not a column. It caches the row loaded by getContent and is not refreshed if setContentId is
     * called afterwards.
     */
    private Content mContent;

    public long getBeaconId() {
        return beaconId;
    }

    public Content getContent() {
        try {
            if (mContent != null) {
                return mContent;
            }

            // Ids below 1, including the default 0, mean no linked content, so no query is made.
            if (getContentId() < 1) {
                return null;
            }

            // The long id is narrowed to int to match the Integer key of the content DAO. A
            // missing row gives null and leaves the cache empty, so the next call queries again.
            mContent = DatabaseHelper.get().getContentDao().queryForId((int)getContentId());

            return mContent;

        } catch (Exception ex) {
            // A helper that is not yet constructed also ends up here, because the exception is
            // caught and null is returned.
            Log.e(TAG, "Failed to retrieve content", ex);
            return null;
        }
    }

    public long getContentId() {
        return contentId;
    }

    public Date getDeliveredAt() {
        return deliveredAt;
    }

    public Date getEngagedAt() {
        return engagedAt;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBeaconId(long beaconId) {
        this.beaconId = beaconId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public void setDeliveredAt(Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public void setEngagedAt(Date engagedAt) {
        this.engagedAt = engagedAt;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}

/*
 * Persisted location row for table locations, with a caller-assigned long id, a name, indexed
 * float latitude and longitude, and an int radius. getSNLocation reloads the stored copy by id
 * through the shared helper.
 */
package com.cyberen.sdk.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.DatabaseHelper;

@DatabaseTable(tableName = "locations")
public class SNLocation {

    private static final String TAG = "Location";

    @DatabaseField(id = true) private long id;
    @DatabaseField private String name;
    @DatabaseField(index = true) private float longitude;
    @DatabaseField(index = true) private float latitude;
    @DatabaseField private int radiusSNLocation;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the int column widened to long.
     */
    public long getRadiusSNLocation() {
        return radiusSNLocation;
    }

    public SNLocation getSNLocation() {
        try {
            // The long id is narrowed to int to match the Integer key of the location DAO.
            // Failures are logged and give null.
            return DatabaseHelper.get().getSNLocationDao().queryForId((int)getId());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query for activation", ex);
            return null;
        }
    }

    public float getSNLocationLatitude() {
        return latitude;
    }

    public float getSNLocationLongitude() {
        return longitude;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRadiusSNLocation(int radiusSNLocation) {
        this.radiusSNLocation = radiusSNLocation;
    }

    public void setSNLocationLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setSNLocationLongitude(float longitude) {
        this.longitude = longitude;
    }
}

/*
 * Persisted row for table content, keyed by an id that the caller assigns rather than one the
 * database generates. Free-form fields and metadata are stored as JSON object text. getField and
 * getMetadata parse that text into string maps on first use and cache them, while setFields and
 * setMetadata fill a map and rewrite the text together. The related Activation row is found by
 * activation uuid through the shared helper.
 */
package com.cyberen.sdk.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.DatabaseHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "content")
public class Content {

    private static final String TAG = "Content";

    @DatabaseField(id = true) private long id;
    @DatabaseField private String activationUuid;
    @DatabaseField private long delayTime;
    @DatabaseField private String description;
    @DatabaseField private String typeAlias;
    @DatabaseField private String alias;
    @DatabaseField private String title;
    @DatabaseField private boolean autoEngage;
    @DatabaseField private long numberActivations;
    @DatabaseField private long lastUpdated;
    @DatabaseField private long scheduledTime;
    /**
     * JSON text backing fieldMap; metadataString plays the same part for metadataMap.
     */
    @DatabaseField private String fieldsString;
    @DatabaseField private String metadataString;
    @DatabaseField private long expiresOn;
    @DatabaseField private long showTime;

    /**
     * Not columns. These are caches of the JSON strings, null until first parsed or set.
     */
    private Map<String, String> metadataMap;
    private Map<String, String> fieldMap;

    public Activation getActivation() {
        try {
            // Returns null when the helper is missing, the query fails, or no row has this uuid.
            return DatabaseHelper.get().getActivationDao().queryForId(getActivationUuid());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query for activation", ex);
            return null;
        }
    }

    public String getActivationUuid() {
        return activationUuid;
    }

    public String getAlias() {
        return alias;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public String getDescription() {
        return description;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public String getField(String key) {
        try {
            // The text is parsed only while the map is null. Example: with fieldsString {"a":"1"},
            // getField("a") gives "1" and getField("b") gives null. Malformed text throws in the
            // JSONObject constructor and is caught below, returning null and leaving the string
            // untouched, so every later call parses it again.
            if ((fieldMap == null) && (fieldsString != null)) {
                // Intitialize from string
                setFields(new JSONObject(fieldsString));
            }

            if (fieldMap != null) {
                return fieldMap.get(key);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get fields data", ex);
        }

        return null;
    }

    public String getFieldString() {
        return fieldsString;
    }

    public long getId() {
        return id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getMetadata(String key) {
        try {
            // Same lazy parse as getField, applied to metadataString.
            if ((metadataMap == null) && (metadataString != null)) {
                // Intitialize from string
                setMetadata(new JSONObject(metadataString));
            }

            if (metadataMap != null) {
                return metadataMap.get(key);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get meta data", ex);
        }

        return null;
    }

    public String getMetadataString() {
        return metadataString;
    }

    public long getNumberActivations() {
        return numberActivations;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeAlias() {
        return typeAlias;
    }

    public void incrementNumberActivations() {
        // Only the in-memory count changes; it reaches the database when the object is next saved
        // through the DAO.
        numberActivations += 1;
    }

    public boolean isAutoEngage() {
        return autoEngage;
    }

    public void setActivationUuid(String activationUuid) {
        this.activationUuid = activationUuid;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAutoEngage(boolean autoEngage) {
        this.autoEngage = autoEngage;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExpiresOn(long expiresOn) {
        this.expiresOn = expiresOn;
    }

    public void setFields(JSONObject fields) {
        try {
            // A fresh map replaces any previous one, so keys from earlier calls do not carry over.
            fieldMap = new HashMap<>();

            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are read through getString, so the map holds strings only.
                String value = fields.getString(key);

                fieldMap.put(key, value);
            }

            // Stores the object's own serialization, keeping the text in step with the map for
            // later lazy parses.
            setFieldsString(fields.toString());

        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse fields", ex);
            // Any failure, including a null argument, clears both the map and the text, so later
            // lookups return null for every key.
            fieldMap = null;
            setFieldsString(null);
        }
    }

    public void setFieldsString(String fieldsString) {
        this.fieldsString = fieldsString;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setMetadata(JSONObject metadata) {
        try {
            // Mirrors setFields for metadata, including clearing both map and text on failure.
            metadataMap = new HashMap<>();

            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = metadata.getString(key);

                metadataMap.put(key, value);
            }

            setMetadataString(metadata.toString());

        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse metadatad", ex);
            metadataMap = null;
            setMetadataString(null);
        }
    }

    public void setMetadataString(String metadataString) {
        this.metadataString = metadataString;
    }

    public void setNumberActivations(long numberActivations) {
        this.numberActivations = numberActivations;
    }

    public void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeAlias(String typeAlias) {
        this.typeAlias = typeAlias;
    }

}

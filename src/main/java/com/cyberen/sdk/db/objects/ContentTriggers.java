/*
 * Persisted trigger row with a generated id, a beacon id, a program id and type, a time window,
 * and a JSON array of content entries kept as text. setContents turns that array into Content
 * objects and writes each one to the content table, so reading contents from the text has database
 * side effects. getContentsByQuerying instead finds content through the mapping table.
 */
package com.cyberen.sdk.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "contentTriggers")
public class ContentTriggers {

    private static final String TAG = "ContentTriggers";

    /**
     * Assigned by the database on insert, so it stays 0 until the row has been created.
     */
    @DatabaseField(generatedId = true) private int id;
    @DatabaseField private long startTimeMillisGMT;
    @DatabaseField private int beaconId;
    @DatabaseField private long endTimeMillisGMT;
    @DatabaseField private int programId;
    @DatabaseField private int programType;
    @DatabaseField private long lastUpdated;
    @DatabaseField private String contentsString;

    private List<Content> contentsList;

    public int getBeaconId() {
        return beaconId;
    }

    public ContentTriggers getContentTriggers() {
        try {
            // Reloads this trigger's row by its id. Returns null when the query fails or no row
            // matches.
            return DatabaseHelper.get().getContentTriggersDao().queryForId(getId());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query for ContentTriggers", ex);
            return null;
        }
    }

    public List<Content> getContentsByQuerying() {
        List<Content> contents = null;

        try {
            QueryBuilder<Content, Integer> qb = DatabaseHelper.get().getContentDao().queryBuilder();
            // Selects content whose id appears in this trigger's mapping rows. With id 7 the
            // clause reads id in (select contentId from content_trigger_content_mapping where
            // contentTriggerId = 7).
            qb.where().raw("id in (select contentId from content_trigger_content_mapping where contentTriggerId = " + getId() + ")");
            contents = qb.query();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get content", ex);
        }

        // Callers get an empty list rather than null when the query fails.
        return contents == null ? new ArrayList<Content>() : contents;
    }

    public List<Content> getContentsFromString() {
        try {
            // The first call parses contentsString and runs setContents, which inserts or updates
            // every listed Content; later calls return the cached list. Returns null when there is
            // no text or parsing fails.
            if ((contentsList == null) && (contentsString != null)) {
                // Intitialize from string
                setContents(new JSONArray(contentsString));
            }

            if (contentsList != null) {
                return contentsList;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get fields data", ex);
        }

        return null;
    }

    public List<Content> getContentsObject() {
        try {
            // Same logic as getContentsFromString, including the database writes on the first
            // call.
            if ((contentsList == null) && (contentsString != null)) {
                // Intitialize from string
                setContents(new JSONArray(contentsString));
            }

            if (contentsList != null) {
                return contentsList;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get fields data", ex);
        }

        return null;
    }

    public String getContentsString() {
        return contentsString;
    }

    public Long getEndTimeMillisGMT() {
        return endTimeMillisGMT;
    }

    public long getId() {
        return id;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public int getProgramId() {
        return programId;
    }

    public int getProgramType() {
        return programType;
    }

    public Long getStartTimeMillisGMT() {
        return startTimeMillisGMT;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * The list is built locally and assigned only after every entry succeeds. Entries saved before
     * a failing one stay in the database, while the list field and contentsString are cleared.
     */
    public void setContents(JSONArray contents) {
        try {
            List<Content> contentsList = new ArrayList<>();

            for (int i = 0; i < contents.length(); i++) {
                JSONObject value = contents.getJSONObject(i);

                int id = value.getInt("id");
                // An existing row with this id is reused; otherwise a new Content gets this id.
                // Either way, the columns set below are overwritten from the JSON.
                Content content = DatabaseHelper.get().getContentDao().queryForId(id);
                if (content == null) {
                    content = new Content();
                    content.setId(id);
                }

                content.setTitle(value.getString("name"));
                content.setDescription(value.getString("description"));
                // A new random uuid is made on every call, so reparsing the same array gives each
                // content a different activation uuid.
                content.setActivationUuid(UUID.randomUUID().toString());
                content.setTypeAlias(value.getString("contentTypeAlias"));
                content.setLastUpdated(System.currentTimeMillis());
                content.setAlias(value.getString("deployAlias"));
                // deployDelay is read in seconds and stored in milliseconds: 30 becomes 30000.
                content.setDelayTime(value.getLong("deployDelay") * 1000);
                content.setScheduledTime(value.getLong("deployDate"));
                // The first rule that applies wins. A positive delay gives now plus the delay
                // (30000 gives now + 30000); otherwise a positive deployDate is used as is;
                // otherwise now.
                content.setShowTime(content.getDelayTime() > 0 ? System.currentTimeMillis() + content.getDelayTime() : content.getScheduledTime() > 0 ? content.getScheduledTime() : System.currentTimeMillis());
                content.setFields(value.getJSONObject("fields"));
                content.setMetadata(value.getJSONObject("metadata"));

                // Each entry is written as soon as it is built, before the whole list is complete.
                DatabaseHelper.get().getContentDao().createOrUpdate(content);
                contentsList.add(content);
            }

            this.contentsList = contentsList;

        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse metadata", ex);
            this.contentsList = null;
            setContentsString(null);
        }
    }

    public void setContentsString(String contentsString) {
        this.contentsString = contentsString;
    }

    public void setContentsToString(List<Content> contents) {
        List<String> contentsAsStrings = new ArrayList<>();
        for (Content content : contents) {
            contentsAsStrings.add(content.toString());
        }

        // Stores the List.toString form, which is the items' toString results in square brackets
        // separated by commas. contentsList is left unchanged.
        this.contentsString = contentsAsStrings.toString();
    }

    public void setEndTimeMillisGMT(Long endTimeMillisGMT) {
        // The argument is unboxed, so passing null throws NullPointerException. The same holds for
        // the other Long setters.
        this.endTimeMillisGMT = endTimeMillisGMT;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public void setProgramType(int programType) {
        this.programType = programType;
    }

    public void setStartTimeMillisGMT(Long startTimeMillisGMT) {
        this.startTimeMillisGMT = startTimeMillisGMT;
    }
}

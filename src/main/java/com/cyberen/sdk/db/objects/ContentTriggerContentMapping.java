/*
 * Join row linking a Content id to a ContentTriggers id in table content_trigger_content_mapping.
 * ContentTriggers.getContentsByQuerying reads these rows through a subquery.
 */
package com.cyberen.sdk.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "content_trigger_content_mapping")
public class ContentTriggerContentMapping {

    private static final String TAG = "ContentTriggerContentMapping";

    @DatabaseField private long contentId;
    @DatabaseField private long contentTriggerId;

    public long getContentId() {
        return contentId;
    }

    public long getContentTriggerId() {
        return contentTriggerId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public void setContentTriggerId(long contentTriggerId) {
        this.contentTriggerId = contentTriggerId;
    }
}

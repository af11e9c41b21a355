/*
 * Fetches a plist from a URL through the reader from PlistFactory and turns each entry of its
 * messages list into a DataRow appended to the inherited dataRows. Every row gets the same ten
 * keys in the same order, so a column index means the same field in each row.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.Vector;

public class MessagesModel extends AbstractDataRowModel {

    public static final String TAG = MessagesModel.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String MESSAGES = "messages";
    public static final String REPLIES = "replies";

    // Message Keys
    public static final String MESSAGE_ID = "id";
    public static final String APP_ID = "app_id";
    public static final String REPLY_COUNT = "reply_count";
    public static final String PARENT_ID = "parent_id";
    public static final String DEVICE_ID = "from_device_id";
    public static final String SENDER_DEVICE_ID = "from_device_id";
    public static final String SENDER_DEVICE_NICKNAME = "nickname";
    public static final String SENDER_DEVICE_IMAGE = "profile_image";
    public static final String BODY = "body";
    public static final String CREATED = "created";
    public static final String TIMEAGO = "timeago";

    /**
     * Fixed column order for every row; SENDER_DEVICE_ID and DEVICE_ID hold the same string, so
     * either constant reads this column.
     */
    private String keys[] = {
            MESSAGE_ID,
            PARENT_ID,
            SENDER_DEVICE_ID,
            APP_ID,
            SENDER_DEVICE_NICKNAME,
            SENDER_DEVICE_IMAGE,
            BODY,
            CREATED,
            TIMEAGO,
            REPLY_COUNT
    };

    public MessagesModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
        AbstractReader reader = PlistFactory.createReader();
        PlistProperties result = reader.parse(url, context);
        // The messages list is looked up with getPropertyRecursive and cast unchecked to a vector
        // of property sets.
        Vector<PlistProperties> mVect = (Vector<PlistProperties>) result.getPropertyRecursive(MESSAGES);

        // An empty list is reported to the caller as EmptyPlistException rather than producing a
        // model with no rows.
        if (mVect.isEmpty()) {
            throw new EmptyPlistException();
        }
        for (int j = 0; j < mVect.size(); j ++) {
            DataRow data = new DataRow();
            data.values = new String[keys.length];
            data.keys = new String[keys.length];
            for(int i = 0; i < keys.length; i++) {
                data.keys[i] = keys[i];
                // A key whose lookup or cast fails is logged and skipped, leaving that slot null
                // while the rest of the row still fills.
                try {
                    data.values[i] = (String) mVect.get(j).getProperty(keys[i]);
                } catch (Exception e) {
                    Logger.loge(TAG, e.getMessage());
                }
            }
            this.dataRows.add(data);
        }
    }
}

/*
 * Loads a news plist from a URL, reads the per-type counts and featured image from its top level,
 * and turns each entry of its news list into a DataRow with a fixed set of keys. Rows are later
 * split by their type field into official, twitter and buzz lists, each filled on first request
 * and then reused. getType, getTwitterNewsSubtype and getTwitterReplyCount read those cached
 * lists, so their answers depend on which lists were requested before.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NewsModel extends AbstractDataRowModel {
    public static final String TAG = NewsModel.class.getName();

    private static final long serialVersionUID = 1L;

    // Main news types (note: twitter_type is used for reply and tweet)
    public static final String TYPE_OFFICIAL = "official";
    public static final String TYPE_TWITTER = "twitter";
    public static final String TYPE_REPLY = "mentions";

    // Main content keys
    public static final String KEY_NEWS = "news";
    public static final String KEY_ID = "id";
    public static final String KEY_GUID = "guid";
    public static final String KEY_PUB_DATE = "pub_date";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TWITTER_TYPE = "twitter_type";
    public static final String KEY_ENTITY_ID = "entity_id";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_FULLSIZE = "fullsize";
    public static final String KEY_TOTAL_COMMENTS = "total_comments";
    public static final String FEATURED_IMAGE = "featured_image";
    public static final String KEY_FULLPOST = "fullpost";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TIMEAGO = "timeago";

    // The twitter_type value of twitter news considered a reply
    public static final String TYPE_REPLY_VALUE = "reply";

    public static final String TYPE_BUZZ = "buzz";

    // Sub-types of main news or twitter news types
    public static final String TYPE_TWITTER_OFFICIAL = "official";

    /**
     * Fixed column order for every row; the featured image and the count keys are read from the
     * top level, not per item.
     */
    private String keys[] = { KEY_ID, KEY_GUID, KEY_PUB_DATE, KEY_TITLE,
            KEY_TYPE, KEY_TWITTER_TYPE, KEY_ENTITY_ID, KEY_THUMBNAIL,
            KEY_FULLSIZE, KEY_TOTAL_COMMENTS, KEY_FULLPOST, KEY_DESCRIPTION,
            KEY_TIMEAGO };

    // Other data keys
    public static final String KEY_O_CNT = "o_cnt";
    public static final String KEY_T_CNT = "t_cnt";
    public static final String KEY_R_CNT = "r_cnt";
    public static final String KEY_B_CNT = "b_cnt";
    
    private List<DataRow> officialNews = new ArrayList<DataRow>();
    private List<DataRow> twitterNews = new ArrayList<DataRow>();
    private List<DataRow> buzzNews = new ArrayList<DataRow>();
    
    private String featuredImageUrl = null;

    /**
     * Counts supplied by the plist; they stay 0 when missing or unparseable and are never
     * recomputed from the rows.
     */
    private int officialCount = 0;
    private int twitterCount = 0;
    /**
     * Counted locally in the constructor rather than read from the plist.
     */
    private int twitterOfficialCount = 0;
    private int replyCount = 0;
    private int buzzCount = 0;

    /** NewsModel constructor
     * @param url
     * @throws EmptyPlistException : the list of the news is empty
     */
    public NewsModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
        AbstractReader reader = PlistFactory.createReader();

        PlistProperties result = reader.parse(url, context);

        // All four counts share one try block, so the first missing or non-numeric value stops the
        // rest: if o_cnt parses but t_cnt fails, the twitter, reply and buzz counts stay 0.
        try {
            officialCount = Integer.parseInt((String) result
                    .getProperty(KEY_O_CNT));
            twitterCount = Integer.parseInt((String) result
                    .getProperty(KEY_T_CNT));
            replyCount = Integer.parseInt((String) result
                    .getProperty(KEY_R_CNT));
            buzzCount = Integer.parseInt((String) result
                    .getProperty(KEY_B_CNT));
        } catch (Exception e) {

        }

        try {
            // A missing or failing featured image lookup leaves the URL null.
            featuredImageUrl = (String) result.getProperty(FEATURED_IMAGE);
        } catch (Exception e) {

        }

        Vector<PlistProperties> mVect = (Vector<PlistProperties>) result.getProperty(KEY_NEWS);

        // A news list with no entries is reported as EmptyPlistException, and the counts and
        // featured image read above go with the discarded model.
        if (mVect.size() == 0) {
            throw new EmptyPlistException();
        }

        for (int j = 0; j < mVect.size(); j++) {
            DataRow data = new DataRow();
            data.values = new String[keys.length];
            data.keys = new String[keys.length];

            for (int i = 0; i < keys.length; i++) {
                // A key that raises PlistReaderException becomes an empty string; other
                // exceptions, such as a failed cast, leave the constructor.
                try {
                    data.keys[i] = keys[i];
                    data.values[i] = (String) mVect.get(j).getProperty(keys[i]);
                } catch (PlistReaderException e) {
                    data.values[i] = "";
                }
            }

            this.dataRows.add(data);
        }

        // Second pass counts rows of type twitter whose twitter_type is official; an exception on
        // one row only skips that row.
        for (DataRow dr : this.dataRows) {
            try {
                // New official type (Part of the twitter type)
                String newsType = dr.getValue(KEY_TYPE);
                String tweetType = "";

                if (!Utils.isEmpty(newsType)
                        && !Utils.isEmpty(dr.getValue(KEY_TWITTER_TYPE))) {
                    tweetType = dr.getValue(KEY_TWITTER_TYPE);

                    if (newsType.equals(TYPE_TWITTER)
                            && tweetType.equals(TYPE_TWITTER_OFFICIAL)) {
                        this.twitterOfficialCount++;
                    }
                }
            } catch (Exception expn) {

            }

        }

    }

    /** find row by guid */
    public DataRow getData(String guide) {
        DataRow temp = null;
        // Linear scan returning the first row with a matching guid, or null.
        for (DataRow dr : this.dataRows) {
            if (dr.getValue(KEY_GUID).equals(guide)) {
                temp = dr;
                break;
            }
        }
        return temp;
    }

    public int getOfficialCount() {
        return officialCount;
    }

    public int getTwitterCount() {
        return twitterCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getBuzzCount() {
        return buzzCount;
    }

    public int getTwitterOfficialCount() {
        return twitterOfficialCount;
    }

    /** Get news by types - supported types are twitter, official and buzz */
    public List<DataRow> getNewsType(String type) {
        return getNewsTypeFromData(type, dataRows);
    }

    public List<DataRow> getNewsTypeFromData(String type, List<DataRow> data) {
        // Each list is built once from the given data and cached; later calls return the cached
        // list and ignore the data argument, while a type with no matches is rebuilt on every call
        // because its cache stays empty. Unknown types return null.
        if (type.equals(TYPE_TWITTER)) {
            if (this.twitterNews.size() == 0) {
                this.twitterNews = parseData(type, data);
            }

            return this.twitterNews;

        } else if (type.equals(TYPE_OFFICIAL)) {
            if (this.officialNews.size() == 0) {
                this.officialNews = parseData(type, data);
            }

            return this.officialNews;

        } else if (type.equals(TYPE_BUZZ)) {
            if (this.buzzNews.size() == 0) {
                this.buzzNews = parseData(type, data);
            }

            return this.buzzNews;
        }

        return null;
    }

    /** Get news type by row */
    public String getType(DataRow row) {
        // Only rows already placed in a cached list are recognised, so call getNewsType for the
        // types first; any other row gives an empty string.
        if (this.officialNews.contains(row)) {
            return TYPE_OFFICIAL;
        } else if (this.twitterNews.contains(row)) {
            return TYPE_TWITTER;
        } else if (this.buzzNews.contains(row)) {
            return TYPE_BUZZ;
        } else {
            return "";
        }
    }

    public List<DataRow> getTwitterNewsSubtype(String type) {
        List<DataRow> twitters = new ArrayList<DataRow>();

        // Filters the cached twitter list, which is empty until twitter news has been requested;
        // the comparison runs on the argument, so a null twitter_type never matches.
        for (DataRow dr : this.twitterNews) {
            String twitterType = dr.getValue(KEY_TWITTER_TYPE);

            if (type.equals(twitterType)) {
                twitters.add(dr);
            }
        }

        return twitters;
    }

    /**
     * Dynamically get twitter reply count from the parsed twitter news.
     */
    public int getTwitterReplyCount() {
        // Fills the twitter cache first so the subtype filter has rows to scan; the result counts
        // rows whose twitter_type is reply.
        getNewsTypeFromData(TYPE_TWITTER, getNewsType(TYPE_TWITTER));

        return getTwitterNewsSubtype(TYPE_REPLY_VALUE).size();
    }

    public int getCount(String key) {
        // Maps a type name to its stored count; any other key, for example twitter, falls through
        // to the official count.
        return (key.equals(TYPE_OFFICIAL)) ? getOfficialCount() : (key
                .equals(TYPE_BUZZ)) ? getBuzzCount() :
                (key.equals(TYPE_REPLY)) ? getReplyCount() :
                (key.equals(TYPE_TWITTER_OFFICIAL)) ? getTwitterOfficialCount() : getOfficialCount();
    }

    public String getFeaturedImageUrl() {
        return this.featuredImageUrl;
    }

    private List<DataRow> parseData(String type, List<DataRow> data) {
        List<DataRow> newsParsed = new ArrayList<DataRow>();

        for (DataRow dr : data) {
            String news_type = dr.getValue(KEY_TYPE);

            // Keeps rows whose type field is non-empty and equal to the requested type, preserving
            // row order.
            if (!Utils.isEmpty(news_type) && news_type.equals(type)) {
                newsParsed.add(dr);
            }
        }

        return newsParsed;
    }
}

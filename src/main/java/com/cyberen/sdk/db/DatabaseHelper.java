/*
 * Opens the local SQLite database "sonic.db" through OrmLite, creates tables for five entity
 * classes, and hands out one cached DAO per entity. Each constructor call stores the new instance
 * in a static field, and the entity classes reach the database only through the static get(). A
 * helper must therefore be constructed before any of their database-backed methods run. Any schema
 * version change drops every table and rebuilds it, so no stored rows survive an upgrade.
 */
package com.cyberen.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;
import com.cyberen.sdk.db.objects.ContentTriggerContentMapping;
import com.cyberen.sdk.db.objects.ContentTriggers;
import com.cyberen.sdk.db.objects.SNLocation;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Holds the most recently constructed helper. get() returns null until the constructor has run
     * once, and a later construction replaces it.
     */
    private static DatabaseHelper mDbHelper;

    private static final String DATABASE_NAME = "sonic.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, which wipes all
     * tables.
     */
    private static final int DATABASE_VERSION = 2;

    private Dao<Activation, String> mActivationDao;
    private Dao<Content, Integer> mContentDao;
    private Dao<ContentTriggerContentMapping, Long> mContentTriggerContentMapping;
    private Dao<ContentTriggers, Long> mContentTriggersDao;
    private Dao<SNLocation, Integer> mSNLocationDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Published here so entity objects that hold no Context can still reach their DAOs.
        mDbHelper = this;
    }

    public static final DatabaseHelper get() {
        return mDbHelper;
    }

    public Dao<Activation, String> getActivationDao() throws SQLException {
        // Each DAO is fetched once per helper instance and then reused. The other DAO getters
        // follow the same lazy pattern.
        if (mActivationDao == null) {
            mActivationDao = getDao(Activation.class);
        }
        return mActivationDao;
    }

    public Dao<Content, Integer> getContentDao() throws SQLException {
        if (mContentDao == null) {
            mContentDao = getDao(Content.class);
        }

        return mContentDao;
    }

    public Dao<ContentTriggerContentMapping, Long> getContentTriggerContentMappingDao() throws SQLException {
        if (mContentTriggerContentMapping == null) {
            mContentTriggerContentMapping = getDao(ContentTriggerContentMapping.class);
        }

        return mContentTriggerContentMapping;
    }

    public Dao<ContentTriggers, Long> getContentTriggersDao() throws SQLException {
        if (mContentTriggersDao == null) {
            mContentTriggersDao = getDao(ContentTriggers.class);
        }

        return mContentTriggersDao;
    }

    public Dao<SNLocation, Integer> getSNLocationDao() throws SQLException {
        if (mSNLocationDao == null) {
            mSNLocationDao = getDao(SNLocation.class);
        }

        return mSNLocationDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // The overridden signature declares no checked exceptions, so any failure is logged and
        // rethrown unchecked. Opening the database then fails instead of carrying on with missing
        // tables.
        try {
            TableUtils.createTable(connectionSource, SNLocation.class);
            TableUtils.createTable(connectionSource, ContentTriggerContentMapping.class);
            TableUtils.createTable(connectionSource, Activation.class);
            TableUtils.createTable(connectionSource, Content.class);
            TableUtils.createTable(connectionSource, ContentTriggers.class);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to create tables", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted. Every table is dropped with errors ignored,
        // so a table that does not exist does not stop the drop, and then onCreate rebuilds the
        // full schema.
        try {
            TableUtils.dropTable(connectionSource, ContentTriggerContentMapping.class, true);
            TableUtils.dropTable(connectionSource, SNLocation.class, true);
            TableUtils.dropTable(connectionSource, Activation.class, true);
            TableUtils.dropTable(connectionSource, Content.class, true);
            TableUtils.dropTable(connectionSource, ContentTriggers.class, true);
            onCreate(database, connectionSource);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to upgrade tables", ex);
            throw new RuntimeException(ex);
        }
    }
}

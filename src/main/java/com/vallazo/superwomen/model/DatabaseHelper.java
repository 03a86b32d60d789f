/*
 * Opens the app's SQLite database through ORMLite and creates the tables for Node, Update and
 * Article. When DATABASE_VERSION is raised, Android calls onUpgrade on an older file, and
 * onUpgrade only reruns the create step.
 */
package com.vallazo.superwomen.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "rti-android.db";
    /**
     * Bumping this value is what triggers onUpgrade on devices holding an older database.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(LOG_TAG, "Cr\u00ef\u00bf\u00bdation de la base de donnees");
            // createTableIfNotExists leaves existing tables as they are, so rerunning it from
            // onUpgrade only adds tables that are missing.
            TableUtils.createTableIfNotExists(connectionSource, Node.class);
            TableUtils.createTableIfNotExists(connectionSource, Update.class);
            TableUtils.createTableIfNotExists(connectionSource, Article.class);
        } catch (SQLException e) {
            // Rethrown unchecked so that opening the database fails instead of going on with
            // missing tables.
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "Mise \u00ef\u00bf\u00bd jour de la base de donn\u00ef\u00bf\u00bdes.");
        // Tables already in the old file keep their columns as they were; only absent tables get
        // created.
        onCreate(db, connectionSource);

    }
}

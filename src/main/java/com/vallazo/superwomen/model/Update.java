/*
 * Update is an ORMLite-mapped record of a released version with its description and platform,
 * stored by saveAll. findLatest compares these rows with the installed app's versionCode to find
 * one newer than what is running. Failures are logged and give null rather than an exception.
 */
package com.vallazo.superwomen.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

public class Update extends Model {

    private static String LOG_TAG = Update.class.getName();

    /**
     * Compared against the app's versionCode in findLatest.
     */
    @DatabaseField
    private int version;
    @DatabaseField
    private String description;
    @DatabaseField
    private String platform;

    public Update() {
        // needed by ORMLite
    }

    public Update(int version, String description, String platform) {
        this.version = version;
        this.description = description;
        this.platform = platform;
    }

    public String getDescription() {
        return description;
    }

    public String getPlatform() {
        return platform;
    }

    public int getVersion() {
        return version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Example: version 13 with platform p gives "13 (p)".
        return String.format("%s (%s)", version, platform);
    }

    public static Update findLatest(Context context) {
        Update object = null;
        try {
            // versionCode of the installed package, read from the package manager. A
            // NameNotFoundException here is caught below and gives null.
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
            Dao<Update, Integer> objectDao = Model.getHelper(context).getDao(Update.class);
            // Any row with a strictly greater version qualifies and no order is set. With 12
            // installed and rows 11, 13 and 15, the result is whichever of 13 or 15 the database
            // returns first; it is null when no row is newer.
            PreparedQuery<Update> pQ = objectDao.queryBuilder().where().gt("version", version).prepare();
            object = objectDao.queryForFirst(pQ);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

    /**
     * One createOrUpdate per row, each in its own try, so a failure skips only that row.
     */
    public static void saveAll(Context context, List<Update> objects) {
        for (Update object : objects) {
            try {
                Dao<Update, Integer> objectDao = Model.getHelper(context).getDao(Update.class);
                objectDao.createOrUpdate(object);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

}

package com.vallazo.superwomen.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the persisted models: the database helper and the id. The id is the one the backend
 * sends, so pages, extras and feed links that carry it stay valid across refreshes.
 */
public abstract class Model {

    @DatabaseField(id = true) public long id;

    public static DatabaseHelper getHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    public long getId() {
        return id;
    }

}

/*
 * Node is an ORMLite-mapped entry with a type string, a display position and content fields,
 * stored under the id and section_id columns. Its static finders build queries through the DAO
 * from Model.getHelper(context). On a SQLException they log it and return an empty list or null.
 * Article rows point at a Node through node_id. Article's constructor reads the node's type and id
 * to build feed links.
 */
package com.vallazo.superwomen.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Node extends Model {

    public static String LOG_TAG = Node.class.getName();
    @DatabaseField public String iconUrl;
    /**
     * Sort key, ascending, for findAll and both section finders.
     */
    @DatabaseField public int position;
    @DatabaseField public String title;
    /**
     * Compared as a plain string: Article checks for FEED, and findAllStreamTypeBySection checks
     * for STREAM_AUDIO and STREAM_VIDEO.
     */
    @DatabaseField public String type;
    @DatabaseField public String url;
    @DatabaseField public String html;

    public Node() {
        // needed by ORMLite
    }

    public Node(String iconUrl, int position, String title, String type, String url, String html) {
        this.iconUrl = iconUrl;
        this.position = position;
        this.title = title;
        this.type = type;
        this.url = url;
        this.html = html;
    }

    @Override
    public String toString() {
        // Returns the title alone, so any string conversion of a node shows just its title.
        return title;
    }

    public static List<Node> findAll(Context context) {
        List<Node> objects = new ArrayList<Node>();
        try {
            Dao<Node, Integer> objectDao = Model.getHelper(context).getDao(Node.class);
            objects = objectDao.queryBuilder().orderBy("position", true).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    /**
     * Matches type exactly and sorts by id ascending, not by position.
     */
    public static List<Node> findAllByType(Context context, String nodeType) {
        List<Node> objects = new ArrayList<Node>();
        try {
            Dao<Node, Integer> objectDao = Model.getHelper(context).getDao(Node.class);
            objects = objectDao.queryBuilder().orderBy("id", true).where().eq("type", nodeType).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    public static List<Node> findNBySection(Context context, long sectionId, long number) {
        List<Node> objects = new ArrayList<Node>();
        try {
            Dao<Node, Integer> objectDao = Model.getHelper(context).getDao(Node.class);
            // At most number nodes of one section, lowest position first.
            objects = objectDao.queryBuilder().limit(number).orderBy("position", true).where().eq("section_id", sectionId).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    /**
     * Only nodes of the given section whose type is STREAM_AUDIO or STREAM_VIDEO; a FEED node in
     * that section is left out.
     */
    public static List<Node> findAllStreamTypeBySection(Context context, long sectionId) {
        List<Node> objects = new ArrayList<Node>();
        try {
            Dao<Node, Integer> objectDao = Model.getHelper(context).getDao(Node.class);
            objects = objectDao.queryBuilder().orderBy("position", true).where().eq("section_id", sectionId).and()
                    .in("type", "STREAM_AUDIO", "STREAM_VIDEO").query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    /**
     * Saves each node separately. A failed node is logged and skipped while the rest are still
     * written.
     */
    public static void saveAll(Context context, List<Node> objects) {
        for (Node object : objects) {
            try {
                Dao<Node, Integer> objectDao = Model.getHelper(context).getDao(Node.class);
                objectDao.createOrUpdate(object);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public static Node findById(Context context, long id) {
        Node object = null;
        try {
            Dao<Node, Integer> objectDao = getHelper(context).getDao(Node.class);
            // The DAO key is int, so the id is narrowed to its low 32 bits, e.g. 4294967301
            // becomes 5. Returns null when no row has that id or the query fails.
            object = objectDao.queryForId((int) id);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

}

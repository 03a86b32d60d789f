/*
 * Article is an ORMLite-mapped row keyed by its link and tied to one Node. Its static finders
 * build queries through the DAO from Model.getHelper(context). Every finder sorts newest first by
 * pubDate. On a SQLException a finder logs it and returns an empty list or null, so callers never
 * see the exception. Writes go through createOrUpdate, which inserts a row or replaces the one
 * with the same link. The constructor rewrites the link for FEED nodes, so lookups by link must
 * use the stored form.
 */
package com.vallazo.superwomen.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Article {

    public static String LOG_TAG = Article.class.getName();

    /**
     * Primary key. For articles of FEED nodes it holds the rewritten link with the node id
     * appended, not the raw one.
     */
    @DatabaseField(id = true) public String link;
    @DatabaseField public String author;
    @DatabaseField public String description;
    @DatabaseField public boolean isRead;
    /**
     * With foreignAutoCreate, saving an article can insert the referenced node too, and
     * foreignAutoRefresh loads the node's fields along with the article. The column is node_id,
     * which the per-node finders filter on.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true) public Node node;
    @DatabaseField public Date pubDate;
    @DatabaseField public String thumbnailUrl;
    @DatabaseField public String title;

    public Article() {
        // needed by ORMLite
    }

    public Article(String author, String description, boolean isRead, String link, Node node, Date pubDate, String thumbnailUrl, String title) {
        this.author = author;
        this.description = description;
        this.isRead = isRead;
        // node and node.type must be non-null or this throws. Example: link "page" under a FEED
        // node with id 5 becomes "page?5", so the same item in two feeds yields two rows instead
        // of one overwriting the other.
        if (node.type.equals("FEED")) {
            this.link = link + "?" + node.getId(); // makes feed article links unique per node
        } else {
            this.link = link;
        }
        this.node = node;
        this.pubDate = pubDate;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
    }

    /**
     * All articles, newest pubDate first, or an empty list when the query fails.
     */
    public static List<Article> findAll(Context context) {
        List<Article> objects = new ArrayList<Article>();
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            objects = objectDao.queryBuilder().orderBy("pubDate", false).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    /**
     * Caps the newest-first list at number rows.
     */
    public static List<Article> findLatest(Context context, long number) {
        List<Article> objects = new ArrayList<Article>();
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            objects = objectDao.queryBuilder().orderBy("pubDate", false).limit(number).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    public static List<Article> findNByNodeId(Context context, long nodeId, long number) {
        List<Article> objects = new ArrayList<Article>();
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            // limit is called before orderBy and where, but the builder still applies it to the
            // filtered, sorted result: the newest number articles of that node.
            objects = objectDao.queryBuilder().limit(number).orderBy("pubDate", false).where().eq("node_id", nodeId).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    public static List<Article> findAllByNodeId(Context context, long nodeId) {
        List<Article> objects = new ArrayList<Article>();
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            objects = objectDao.queryBuilder().orderBy("pubDate", false).where().eq("node_id", nodeId).query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return objects;
    }

    /**
     * Matches the stored link exactly, so for FEED articles pass the link with its ?id suffix.
     * Returns null when nothing matches or the query fails.
     */
    public static Article findByLink(Context context, String link) {
        Article object = null;
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            PreparedQuery<Article> pQ = objectDao.queryBuilder().where().eq("link", link).prepare();
            object = objectDao.queryForFirst(pQ);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

    /**
     * Same query as findLatest(Context): the single newest article, or null.
     */
    public static Article findFirst(Context context) {
        Article object = null;
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            PreparedQuery<Article> pQ = objectDao.queryBuilder().orderBy("pubDate", false).prepare();
            object = objectDao.queryForFirst(pQ);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

    public static Article findLatest(Context context) {
        Article object = null;
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            PreparedQuery<Article> pQ = objectDao.queryBuilder().orderBy("pubDate", false).prepare();
            object = objectDao.queryForFirst(pQ);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

    /**
     * Newest article of one node, or null when the node has none.
     */
    public static Article findLatestByNodeId(Context context, long nodeId) {
        Article object = null;
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            PreparedQuery<Article> pQ = objectDao.queryBuilder().orderBy("pubDate", false).where().eq("node_id", nodeId).prepare();
            object = objectDao.queryForFirst(pQ);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Database Exception", e);
        }
        return object;
    }

    /**
     * Returns the given list unchanged; context is not used.
     */
    public static List<Article> getModels(Context context, List<Article> objects) {
        return objects;
    }

    /**
     * Each article is saved on its own. A failure is logged and the loop goes on with the next
     * one, so a partial save is possible.
     */
    public static void saveAll(Context context, List<Article> objects) {
        for (Article object : objects) {
            try {
                Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
                objectDao.createOrUpdate(object);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts this article or overwrites the row with the same link; errors are only logged.
     */
    public void save(Context context) {
        try {
            Dao<Article, Integer> objectDao = Model.getHelper(context).getDao(Article.class);
            objectDao.createOrUpdate(this);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

}

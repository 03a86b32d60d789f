/*
 * Refreshes content in the background. onHandleIntent checks the network and the Wi-Fi-only rule
 * for automatic runs, then sets IS_REFRESHING and calls fetchNodes, which downloads and saves the
 * node list. fetchFeedNodeArticles then starts one asynchronous request per feed node. Each feed
 * callback stores the articles it has not seen before and increments mNodeFetchCount. When that
 * count equals the number of feed nodes, doneFetchingAll posts or cancels the notification and
 * clears IS_REFRESHING. The counters and mFeedNodes are instance state shared by all these
 * callbacks.
 */
package com.vallazo.superwomen.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.vallazo.superwomen.MainApplication;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.SectionActivity;
import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.GsonListTransformer;
import com.vallazo.superwomen.model.Node;
import com.vallazo.superwomen.utils.Constants;
import com.vallazo.superwomen.utils.Reversed;
import com.vallazo.superwomen.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.dom.DOMException;

public class FetcherService extends IntentService {

  private static String LOG_TAG = FetcherService.class.getName();

  private Context mContext = MainApplication.getContext();
  /**
   * Every request below goes through this AQuery; its ajax calls return at once and deliver
   * results later to the callback. The 1800000 ms expire argument lets a cached response up to 30
   * minutes old be used.
   */
  private AQuery mAQ = new AQuery(this);

  /**
   * Feed nodes of the current refresh; its size is the number of callbacks awaited before
   * doneFetchingAll runs.
   */
  private List<Node> mFeedNodes = new ArrayList<Node>();

  /**
   * Incremented once for each entry whose suffixed link is not yet stored; above zero means
   * notify, otherwise cancel.
   */
  private int mNewArticleCount;
  /**
   * Feed callbacks received so far, failed ones included; reset to 0 in fetchFeedNodeArticles
   * before any request starts.
   */
  private int mNodeFetchCount;

  public FetcherService () {
    super("FetcherService");
  }

  // Done fetching all nodes
  // generate notification if mNewArticleCount > 0, otherwise cancel it
  public void doneFetchingAll () {
    Log.d(LOG_TAG, "Done Fetching all");

    if (mNewArticleCount > 0) {

      // Newest stored article; its title becomes both the ticker and the body text.
      Article lastArticle = Article.findLatest(mContext);
      NotificationCompat.Builder notifBuilder;
      Intent notificationIntent = new Intent(this, SectionActivity.class);

      // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent to SectionActivity and
      // refreshes its extras on each use.
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Use the latest article for the notification text
      notifBuilder = new NotificationCompat.Builder(MainApplication.getContext())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setTicker(lastArticle.title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Ayana Webzine")
                .setContentText(lastArticle.title)
                .setLights(Color.WHITE, 300, 1000);

      // Check vibrate and ringtone preferences.
      if (Utils.getBoolean("notifications.vibrate", true)) {
        // Pattern {0, 1000}: start at once, then vibrate for one second.
        notifBuilder.setVibrate(new long[]{0, 1000});
      }

      // A missing or empty ringtone preference adds no sound.
      String ringtoneUri = Utils.getString("notifications.ringtone", null);
      if (ringtoneUri != null && ringtoneUri.length() > 0) {
        notifBuilder.setSound(Uri.parse(ringtoneUri));
      }

      Notification notif;
      // Build the correct notification to support older versions.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        notif = buildForJellyBean(notifBuilder);
      } else {
        notif = notifBuilder.getNotification();
      }
      // Set on the built Notification as well, so tapping dismisses it whichever path built it.
      notif.flags |= Notification.FLAG_AUTO_CANCEL;
      // Send the notification.
      if (Constants.NOTIF_MGR != null) {
        // Id 0 is fixed, so each refresh replaces the previous notification and cancel(0) below
        // removes that same one.
        Constants.NOTIF_MGR.notify(0, notif);
      }

    } else {
      // Cancel notification
      if (Constants.NOTIF_MGR != null) {
        Constants.NOTIF_MGR.cancel(0);
      }
    }

    // Clear the refreshing flag
    Utils.putBoolean("IS_REFRESHING", false);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private Notification buildForJellyBean (NotificationCompat.Builder notifBuilder) {
    // PRIORITY_HIGH needs API 16, hence the TargetApi annotation and the version check in the
    // caller.
    notifBuilder.setPriority(Notification.PRIORITY_HIGH);
    return notifBuilder.build();
  }

  // Load feeds
  public void fetchFeedNodeArticles () {
    // Replaces the list and resets the count, so the completion check compares against this
    // refresh's feeds only.
    mFeedNodes = Node.findAllByType(mContext, "FEED");
    mNodeFetchCount = 0;
    // start fetching each feed node
    for (Node feedNode : mFeedNodes) {
      // Each call returns immediately; completion is detected inside the callbacks.
      fetchFeedNodeJSON(feedNode);
    }
    // With no feed node no callback comes, so the refresh is done here.
    if (mFeedNodes.size() == 0) {
      doneFetchingAll();
    }
  }

  // Fetch feed items for a Feed node using Google AJAX JSON API
  public void fetchFeedNodeJSON (final Node feedNode) {
    // The feed URL is URI-encoded, so characters such as '?' or '&' are escaped before it is put
    // into the FEED_API_URL pattern.
    String jsonUrl = String.format(Constants.FEED_API_URL, Uri.encode(feedNode.url));
    mAQ.ajax(jsonUrl, JSONObject.class, 1800000L,
        new AjaxCallback<JSONObject>() {
          @Override
          public void callback(String url, JSONObject json, AjaxStatus status) {
            mNodeFetchCount += 1;
            // Only a 200 response with a parsed body is processed. IS_REFRESHING is cleared here
            // as soon as one feed succeeds, not only in doneFetchingAll.
            if (status.getCode() == 200 && json != null) {
              List<Article> articles = new ArrayList<Article>();

              // reset refresh to false
              Utils.putBoolean("IS_REFRESHING", false);

              JSONArray entries = null;
              try {
                // Expected shape is responseData.feed.entries. If any level is missing, the
                // exception is logged, entries stays null, and an empty list is saved.
                entries = json.getJSONObject("responseData")
                    .getJSONObject("feed").getJSONArray("entries");
              } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
              }
              if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                  try {
                    JSONObject entry = entries.getJSONObject(i);
                    // Defaults to now when publishedDate is empty. A date that fails to parse
                    // jumps to the catch below and skips the whole entry.
                    Date publishDate = new Date();
                    String publishDateStr = entry.getString("publishedDate");
                    Log.i(LOG_TAG, publishDateStr);
                    if (publishDateStr != null && !publishDateStr.equals("")) {
                      publishDate = Constants.getDateFormat().parse(publishDateStr);
                    }

                    String link = entry.getString("link");

                    // Append node id to link
                    // Find a cleaner way to do this
                    Article existingArticle = Article.findByLink(mContext, link + "?" + feedNode.getId());
                    if (existingArticle == null) {
                      mNewArticleCount += 1;

                      // entry.getString("content") is similar to description in XML
                      String description = entry.getString("content");
                      String imageUrl = "";
                      // grab imageUrl from mediaGroups, which entries without media leave out
                      if (entry.optJSONArray("mediaGroups") != null &&  entry.optJSONArray("mediaGroups").length() > 0) {
                        // Only the url of the first content in the first media group is used.
                        imageUrl = entry.getJSONArray("mediaGroups").getJSONObject(0)
                              .getJSONArray("contents").getJSONObject(0).getString("url");
                      }
                      // Author and title are read with getString, which throws when the key is
                      // missing, so such an entry is dropped through the JSONException catch.
                      Article article = new Article(entry.getString("author"),
                                  description, false , link, feedNode,
                                  publishDate, imageUrl, entry.getString("title"));

                      articles.add(article);
                    }
                  } catch (ParseException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                  } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                  }
                }
              }
              // Saved once per successful feed, after the loop; the list may be empty.
              Article.saveAll(mContext, articles);
            }

            // Counted for every callback, failed ones included, so the notification step still
            // runs once all feeds answer.
            if (mNodeFetchCount == mFeedNodes.size()) {
              // Done fetching all nodes
              doneFetchingAll();
            }
          }
        }
    );
  }

  // Fetch feed items for a Feed node using XML api
  public void fetchFeedNodeXML (final Node feedNode) {
    // Requests the node's own URL as XML instead of the JSON API, with the same counting and
    // completion check as fetchFeedNodeJSON.
    mAQ.ajax(feedNode.url, XmlDom.class, 1800000L,
        new AjaxCallback<XmlDom>() {
          @Override
          public void callback (String url, XmlDom xml, AjaxStatus status) {
            mNodeFetchCount += 1;
            if (status.getCode() == 200 && xml != null) {
              List<Article> articles = new ArrayList<Article>();

              // reset refresh to false
              Utils.putBoolean("IS_REFRESHING", false);

              List<XmlDom> entries = xml.tags("item");
              for (XmlDom entry : Reversed.reversed(entries)) {
                Date publishDate = new Date();
                try {
                  // A missing or unparsable pubDate only logs and keeps the current time; unlike
                  // the JSON path, the item is still stored.
                  if (entry.text("pubDate") != null && !entry.text("pubDate").equals("")) {
                    publishDate = Constants.getDateFormat().parse(entry.text("pubDate"));
                  }
                } catch (android.net.ParseException e) {
                  Log.e(LOG_TAG, e.getMessage(), e);
                } catch (DOMException e) {
                  Log.e(LOG_TAG, e.getMessage(), e);
                } catch (ParseException e) {
                  Log.e(LOG_TAG, e.getMessage(), e);
                }

                String link = entry.text("link");

                // Append node id to link
                // Find a cleaner way to do this
                Article existingArticle = Article.findByLink (mContext, link + "?" + feedNode.getId());
                if (existingArticle == null)
                {
                  mNewArticleCount += 1;
                  String description = entry.text("description");
                  String imageUrl = "";

                  // Take the first image as imageUrl and strip the HTML from the description
                  if (description != null)
                  {
                    // The description is parsed as HTML; the first img src becomes imageUrl and
                    // doc.text() keeps only the visible text. For example, '<p>Hi <img
                    // src="a.jpg"></p>' gives 'Hi' and 'a.jpg'.
                    Document doc = Jsoup.parse(description);
                    if (doc != null)
                    {
                      Element img = doc.select("img").first();
                      if (img != null)
                      {
                        imageUrl = img.attr("src");
                      }

                      description = doc.text();
                    }
                  }

                  Article article = new Article(entry.text("author"),
                              description, false , entry.text("link"), feedNode,
                              publishDate, imageUrl, entry.text("title"));
                  articles.add(article);
                }
              }

            Article.saveAll(mContext, articles);
            }

          if (mNodeFetchCount == mFeedNodes.size()) {
              // Done fetching all nodes
              doneFetchingAll();
            }
          }
        }
    );
  }

  // Fetch nodes by loading from API
  public void fetchNodes () {
    String nodesUrl = Constants.API_BASE + Constants.API_NODE_LIST;
    GsonListTransformer<Node> t = new GsonListTransformer<Node>("node");

    // transformer(t) returns an AQuery that passes each response through the GsonListTransformer
    // built with "node", so the callback receives an already built List.
    AQuery transformAQ = mAQ.transformer(t);
    transformAQ.ajax(nodesUrl, List.class, 1800000L,
        new AjaxCallback<List>() {
          @Override
          public void callback (String url, List nodes, AjaxStatus status) {
            Log.i(LOG_TAG, "Done fetching nodes. Status is " + status.getCode());
            // On failure no feed is fetched, and the refresh ends at once.
            if (status.getCode() == 200 && nodes != null) {
              // Save the nodes and try to fetch articles for feed nodes.

              Node.saveAll(mContext, nodes);
              // Feeds are fetched only after the nodes are saved, because fetchFeedNodeArticles
              // reads the feed nodes back from storage.
              fetchFeedNodeArticles();
            } else {
              doneFetchingAll();
            }
          }
        }
    );
  }

  /**
   * Runs on the IntentService worker thread; the requests it starts finish later in their
   * callbacks.
   */
  @Override
  public void onHandleIntent(Intent intent)
  {
    Log.i(LOG_TAG, "started fetch");
    if (intent != null)
    {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo info = cm.getActiveNetworkInfo();

      // With no connected network nothing is fetched and IS_REFRESHING is left as it was.
      if ((info != null) && (info.getState() == NetworkInfo.State.CONNECTED))
      {
        // see if this intent is from auto refresh
        boolean fromAutoRefresh = intent.getBooleanExtra("from_auto_refresh", false);

        // check if we have wifi only option
        boolean doFetch = true;
        // The Wi-Fi-only preference applies only to automatic refreshes; a manual refresh fetches
        // on any connected network.
        if (fromAutoRefresh &&
            Utils.getBoolean("refreshwifionly.enabled", false) &&
            info.getType() != ConnectivityManager.TYPE_WIFI) {
          doFetch = false;
        }

        if (doFetch)
        {
          Log.i(LOG_TAG, "started fetch");
          Utils.putBoolean("IS_REFRESHING", true);
          if (fromAutoRefresh)
          {
            // Boot-relative time, recorded only for automatic runs; BootCompletedBroadcastReceiver
            // zeroes it because this clock restarts at boot.
            Utils.putLong("lastscheduledrefresh", SystemClock.elapsedRealtime());
          }

          // fetch nodes
          fetchNodes();
        }
      }
    }

  }
}
